package udk.android.widget.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import udk.android.util.LogUtil;
import udk.android.util.ThreadUtil;
import udk.android.util.Workable;

/**
 * 미디어 재생 뷰 - 화면(SurfaceView), 페이드 인/아웃, 구간 반복 지원
 */
public class MediaPlayView extends RelativeLayout
implements
	MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
	SurfaceHolder.Callback {

	public static interface Listener {
		public void onActivated(MediaPlayView mediaPlayView);
		public void onDeactivated(MediaPlayView mediaPlayView);
		public void onPlayStateChanged(MediaPlayView mediaPlayView);
	}

	/**
	 * A non-null player is what isMediaActivated() means. Releasing the player sets it back to
	 * null.
	 */
	private    MediaPlayer                       player = null;
	SurfaceView                                     surfaceView = null;

	/**
	 * Set by the surface callbacks and polled by the playMedia worker thread, which waits for it
	 * before calling setDisplay.
	 */
	volatile boolean                           surfaceReady = false;

	Thread                                     monitorThread = null; // 구간 반복을 위한 모니터링

	private List<Listener>                     listeners = null;
	private Uri                                currentMedia = null;
	private int                                startPosition = 0;
	private boolean                            prepared = false;
	/**
	 * Counts completions since the last playMedia and is compared against repeatCount.
	 */
	private int                                playCount = 0;

	/**
	 * 0 repeats forever. For example, 3 restarts after completions 1 and 2 and stops after the
	 * 3rd.
	 */
	private int                                repeatCount = 1; // 미디어 전체 반복 횟수

	private boolean                            useFadeIn = false;  // fade-in/out 여부
	private boolean                            useFadeOut = false; // fade-in/out 여부
	private boolean                            fadingIn = false;
	private boolean                            fadingOut = false;
	int                                   fadeDuration = 0;
	/**
	 * Always kept within 0..100 by adjustVolume.
	 */
	private int                                fadeLevel;
	private Timer                              fadeTimer = null;
	private CountDownTimer                     fadeOutCheckTimer = null;


	private boolean                            playCompletion = false;

	private boolean                            repeat = false;
	private int                                sectionRepeatStart = 0;
	/**
	 * 0 means no end bound, and start must stay below end whenever end is set.
	 */
	private int                                sectionRepeatEnd = 0;
	private boolean                            sectionRepeatSeeking = false;

	private boolean                            preventTouch = false; // 터치 방지 적용 여부

	public MediaPlayView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		initListeners();
	}

	public MediaPlayView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		initListeners();
	}

	public MediaPlayView(Context context) {
		super(context);
		initListeners();
	}

	/**
	 * 볼륨 조절 - 페이드 레벨(0 ~ 100)에 따라 볼륨 설정
	 */
	private void adjustVolume(int value) {
		// Without a player the fade level is left unchanged.
		if (!isMediaActivated()) {
			return;
		}

		fadeLevel += value;
		if (fadeLevel < 0) {
			fadeLevel = 0;
		}
		else if (fadeLevel > 100) {
			fadeLevel = 100;
		}

		// fadeLevel  --> x = 100 - fadeLevel
		float v = (float)Math.log(100-fadeLevel) / (float)Math.log(100);
		v = 1 - v; // fade-in  --> 0 ~ 1 (상승)

		if (v < 0) {
			v = 0;
		}
		else if (v > 1) {
			v = 1;
		}

		player.setVolume(v, v);
	}

	/**
	 * 페이드 레벨 초기화
	 * @param fadeIn
	 */
	private void initFadeLevel(boolean fadeIn) {
		if (fadeIn) {
			fadeLevel = 0;
		}
		else {
			// A fade-out requested during a fade-in keeps the current level, so volume falls from
			// where it is instead of jumping to full.
			if (useFadeIn && fadingIn) { // 비정상 상황
				return;
			}
			fadeLevel = 100;
		}
		fadingIn = false;
		fadingOut = false;

		// Applies the starting volume at once, so a fade-in starts silent.
		adjustVolume(0);
	}

	/**
	 * 구간반복 체크 - 타이머 쓰레드에 의해 주기적으로 체크/호출됨
	 * @return
	 */
	final boolean checkSectionRepeat() { // 편의를 위해 package private으로 선언함

		if (!isMediaActivated()) {
			return false;
		}

		// While a repeat seek is pending, report a repeat as in effect. This stops onCompletion
		// from deactivating and stops the monitor from issuing a second seek.
		if (sectionRepeatSeeking) { // seek operation may not complete immediately.
			return true;
		}

		int currentPosition = getCurrentPosition();
		// 500 ms tolerance. With start at 10000, position 9600 is left alone and 9400 seeks.
		// Returns true whenever a jump was needed.
		if ((sectionRepeatStart > 0 && currentPosition < sectionRepeatStart-500)) { // 500ms 여유를 둠
			if (seekTo(sectionRepeatStart)) {
				sectionRepeatSeeking = true;
			}
			return true;
		}
		else if (sectionRepeatEnd > 0 && currentPosition > sectionRepeatEnd+500) { // 500ms 여유를 둠
			// Passing the end jumps back to the start, which is 0 when no start is set.
			if (seekTo(sectionRepeatStart)) { // Start로 다시 이동
				sectionRepeatSeeking = true;
			}
			return true;
		}
		return false;
	}

	/**
	 * 페이드 타이머 중지
	 */
	private void stopFadeTimer() {
		if (fadeTimer != null) {
			fadeTimer.cancel();
			fadeTimer.purge();
			fadeTimer = null;
		}
	}

	/**
	 * 페이드 아웃 체크 타이머 중지
	 */
	private void stopFadeOutCheck() {
		if (fadeOutCheckTimer != null) {
			fadeOutCheckTimer.cancel();
			fadeOutCheckTimer = null;
		}
	}

