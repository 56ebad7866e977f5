/*
 * Plays a DRM-protected audio book whose track list comes from a LIST.txt file next to the book
 * file. onCreate loads the book record, shows a spinner and, after the cover animation delay,
 * posts an init message to the main-thread handler. That message runs initAudio and then the init
 * methods that wire the menu bar, playlist, playback controls and position history. The
 * MediaPlayer, the open DRM session and the isPlaying and history fields are shared by the
 * listeners, and each file switch goes through loadAudio. onPause saves the overall and per-file
 * positions back to the database, and onDestroy releases the player and the DRM resources.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.markany.drm.xsync.DRMSession;
import com.markany.drm.xsync.DRMZipFile;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.adapter.PlaylistAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseActivity;
import com.mileno.B2BLib.ebook0010.common.DRMUtil;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.common.ImageUtil;
import com.mileno.B2BLib.ebook0010.common.Sync;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.model.Audio;
import com.mileno.B2BLib.ebook0010.model.AudioBook;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

public class AudioViewerActivity extends BaseActivity {
    private static final int DIALOG_ERROR = 0;
    private static final int MESSAGE_INIT = 0;
    private static final int MESSAGE_HIDE_COVER = 1;
    private static final int MESSAGE_AUDIO_TIMER = 2;
    /**
     * Delay in milliseconds between the self-reposting timer messages that refresh the time bar
     * and labels while audio plays.
     */
    private static final int HANDLER_INTERVAL = 1000;
    /**
     * Rewind jump in milliseconds, so one tap moves back 30 seconds, clamped at the start of the
     * file.
     */
    private static final int REWIND_GAP = 30000;
    private static final String ERROR_MESSAGE = "error_message";
    /**
     * Number of steps the music stream's volume range is split into; see volumeGap in initControl.
     */
    private static final int VOLUME_LEVEL = 15;
    /**
     * Track list file, looked up in the same directory as the book's file path.
     */
    private static final String LIST_FILE = "LIST.txt";
    private Handler handler;
    private SharedPreferenceController spController;
    private DbController dbController;
    private Book book;
    private DRMUtil drmUtil;
    private DRMSession drmSession;
    private DRMUtil.DRMInputStream drmInputStream;
    private DRMZipFile drmZipFile;
    private AudioBook audioBook;
    private ProgressDialog progress;
    private PlaylistAdapter playlistAdapter;
    private AudioManager audioManager;
    private MediaPlayer player;
    /**
     * Bookmark position in milliseconds within the current file, offered by the history-back
     * button; loadAudio resets it to 0 and onPause stores it as a fraction of the file's duration.
     */
    private int history;
    private int volumeGap;
    /**
     * Whether playback should resume after a seek or a file switch; the rewind, time-bar and
     * loadAudio paths record it before pausing or resetting the player.
     */
    private boolean isPlaying = false;
    /**
     * True only while the player holds a prepared data source, so onPause never reads positions
     * from an unprepared player.
     */
    private boolean isLoaded = false;
    private ImageView cover;
    private Button backMenuButton;
    private Button tocMenuButton;
    private TextView titleView;
    private TextView authorView;
    private TextView infoView;
    private ListView playlistView;
    private SeekBar soundSeekBar;
    private Button quieterButton;
    private Button louderButton;
    private Button rewindButton;
    private Button prevFileButton;
    private ToggleButton playButton;
    private Button nextFileButton;
    private Button tempoButton;
    private SeekBar timeSeekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Button historyBackButton;
    private TextView fileNumberView;
    private TextView timeRemainderView;
    private String strFileNumber;
    private String strTimeRemainder;
    private String strHistoryBack;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                volumeUp();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                volumeDown();
                return true;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_viewer);
        spController = new SharedPreferenceController(AudioViewerActivity.this);
        dbController = new DbController(AudioViewerActivity.this);

        Intent intent = getIntent();
        // A missing extra yields -1, which the check below treats as "no book" and closes the
        // screen.
        long bookId = intent.getLongExtra("BOOK_ID", -1L);

        if (bookId < 0) {
            finish();
            return;
        }

        // The database is opened only for this single lookup and closed right away; onPause does
        // the same around its update.
        dbController.open();
        book = dbController.getBook(bookId);
        dbController.close();

        drmUtil = new DRMUtil();
        cover = (ImageView) findViewById(R.id.imageview_cover);
        cover.setImageBitmap(ImageUtil.getBookThumbnail(this, book));

        player = new MediaPlayer();
        audioBook = new AudioBook();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The adapter is built on the audio book's own list, so the tracks added later in
        // initAudio appear once notifyDataSetChanged is called.
        playlistAdapter = new PlaylistAdapter(this, R.layout.list_item_audio_playlist, audioBook.getAudioList());

        backMenuButton = (Button) findViewById(R.id.button_menu_back);
        tocMenuButton = (ToggleButton) findViewById(R.id.button_menu_toc);
        titleView = (TextView) findViewById(R.id.textview_title);
        authorView = (TextView) findViewById(R.id.textview_author);
        infoView = (TextView) findViewById(R.id.textview_info);
        playlistView = (ListView) findViewById(R.id.listview_playlist);
        soundSeekBar = (SeekBar) findViewById(R.id.seekbar_sound);
        quieterButton = (Button) findViewById(R.id.button_quieter);
        louderButton = (Button) findViewById(R.id.button_louder);
        rewindButton = (Button) findViewById(R.id.button_rewind);
        prevFileButton = (Button) findViewById(R.id.button_prev_file);
        playButton = (ToggleButton) findViewById(R.id.button_play);
        nextFileButton = (Button) findViewById(R.id.button_next_file);
        tempoButton = (Button) findViewById(R.id.button_tempo);
        timeSeekBar = (SeekBar) findViewById(R.id.seekbar_time);
        currentTimeView = (TextView) findViewById(R.id.textview_current_time);
        totalTimeView = (TextView) findViewById(R.id.textview_total_time);
        historyBackButton = (Button) findViewById(R.id.button_history_back);
        fileNumberView = (TextView) findViewById(R.id.textview_file_number);
        timeRemainderView = (TextView) findViewById(R.id.textview_time_remainder);
        strFileNumber = getString(R.string.file_number);
        strTimeRemainder = getString(R.string.time_remainder);
        strHistoryBack = getString(R.string.history_back_audio);

        progress = new ProgressDialog(AudioViewerActivity.this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getString(R.string.message_loading));
        // The spinner stays up until the init message has been handled; its finally block
        // dismisses it on success and on failure alike.
        progress.show();

        // Created on the main thread in onCreate, so messages posted from the Timer thread below
        // are handled on the UI thread where views may be touched.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case MESSAGE_INIT:
                        try {
                            // On failure initAudio has already shown the error dialog, whose
                            // buttons close the screen, so the rest of the setup is skipped here.
                            if (!initAudio()) {
                                return;
                            }

                            initMenubar();
                            initContent();
                            initControl();
                            initNavigator();
                            // The cover is hidden and its disappear animation starts on the same
                            // pass, after every control has been wired.
                            cover.setVisibility(View.GONE);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cover.startAnimation(AnimationUtils.loadAnimation(AudioViewerActivity.this, R.anim.cover_disappear));
                                }
                            });

                        } catch (Exception e) {
                            // Any exception from the menu, content, control or navigator setup
                            // closes the viewer instead of leaving it half built.
                            finish();
                        } finally {
                            // This runs even after the early return above, so the spinner never
                            // outlives the init message.
                            if (progress != null && progress.isShowing()) {
                                progress.dismiss();
                            }
                        }
                        break;
                    case MESSAGE_AUDIO_TIMER:
                        // onDestroy nulls the player, which ends this self-reposting loop.
                        if (player == null) {
                            return;
                        }

                        // While paused the bar is left still, but the message is still reposted so
                        // updates start again as soon as playback does.
                        if (player.isPlaying()) {
                            timeSeekBar.setProgress(player.getCurrentPosition());
                            updateTimeText(player.getCurrentPosition());
                        }

                        handler.sendEmptyMessageDelayed(MESSAGE_AUDIO_TIMER, HANDLER_INTERVAL);
                        break;
                }
            }
        };

        // The init message is posted from a background Timer thread after the
        // cover_appear_duration resource delay, which gives the cover time to show before loading
        // begins.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(MESSAGE_INIT);
            }
        }, getResources().getInteger(R.integer.cover_appear_duration));
    }

    @Override
    protected void onDestroy() {
        ImageUtil.recycleImageView(cover);

        // The player is released before the DRM zip file, session and server it reads through are
        // closed.
        if (player != null) {
            player.release();
            player = null;
        }

        if (drmZipFile != null) {
            drmUtil.closeDRMZipFile(drmZipFile);
            drmZipFile = null;
        }

        if (drmSession != null) {
            drmUtil.closeDRMSession(drmSession);
        }

        if (drmUtil != null) {
            drmUtil.closeServer();
            drmUtil = null;
        }

        super.onDestroy();
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // With no file loaded into the player there is no position to save, so the book record is left unchanged.
        if (audioBook.getAudioCount() <= 0 || !isLoaded) {
            return;
        }

        book.setOpened(true);
        book.setRecentReadTime(DateUtil.now());

        float totalPercentage = 0f;
        int totalTime = 0;
        int currentTime = 0;

        // Adds up every file's duration and, separately, the durations of the files before the
        // current index.
        for (int i = 0; i < audioBook.getAudioCount(); i++) {
            Audio audio = audioBook.getAudioList().get(i);
            totalTime += audio.getTime();

            if (i < audioBook.getCurrentIndex()) {
                currentTime += audio.getTime();
            }
        }

        // Overall progress is the earlier files plus the position in the current one; with files
        // of 60000, 90000 and 30000 ms, index 1 and position 45000 this gives 105000 / 180000,
        // about 0.58.
        currentTime += player.getCurrentPosition();
        totalPercentage = (float) currentTime / (float) totalTime;
        book.setTotalPercentage(totalPercentage);

        // The current file is saved by name; initAudio passes this name to setCurrentFile to pick
        // the same file on the next open.
        book.setCurrentChapter(audioBook.getCurrent().getFile().getName());
        // Both per-file values are fractions of the current file's duration, so they can be turned
        // back into milliseconds for any player that has that file prepared.
        book.setCurrentPercentage((float) player.getCurrentPosition() / (float) player.getDuration());
        book.setHistoryPercentage((float) history / (float) player.getDuration());

        dbController.open();
        dbController.updateBook(book);
        dbController.close();

        // In service mode the updated reading state is also passed to Sync.
        if (book != null && spController.isServiceMode()) {
            new Sync(this).setReadingBookInfo(book);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case DIALOG_ERROR:
                AlertDialog.Builder builder = new AlertDialog.Builder(AudioViewerActivity.this);
                builder.setMessage("")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });

                return builder.create();
            default:
                break;
        }

        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case DIALOG_ERROR:
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.setMessage(args.getString(ERROR_MESSAGE));
                break;
            default:
                break;
        }
    }

    /**
     * Returns false after showing the error dialog when the list or the resumed file can't be
     * opened. Its steps are: start the DRM server, parse LIST.txt into Audio entries, probe each
     * file's duration, install the player listeners and then prepare the file saved in the book
     * record at its saved position.
     */
    private boolean initAudio() {
        try {
            String mUserId = spController.getLoginedUserName();
            String mDeviceId = new Sync(this).getDeviceID(mUserId);

            // The server is started with the device and user ids before any DRM session below is
            // opened.
            drmUtil.runServer(mDeviceId, mUserId);

            File AudioFile = new File(book.getFilePath());
            File ListFile = new File(AudioFile.getParentFile(), LIST_FILE);
            FileInputStream listInputStream = new FileInputStream(ListFile);
            // The list is decoded with the MS949 charset rather than the platform default.
            InputStreamReader reader = new InputStreamReader(listInputStream, "MS949");
            BufferedReader fin = new BufferedReader(reader);
            String line;

            try {
                while ((line = fin.readLine()) != null) {
                    Audio audio = new Audio();
                    // The file name is the text before the first underscore plus the line's
                    // extension; for "01_Intro.mp3" this gives "01.mp3", while the whole line
                    // becomes the title. A line with no underscore throws and fails the whole open
                    // through the generic handler.
                    String AudioName = line.substring(0, line.indexOf("_"));
                    String Ext = ".mp3";

                    try {
                        // With no dot lastIndexOf returns -1 and substring throws, which is
                        // swallowed so ".mp3" stays as the extension.
                        Ext = line.substring(line.lastIndexOf("."));
                    } catch (StringIndexOutOfBoundsException e) {
                    }

                    audio.setFile(new File(AudioFile.getParentFile(), AudioName + Ext));
                    audio.setTitle(line);
                    audioBook.addAudio(audio);
                }
            } finally {
                fin.close();
                reader.close();
                listInputStream.close();
            }

            // An empty list is turned into the generic "book open failed" error.
            if (audioBook.getAudioCount() == 0) {
                throw new Exception();
            }

            // Each file is prepared once only to read its duration, which onPause needs for the
            // overall percentage; the player is reset and the session closed so the shared player
            // is free for the next file.
            for (Audio audio : audioBook.getAudioList()) {
                try {
                    drmSession = drmUtil.openDRMSession(book, audio.getFile(), spController.getClientCode());
                    player.setDataSource(drmSession.GetUrl());
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepare();

                    audio.setTime(player.getDuration());
                    player.reset();
                    drmUtil.closeDRMSession(drmSession);
                } catch (DRMUtil.DRMException e) {
                    drmUtil.closeDRMSession(drmSession);
                }
            }
        } catch (DRMUtil.DRMException e) {
            Bundle args = new Bundle();
            args.putString(ERROR_MESSAGE, DRMUtil.DRMException.getDRMErrorMessage(AudioViewerActivity.this, e.getErrorCode()));
            showDialog(DIALOG_ERROR, args);
            return false;
        } catch (Exception e) {
            Bundle args = new Bundle();
            args.putString(ERROR_MESSAGE, getString(R.string.message_error_book_open_failed));
            showDialog(DIALOG_ERROR, args);
            return false;
        }

        audioBook.setCurrentIndex(0);
        // Repeat is switched on, and the completion listener below always loads the next file.
        audioBook.setRepeat(true);
        // Starts the one-second refresh loop handled by MESSAGE_AUDIO_TIMER.
        handler.sendEmptyMessageDelayed(MESSAGE_AUDIO_TIMER, HANDLER_INTERVAL);
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Seeks are done while paused, so playback restarts here only when the code that
                // started the seek recorded that it had been playing.
                if (isPlaying) {
                    player.start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When a file ends, the next one is loaded and started whether or not it was
                // playing before.
                loadAudio(audioBook.getNext());
                player.start();
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
            }
        });

        try {
            // Resumes from the file name saved in the book record; this session stays open until
            // loadAudio or onDestroy closes it.
            audioBook.setCurrentFile(book.getCurrentChapter());

            drmSession = drmUtil.openDRMSession(book, audioBook.getCurrent().getFile(), spController.getClientCode());
            player.setDataSource(drmSession.GetUrl());
            player.prepare();
            isLoaded = true;

            // The saved fraction is scaled by this file's duration; 0.25 of a 200000 ms file seeks
            // to 50000 ms.
            int seek = (int) (book.getCurrentPercentage() * player.getDuration());
            player.seekTo(seek);
            playlistAdapter.setNowPlaying(audioBook.getCurrentIndex());
            playlistAdapter.notifyDataSetChanged();

            timeSeekBar.setMax(player.getDuration());
            timeSeekBar.setProgress(seek);
            updateTimeText(seek);
            totalTimeView.setText(Util.audioTimeToString(player.getDuration()));
            // strFileNumber receives the file count first and the 1-based current index second.
            fileNumberView.setText(MessageFormat.format(strFileNumber, audioBook.getAudioCount(), audioBook.getCurrentIndex() + 1));
        } catch (DRMUtil.DRMException e) {
            Bundle args = new Bundle();
            args.putString(ERROR_MESSAGE, DRMUtil.DRMException.getDRMErrorMessage(AudioViewerActivity.this, e.getErrorCode()));
            showDialog(DIALOG_ERROR, args);
            return false;
        } catch (Exception e) {
            Bundle args = new Bundle();
            args.putString(ERROR_MESSAGE, getString(R.string.message_error_book_open_failed));
            showDialog(DIALOG_ERROR, args);
            return false;
        }

        return true;
    }

    private void initMenubar() {
        backMenuButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tocMenuButton.setOnClickListener(new ToggleButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleContent();
            }
        });
        titleView.setText(book.getTitle());
        authorView.setText(book.getAuthor());
    }

    /**
     * The info view shows the book's introduction with scrolling; tapping a playlist row makes it
     * current and loads it through loadAudio.
     */
    private void initContent() {
        infoView.setMovementMethod(new ScrollingMovementMethod());
        infoView.setText(book.getIntroductionBook());

        playlistView.setAdapter(playlistAdapter);
        playlistView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        playlistView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                audioBook.setCurrentIndex(position);
                loadAudio(audioBook.getCurrent());
            }
        });
    }

    private void initControl() {
        soundSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // One volume step is the stream maximum divided into VOLUME_LEVEL parts, never below 1; a
        // maximum of 30 gives 2 and a maximum of 10 gives 1.
        volumeGap = Math.max(1, soundSeekBar.getMax() / VOLUME_LEVEL);
        soundSeekBar.setProgress(getCurrentVolume());
        soundSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags set the volume; programmatic updates from volumeUp and
                // volumeDown just move the bar.
                if (fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        quieterButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeDown();
            }
        });
        louderButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeUp();
            }
        });
        rewindButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From 45000 ms this goes to 15000 ms; from 20000 ms it clamps to 0.
                int rewindTime = player.getCurrentPosition() - REWIND_GAP;

                if (rewindTime < 0) {
                    rewindTime = 0;
                }

                // The playing state is recorded and the player paused so the seek-complete
                // listener can restart it after the seek.
                isPlaying = player.isPlaying();

                if (isPlaying) {
                    player.pause();
                }

                player.seekTo(rewindTime);
                updateTimeText(rewindTime);
            }
        });
        prevFileButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAudio(audioBook.getPrev());
            }
        });
        playButton.setOnClickListener(new ToggleButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing clears isPlaying so a later seek doesn't restart playback; starting
                // leaves the flag as it was.
                if (player.isPlaying()) {
                    player.pause();
                    isPlaying = false;
                } else {
                    player.start();
                }
            }
        });
        nextFileButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAudio(audioBook.getNext());
            }
        });
        tempoButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * The history-back button swaps the current position with the stored one, so repeated taps
     * jump back and forth between two points. The saved history fraction is restored for the
     * resumed file, and dragging the time bar stores the position where the drag began as the new
     * history.
     */
    private void initNavigator() {
        historyBackButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentTime = player.getCurrentPosition();

                player.seekTo(history);
                setHistory(currentTime);
            }
        });
        setHistory((int) (book.getHistoryPercentage() * (float) player.getDuration()));
        timeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Position in milliseconds when the current drag began, kept until the drag ends.
            private int tempHistory;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setHistory(tempHistory);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Records the playing state and pauses while the user drags; the seek-complete
                // listener resumes playback if it had been playing.
                isPlaying = player.isPlaying();

                tempHistory = player.getCurrentPosition();

                if (isPlaying) {
                    player.pause();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only user drags seek; the timer's setProgress calls just refresh the labels.
                    player.seekTo(progress);
                }

                updateTimeText(progress);
            }
        });
    }

    /**
     * Shows the elapsed time and, through strTimeRemainder, the duration minus that position; for
     * a 200000 ms file at 50000 ms the remainder is 150000 ms.
     */
    private void updateTimeText(int current) {
        currentTimeView.setText(Util.audioTimeToString(current));
        timeRemainderView.setText(MessageFormat.format(strTimeRemainder, Util.audioTimeToString(player.getDuration() - current)));
    }

    /**
     * The argument is used only for the null check, where null means no file to move to; the file
     * opened is audioBook.getCurrent(). The player is reset, the previous DRM session closed, a
     * new one opened and prepared, then the bar, labels and history are reset to 0. On failure the
     * error dialog is shown, and it closes the viewer.
     */
    private void loadAudio(Audio audio) {
        if (audio == null) {
            return;
        }

        try {
            // The state is read before reset, because reset stops playback and isPlaying would
            // then read false.
            isPlaying = player.isPlaying();
            player.reset();
            // Cleared until prepare succeeds, so an onPause during a failed switch skips saving.
            isLoaded = false;

            if (drmSession != null) {
                drmUtil.closeDRMSession(drmSession);
            }

            drmSession = drmUtil.openDRMSession(book, audioBook.getCurrent().getFile(), spController.getClientCode());
            player.setDataSource(drmSession.GetUrl());
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepare();
            isLoaded = true;
            playlistAdapter.setNowPlaying(audioBook.getCurrentIndex());
            playlistAdapter.notifyDataSetChanged();
            timeSeekBar.setMax(player.getDuration());
            timeSeekBar.setProgress(0);
            updateTimeText(0);
            // History positions belong to one file, so switching files starts the bookmark at the
            // beginning.
            setHistory(0);
            totalTimeView.setText(Util.audioTimeToString(player.getDuration()));
            fileNumberView.setText(MessageFormat.format(strFileNumber, audioBook.getAudioCount(), audioBook.getCurrentIndex() + 1));

            if (isPlaying) {
                player.start();
            }
        } catch (Exception e) {
            Bundle args = new Bundle();
            args.putString(ERROR_MESSAGE, getString(R.string.message_error_book_open_failed));
            showDialog(DIALOG_ERROR, args);
        }
    }

    /**
     * Switches the shared content area between the introduction text and the playlist; the two
     * views are never visible together.
     */
    private void toggleContent() {
        if (infoView.getVisibility() == View.VISIBLE) {
            infoView.setVisibility(View.INVISIBLE);
            playlistView.setVisibility(View.VISIBLE);
        } else {
            infoView.setVisibility(View.VISIBLE);
            playlistView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stores the bookmark and shows it on the history-back button via strHistoryBack.
     */
    private void setHistory(int time) {
        history = time;
        historyBackButton.setText(MessageFormat.format(strHistoryBack, Util.audioTimeToString(history)));
    }

    private int getCurrentVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void volumeUp() {
        // Raises the music stream by one volumeGap step and then sets the bar from the volume read
        // back from AudioManager.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getCurrentVolume() + volumeGap, 0);
        soundSeekBar.setProgress(getCurrentVolume());
    }

    private void volumeDown() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getCurrentVolume() - volumeGap, 0);
        soundSeekBar.setProgress(getCurrentVolume());
    }
}