////////////////////////////////////////////////////////////////////////////////
// Listeners
////////////////////////////////////////////////////////////////////////////////
	private void initListeners() {
		listeners = new ArrayList<Listener>();
	}

	public void addListener(Listener listener) {
		// Adding the same listener twice has no effect.
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void fireActivated() {
		synchronized (listeners) {
			for (int i=0; i < listeners.size(); i++) {
				// A failing listener is logged so the remaining listeners are still notified.
				try {
					listeners.get(i).onActivated(this);
				}
				catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
	}

	public void fireDeactivated() {
		synchronized (listeners) {
			for (int i=0; i < listeners.size(); i++) {
				try {
					listeners.get(i).onDeactivated(this);
				}
				catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
	}

	public void firePlayStateChanged() {
		synchronized (listeners) {
			for (int i=0; i < listeners.size(); i++) {
				try {
					listeners.get(i).onPlayStateChanged(this);
				}
				catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
	}

	public void removeListener(Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

////////////////////////////////////////////////////////////////////////////////
// Media Player callback
////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public void onCompletion(MediaPlayer player) {

		playCount++;
		// The repeat flag or a repeatCount of 0 restarts indefinitely. Otherwise an active section
		// repeat may seek instead of stopping.
		if (!repeat && playCount >= repeatCount && repeatCount != 0) { // 재생 횟수로 반복 재생 불필요한 경우, repeatCount 0 재생은 계속
			if (!checkSectionRepeat()) {
				uiDeactivateMedia(true); // 정지 - 사용자 정지 상태가 아니고 재생이 완료된 것으로 판단
			}
		}
		else {
			player.start();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		// Returning true marks the error as handled, so the player does not follow it with
		// onCompletion.
		uiDeactivateMedia(true);
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer player) {

		// A section start takes precedence over the requested start position.
		player.seekTo(sectionRepeatStart > 0 ? sectionRepeatStart : startPosition);
		player.start();
		// Until this is set, getDuration and getCurrentPosition return 0.
		prepared = true;

		// 구간반복 재생 중이거나 시작 위치가 지정된 경우 fade-in 적용 안됨
		if (sectionRepeatStart <= 0 && startPosition == 0) {
			startEffectFadeIn(fadeDuration);
		}

		startEffectFadeOutCheck();

		// Only one monitor runs at a time. It polls every 500 ms and exits once the player is
		// released.
		if (monitorThread == null) {
			monitorThread = new Thread() {
				@Override
				public void run() {
					while (isMediaActivated()) {
						ThreadUtil.sleepQuietly(500);
						checkSectionRepeat();
					}
					monitorThread = null;
				}
			};
			monitorThread.start();
		}

		fireActivated();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (sectionRepeatSeeking) {
			// Start is updated to where playback actually landed, so later 500 ms checks compare
			// against that position.
			sectionRepeatStart = mp.getCurrentPosition();
			sectionRepeatSeeking = false;
		}

		// Every completed seek resumes playback, including seeks made while paused.
		resumeMedia(); // play again
	}


////////////////////////////////////////////////////////////////////////////////
// SurfaceHolder.Callback implements
////////////////////////////////////////////////////////////////////////////////
	@Override
	public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		surfaceReady = true;
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		surfaceReady = false;
	}

////////////////////////////////////////////////////////////////////////////////
// Event process
////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (preventTouch) {
			return true;
		}
		return super.onTouchEvent(event);
	}

////////////////////////////////////////////////////////////////////////////////
// Media methods
////////////////////////////////////////////////////////////////////////////////

	// 재생 옵션 >>>

	public int getDuration() {
		if (isMediaActivated() && prepared) {
			return player.getDuration();
		}
		return 0;
	}

	public void playMedia(final Uri mediaUri, boolean useScreen) {
		playMedia(mediaUri, useScreen, 0);
	}

	/**
	 * @param mediaUri
	 * @param useScreen
	 * @param startPosition
	 */
	public void playMedia(final Uri mediaUri, final boolean useScreen, int startPosition) {
		playMedia(mediaUri, useScreen, startPosition, 1);
	}

	/**
	 * @param mediaUri
	 * @param useScreen
	 * @param startPosition
	 * @param repeatCount
	 */
	public void playMedia(final Uri mediaUri, final boolean useScreen, int startPosition, int repeatCount) {

		// 미디어가 활성화 되어 있으면 중지
		if (isMediaActivated()) {
			uiDeactivateMedia(true); // 다른거 재생하기 위해 중지
		}

		// From here isMediaActivated() is true, before preparation finishes.
		player = new MediaPlayer();
		this.currentMedia = mediaUri;
		this.startPosition = startPosition;
		this.repeatCount = repeatCount;
		playCount = 0;
		prepared = false;
		playCompletion = false;

		player.setOnErrorListener(this);
		player.setOnBufferingUpdateListener(this);
		player.setOnCompletionListener(this);
		player.setOnPreparedListener(this);
		player.setOnSeekCompleteListener(this);

		player.setAudioStreamType(AudioManager.STREAM_MUSIC);

		final MediaPlayView view = this;
		// With a screen this runs on a worker thread, otherwise on the caller's thread. Any
		// failure deactivates the player immediately.
		final Workable<SurfaceHolder> workable = new Workable<SurfaceHolder>() { // SurfaceView 환경이라면 surfaceCreated() 호출 후에 실행되어야 함
			@Override
			public void work(SurfaceHolder surfaceHolder) {
				try {
					if (useScreen) {
						player.setScreenOnWhilePlaying(true);
						player.setDisplay(surfaceHolder);
					}

					player.setDataSource(view.getContext(), mediaUri); // IOException
					player.prepare(); // --> onPrepared() --> start();
				}
				catch (Exception e) {
					LogUtil.e(e);
					uiDeactivateMedia(true);
				}
			}
		};

		if (useScreen) {

			// Synchronized with uiDisposeScreen so the view is not added and removed at the same
			// time.
			synchronized (this) {
				if (surfaceView == null) {
					surfaceView = new SurfaceView(getContext());
					surfaceView.getHolder().addCallback(this);
					surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

					LayoutParams ll = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					addView(surfaceView, ll);
				}
			}

			Thread t = new Thread() {
				@Override
				public void run() {
					// Polls every 50 ms with no timeout until surfaceCreated runs.
					while (!surfaceReady) {
						ThreadUtil.sleepQuietly(50);
					}
					workable.work(surfaceView.getHolder());
				}
			};
			t.start(); // wait for surface to be ready
		}
		else {
			// Audio-only playback removes any surface left from earlier video.
			uiDisposeScreen();
			workable.work(null);
		}
	}

	/**
	 * 일시 멈춤
	 */
	public void pauseMedia() {
		if (isMediaActivated() && player.isPlaying()) {
			player.pause();
			firePlayStateChanged();
		}
	}

	/**
	 * 현재 오디오/비디오 위치 구하기
	 * @return
	 */
	public int getCurrentPosition() {
		try {
			if (isMediaActivated() && prepared)
				return player.getCurrentPosition();
		}
		catch (Throwable ignored) {
		}
		return 0;
	}

	/**
	 * 재생 중인 구간반복 종료 시간 확인
	 * @return
	 */
	public int getSectionRepeatEnd() {
		return sectionRepeatEnd;
	}

	/**
	 * 재생 중인 구간반복 시작 시간 확인
	 * @return
	 */
	public int getSectionRepeatStart() {
		return sectionRepeatStart;
	}

	/**
	 * 미디어 초기화 여부 확인
	 * @return
	 */
	public boolean isMediaActivated() {
		return player != null;
	}

	/**
	 * fade-out 효과가 진행 중인지 확인
	 * @return
	 */
	public boolean isMediaInFadeOut() {
		return fadingOut;
	}

	public boolean isMediaUseFadeOut() {
		return useFadeOut;
	}

	/**
	 * 재생 완료 여부 확인
	 * @return
	 */
	public boolean isPlayCompletion() {
		return playCompletion;
	}

	/**
	 * 재생 중인 상태인지 확인
	 * @return
	 */
	public boolean isPlaying() {
		return isMediaActivated() && player.isPlaying();
	}

	/**
	 * 터치 방지 여부 확인
	 * @return
	 */
	public boolean isPreventTouch() {
		return preventTouch;
	}

	/**
	 * 반복 재생 여부 확인
	 * @return
	 */
	public boolean isRepeat() {
		return repeat;
	}

	/**
	 * 정지 상태면 재생
	 */
	public void resumeMedia() {
		if (isMediaActivated() && !player.isPlaying()) {
			player.start();
			firePlayStateChanged();
		}
	}

	/**
	 * ms 이동
	 * @param offset
	 */
	public void seekBy(int offset) {
		seekTo(getCurrentPosition() + offset);
	}

	/**
	 * 위치 이동
	 * @param msec
	 * @return
	 */
	public boolean seekTo(int msec) {
		// Rejects negative positions and positions past the duration. Returns false when no player
		// exists.
		if (isMediaActivated() && msec >= 0 && msec <= player.getDuration()) {
			player.seekTo(msec);
			return true;
		}
		return false;
	}

	// 재생 옵션 >>>

	/**
	 * fade-in/out 적용 시 길리는 milliseconds 설정
	 * @param millis
	 */
	public void setEffectFadeDuration(int millis) {
		fadeDuration = millis;
	}

	/**
	 * @param useFadeIn True면 페이드 인 효과 설정, false면 해제
	 */
	public void setEffectUseFadeIn(boolean useFadeIn) {
		this.useFadeIn = useFadeIn;
	}

	/**
	 * @param useFadeOut True면 페이드 아웃 효과 설정, false면 해제
	 */
	public void setEffectUseFadeOut(boolean useFadeOut) {
		this.useFadeOut = useFadeOut;
	}

	/**
	 * 터치 방지 설정
	 * @param preventTouch True면, 터치방지 설정
	 */
	public void setPreventTouch(boolean preventTouch) {
		this.preventTouch = preventTouch;
	}

	/**
	 * @param repeat True면 반복 설정, false면 해제
	 */
	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
		firePlayStateChanged();
	}

	/**
	 * 재생구간 종료 지정
	 * @param millis 구간 시작 시간 이하이면, 무시
	 * @param forceNow True면 즉시 check 및 적용함
	 */
	public void setSectionRepeatEnd(int millis, boolean forceNow) {
		// An end at or before the start is ignored.
		if (millis <= sectionRepeatStart) {
			return;
		}
		sectionRepeatEnd = millis;

		if (forceNow) {
			checkSectionRepeat();
		}
	}

	/**
	 * 재생구간 반복 시작 지정
	 * @param millis 구간 종료 시간 이상이면, 무시
	 * @param seekNow True면 즉시 check 및 적용함
	 */
	public void setSectionRepeatStart(int millis, boolean seekNow) {
		// Only checked against an end that is set, so any start is accepted while end is 0.
		if (millis >= sectionRepeatEnd && sectionRepeatEnd > 0) {
			return;
		}

		sectionRepeatStart = millis;

		if (seekNow) {
			checkSectionRepeat();
		}
	}

	// 효과 시작 >>>

	/**
	 * 페이드 인 시작
	 * @return
	 */
	public boolean startEffectFadeIn(int duration) {
		if (!useFadeIn || duration <= 0) {
			return false;
		}

		LogUtil.d("startEffectFadeIn duration : " + duration);

		// A fade-in already running is left alone and still reports success.
		if (fadingIn) {
			return true;
		}

		stopFadeTimer();

		initFadeLevel(true);

		fadeTimer = new Timer(true);

		TimerTask t = new TimerTask() {
			@Override
			public void run() {
				if (!fadingIn) return;

				adjustVolume(1);

				if (fadeLevel == 100) {
					fadingIn = false;
					stopFadeTimer();
				}
			}
		};
		// 100 steps of duration/100 ms each, so 3000 ms gives 30 ms steps. Under 100 ms, steps are
		// 1 ms, so a full fade takes at least about 100 ms.
		int delay = duration/100;
		if (delay == 0) {
			delay = 1;
		}

		fadingIn = true;
		fadeTimer.schedule(t, delay, delay); // 100단계
		return true;
	}

	/**
	 * 페이드 아웃 시작
	 * @param removeOnComplete
	 * @return
	 */
	public boolean startEffectFadeOut(int duration, final boolean removeOnComplete) {
		if (!useFadeOut || duration <= 0) {
			return false;
		}

		LogUtil.d("startEffectFadeOut duration : " + duration);

		if (fadingOut) {
			return true; // fade-out 진행중이면 무시
		}

		stopFadeTimer();
		stopFadeOutCheck();
		initFadeLevel(false);

		fadeTimer = new Timer(true);

		TimerTask t = new TimerTask() {
			@Override
			public void run() {
				if (!fadingOut) return;

				adjustVolume(-1);

				if (fadeLevel == 0) {
					if (removeOnComplete) {
						// With removeOnComplete the player is stopped once the volume reaches 0.
						uiDeactivateMedia(true); // 중지 - 사용자가 중단시킨 경우라 판단
					}
					fadingOut = false; // uiDeactivateMedia() 수행 후에 수행되어야 함
				}
			}
		};
		int delay = duration/100;
		if (delay == 0) {
			delay = 1;
		}

		fadingOut = true;
		fadeTimer.schedule(t, delay, delay);
		return true;
	}

	/**
	 * 미디어 플레이어 완료 시간이 얼마 안남았을 때를 감지해서, 페이드아웃 시작
	 * @return boolean 페이드 아웃을 사용하지 않는 경우, false
	 */
	public boolean startEffectFadeOutCheck() {
		if (!useFadeOut) {
			return false;
		}

		// Ticks every 200 ms over the full duration. The timer counts remaining time from this
		// call rather than reading it from the player. With a fadeDuration of 2000, fade-out
		// starts when under 2200 ms remain.
		fadeOutCheckTimer = new CountDownTimer(player.getDuration(), 200) {
			@Override
			public void onTick(long millisRemaining) {
				if (millisRemaining < fadeDuration + 200) {
					// Later ticks do nothing while the fade-out is already running.
					startEffectFadeOut(fadeDuration, false);
				}
			}

			@Override
			public void onFinish() {
			}
		};

		fadeOutCheckTimer.start();
		return true;
	}

	public Uri getCurrentMedia() {
		return currentMedia;
	}

	public boolean hasScreen() {
		return surfaceView != null;
	}

	// 비활성화 설정 >>>

	/**
	 * 재생 중지 (페이드 아웃 사용 시 페이드 아웃 후 중지)
	 * @return boolean Fade out 시작된 경우 false 리턴, 그렇지 않으면 true 리턴
	 */
	public boolean uiDeactivateMedia() {
		return uiDeactivateMedia(false);
	}

	/**
	 * 재생 중지
	 * @param immediately True면 페이드 아웃 없이 바로 중지
	 * @return boolean Fade out 시작된 경우 false 리턴, 그렇지 않으면 true 리턴
	 */
	public boolean uiDeactivateMedia(boolean immediately) {

		LogUtil.d("uiDeactivateMedia");

		// Reset even when nothing is playing.
		playCount = 0;

		if (!isMediaActivated()) {
			return true;
		}

		// 페이드아웃 작업을 시작했으면, 바로 중지하지 않음
		if (!immediately) {
			// The actual stop happens later on the fade timer thread. The false return tells
			// callers playback has not stopped yet.
			if (startEffectFadeOut(fadeDuration, true)) {
				LogUtil.d("uiDeactivateMedia start fade out");
				return false;
			}
		}

		stopFadeTimer(); // fade 작업이 없음
		stopFadeOutCheck();
		fadingIn = false;
		fadingOut = false;

		// Must run before release, since position reads 0 afterwards. Stopping within the last
		// second counts as completion, so 59200 of 60000 is complete.
		this.playCompletion = prepared && getCurrentPosition() + 1000 > getDuration();

		try {
			if (player != null) {
				// stop() is only valid after preparation, but release() is always called.
				if (prepared) {
					player.stop();
				}
				player.release();
			}
		}
		catch (Exception e) {
			LogUtil.e(e);
		}

		// Clearing player also ends the monitor loop.
		player = null;
		currentMedia = null;
		monitorThread = null;

		final MediaPlayView view = this;
		// May be called from timer or worker threads, so view removal and listener callbacks go to
		// the UI thread.
		ThreadUtil.checkAndRunOnUiThread(new Runnable() {
			@Override
			public void run() {
				uiDisposeScreen();
				view.fireDeactivated();
			}
		});
		return true;
	}

	/**
	 * 스크린 화면 제거
	 */
	public void uiDisposeScreen() {
		synchronized (this) {
			if (surfaceView != null) {
				removeView(surfaceView);
				surfaceView = null;
			}
		}
	}

	/**
	 * 스크린 화면 가시성 설정
	 * @param visible
	 */
	public void uiSetScreenVisibility(boolean visible) {
		setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
