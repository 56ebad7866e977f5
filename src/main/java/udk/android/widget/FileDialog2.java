/*
 * Shows a file browser inside an AlertDialog, made of a breadcrumb bar of folders, an optional
 * name field, and a list of the current folder's parent, subfolders and files. navigateTo is the
 * one way to move: it updates currentDir and currentFile, reloads the list through loadItems and
 * rebuilds pathList, and getList then redraws the breadcrumbs from pathList. show() builds the
 * view tree and the adapter, so ll, pathLayout and adapter exist only after show() has run.
 * Long-pressing a folder row or a breadcrumb stores it in selectedFile and opens a menu that runs
 * createFolder, renameFile or deleteFile, and each of these navigates and redraws when confirmed.
 * The clickable flag is shared by all the click listeners so that the tap following a long press
 * is ignored.
 */
package udk.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.draledex.commonlib.util.AssignChecker;
import udk.android.util.FileUtil;
import udk.android.util.LayoutUtil;
import udk.android.util.LogUtil;
import udk.android.util.SystemUtil;

public class FileDialog2 extends AlertDialog{
    /**
     * Named in dips, but only getSizePxDefaultPadding converts it to pixels; the setPadding and
     * setMargins calls here pass the raw value as pixels. It is static and public, so changing it
     * affects every instance.
     */
    public static int SIZE_DIP_PADDING                              = 5;

    /**
     * Folder whose contents fill items; when a file is chosen it holds that file's parent.
     */
    private File currentDir;
    /**
     * Last navigation target, which may be a folder or a file.
     */
    private File currentFile;
    /**
     * Rows shown by the adapter: the parent folder first, unless at rootDir or the filesystem
     * root, then the sorted subfolders, then the sorted files.
     */
    private List<File> items;
    private EditText pathInput;
    /**
     * Breadcrumb folders from the root down to the current target, rebuilt by navigateTo and
     * possibly trimmed at the front by getList.
     */
    private List<File> pathList;
    /**
     * Running sum of breadcrumb text widths in pixels, reset at the start of each getList.
     */
    private int pathWidth;
    /**
     * Pixel budget for the breadcrumb bar, set in show() to 35% of the screen width.
     */
    private int maxPathWidth;
    private BaseAdapter adapter;
    /**
     * Target of the folder menu, set by a long press and then read by createFolder, renameFile and
     * deleteFile.
     */
    private File selectedFile;

    private boolean foldersOnly;
    private boolean hideHidden;
    private String[] extensionFilters                               ;
    private File rootDir;
    private LinearLayout pathLayout;
    /**
     * When true, the next breadcrumb label drawn is replaced by PREVPATH to show that leading
     * crumbs were dropped; it is cleared as soon as it is used.
     */
    private boolean prevPathShown                                   = false;
    /**
     * Long presses set this to false so that the click which can follow is ignored; each click
     * handler sets it back to true.
     */
    private boolean clickable                                       = true;
    /**
     * Rebuilt on each loadItems; the long-press handlers create the folder menu from it.
     */
    private AlertDialog.Builder menuBuilder                         = null;

    public void setPositiveButton(CharSequence text, OnClickListener listener) {
        setButton(BUTTON_POSITIVE, text, listener);
    }

    public void setNegativeButton(CharSequence text, OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, text, listener);
    }

    public void setNeutralButton(CharSequence text, OnClickListener listener) {
        setButton(BUTTON_NEUTRAL, text, listener);
    }

    /**
     * Root layout built in show(); it is null before that, so createFolder, renameFile and
     * deleteFile, which call postInvalidate on it, need show() to have run.
     */
    public LinearLayout ll                                          = null;

    /**
     * Field initializers run after super(context) returns, so this is already set when the
     * constructor body calls navigateTo.
     */
    final Context context                                           = getContext();
    public FileDialog2(Context context, File currentDir, File rootDir, String[] extensionFilters, boolean foldersOnly, boolean enabledPathInput, boolean hideHidden) {
        super(context);

        // Created before navigateTo, which writes its text and whose loadItems may hide it.
        pathInput                                               = new EditText(context);
        pathInput.setSingleLine(true);
        pathInput.setEnabled(enabledPathInput);
        pathInput.setFocusable(enabledPathInput);

        if (enabledPathInput) {
            pathInput.setInputType(InputType.TYPE_CLASS_TEXT);
            pathInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

            pathInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                    // Hides the keyboard when there is no key event, as with the soft keyboard's
                    // Done action, or on key release; returning true marks every editor action as
                    // handled.
                    if (null == event || event.getAction() == KeyEvent.ACTION_UP) {
                        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(pathInput.getWindowToken(), 0);
                    }

                    return true;
                }
            });
        }

        // Runs before the fields below are assigned, so this first load sees foldersOnly and
        // hideHidden as false, no extension filter and no rootDir; show() calls loadItems again
        // once they are set.
        navigateTo(currentDir);

        this.foldersOnly = foldersOnly;
        this.hideHidden = hideHidden;
        this.extensionFilters = extensionFilters;
        this.rootDir = rootDir;
    }

    public void createFolder() {
        // Prompts for a name and creates it as a subfolder of selectedFile, so a long press must
        // have set selectedFile first.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(FileDialogMessage.INPUT_NEW_NAME);
        final EditText input = new EditText(context);
        builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {


                // Joins the name with the platform separator. An empty name gives back
                // selectedFile's own path, which already exists, so nothing is created.
                File file = new File(selectedFile
                        + File.separator + input.getText().toString());

                // An existing name produces no toast, but the list is still refreshed below.
                if (!file.exists()) {
                    if (file.mkdir()) {
                        Toast.makeText(context, FileDialogMessage.PROCESS_SUCCESS,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, FileDialogMessage.PROCESS_FAILURE,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                // Re-enters selectedFile so that its listing includes the new folder, then redraws
                // the breadcrumbs from the rebuilt pathList.
                navigateTo(selectedFile);
                getList();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }

        });
        ll.postInvalidate();
        builder.show();

    }

    /**
     * Outline-only variant: the same rounded shape with a stroke in the given ARGB color. An alpha
     * of zero, as the file rows use, gives an invisible border.
     */
    public ShapeDrawable createGetDrawableForDefaultBorderedRoundRectangle(Context context, int color) {
        ShapeDrawable shapeDrawable = createGetDrawableForDefaultRoundRectangle(context);
        shapeDrawable.getPaint().setStyle(Paint.Style.STROKE);
        shapeDrawable.getPaint().setColor(color);
        return shapeDrawable;
    }

    public ShapeDrawable createGetDrawableForDefaultRoundRectangle(Context context) {
        // The corner radius equals the default padding converted to pixels, for example 5 dips at
        // density 2 gives 10 px. The eight values give each of the four corners an x and a y
        // radius, and the null inset arrays make the shape solid.
        int round = getSizePxDefaultPadding(context);

        float[] outerRadius = new float[] { round, round, round, round,
                round, round, round, round };
        RoundRectShape rr = new RoundRectShape(outerRadius, null, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable(rr);
        return shapeDrawable;
    }

    /**
     * Asks for confirmation, then deletes selectedFile only if it lists as an empty folder.
     */
    public void deleteFile() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(FileDialogMessage.WOULD_YOU_DELETE_THIS)
                .setCancelable(false)
                .setPositiveButton(FileDialogMessage.CONFIRM,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                File[] children = selectedFile.listFiles();
                                // listFiles returns null for a non-folder or on an I/O error, and
                                // a non-empty folder is refused as well; both cases show the
                                // failure toast and stay on selectedFile.
                                if (children == null || children.length > 0) {
                                    Toast.makeText(context,
                                            FileDialogMessage.PROCESS_FAILURE,
                                            Toast.LENGTH_SHORT).show();
                                    navigateTo(selectedFile);

                                } else {
                                    // On success the view moves to the parent, because the deleted
                                    // folder no longer exists.
                                    if (selectedFile.exists() && selectedFile.delete()) {
                                        Toast.makeText(
                                                context,
                                                FileDialogMessage.PROCESS_SUCCESS,
                                                Toast.LENGTH_SHORT).show();
                                        navigateTo(selectedFile.getParentFile());
                                    } else {
                                        Toast.makeText(
                                                context,
                                                FileDialogMessage.PROCESS_FAILURE,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // Redraws the breadcrumbs on every outcome, from whatever pathList
                                // navigateTo left.
                                getList();
                            }
                        }
                )
                .setNegativeButton(FileDialogMessage.CANCEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) { // Canceled.
                            }
                        });
        AlertDialog dialog = alert.create();
        ll.postInvalidate();
        dialog.show();
    }

    /**
     * Rebuilds the breadcrumb bar from pathList as one bordered label per folder, and trims
     * leading crumbs once the labels outgrow maxPathWidth.
     */
    public void getList() {

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Adds gaps on the right and bottom only, in raw pixels.
        lp.setMargins(0, 0, SIZE_DIP_PADDING,
                SIZE_DIP_PADDING);
        lp.weight = 0;

        pathWidth = 0;
        pathLayout.removeAllViewsInLayout();
        List<File> pathUpdate = new ArrayList<File>();


        // Ensures there is at least the root crumb.
        if (pathList.size() == 0) {
            pathList.add(new File(File.separator));
        }
        int i = 0;
        for (final File f : pathList) {
            final TextView text = new TextView(context);
            // The tag records the crumb's index.
            text.setTag(i++);
            String s = f.getName();

            // A flag left by an earlier trim turns the first label drawn into PREVPATH. The root
            // folder's name is empty, so it shows as root.
            if (prevPathShown) {
                s = FileDialogMessage.PREVPATH;
                prevPathShown = false;
            } else if (s.equals("")) {
                s = "root";
            }

            text.setText(s);
            text.setSingleLine(true);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setSelected(true);
            text.setPadding(SIZE_DIP_PADDING, 0, SIZE_DIP_PADDING, 0);
            text.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // With a single crumb there is nowhere else to go, so the click is ignored. A
                    // click just after a long press is dropped through clickable, which is then
                    // re-armed.
                    if (clickable && pathList.size() > 1) {

                        navigateTo(f);
                        getList();
                    }
                    clickable = true;
                }
            });
            text.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves the press unconsumed, so a click may still arrive;
                    // clearing clickable here stops that click from navigating.
                    clickable = false;
                    selectedFile = f;
                    if (selectedFile.isDirectory()) {
                        AlertDialog dialog = menuBuilder.create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                    return false;
                }
            });

            text.setBackgroundDrawable(createGetDrawableForDefaultBorderedRoundRectangle(context, 0xFF808080));
            TextPaint p = text.getPaint();
            Rect bounds = new Rect();
            // Only the glyph bounds are summed; padding and margins are not counted in pathWidth.
            p.getTextBounds(text.getText().toString(), 0, text.getText()
                    .length(), bounds);
            pathWidth += bounds.width();

            pathUpdate.add(f);

            // Example: with maxPathWidth 378 and labels root 40, sdcard 60 and a third crumb 300
            // wide, the sum after the third label is 400, which is over 378 with three crumbs.
            // Root is removed, pathList becomes the crumbs measured so far minus the first, and
            // the bar is rebuilt with its first label shown as PREVPATH.
            if (maxPathWidth < pathWidth && pathList.size() > 2) {
                prevPathShown = true;
                pathUpdate.remove(0);
                pathList = new ArrayList<File>();
                pathList = pathUpdate;

                getList();
            } else {
                pathLayout.addView(text, lp);
            }
        }
    }

    /**
     * Returns the name field's text: the file name after a file is chosen, empty after entering a
     * folder, or whatever the user typed.
     */
    public String getPath() {
        return pathInput.getText().toString();
    }

    /**
     * Converts SIZE_DIP_PADDING from dips to pixels through LayoutUtil.
     */
    public int getSizePxDefaultPadding(Context context) {
        return (int) LayoutUtil.convertDpToPixel(context, SIZE_DIP_PADDING);
    }

    /**
     * Lists currentDir into items and rebuilds the folder menu, so callers must set currentDir
     * first.
     */
    private void loadItems() {
        List<File> pathUpdate = new ArrayList<File>();

        File parent = currentDir.getParentFile();
        // Directories pass whatever the extension filters are; dot-prefixed names are dropped only
        // when hideHidden is set.
        File[] dirs = currentDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return (file.isDirectory())
                        && (!hideHidden || !file.getName().startsWith("."));
            }
        });

        File[] files = null;
        if (!foldersOnly) {
            files = currentDir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    // When filters are assigned, a file is kept only if AssignChecker.inSilently
                    // finds the extension from FileUtil.getExtension among them.
                    if (AssignChecker.isAssigned(extensionFilters)) {
                        boolean enableExtension = AssignChecker
                                .inSilently(FileUtil.getExtension(file.getName()), extensionFilters, false);
                        if (!enableExtension) {
                            return false;
                        }
                    }
                    return (!file.isDirectory())
                            && (!hideHidden || !file.getName().startsWith("."));
                }
            });
        } else {
            // In folder-only mode there is no file name to type, so the name field is hidden.
            pathInput.setVisibility(View.GONE);
        }

        // Stops the climb above rootDir and at the filesystem root. A null rootDir never equals
        // currentDir, so in that case only the filesystem root stops it.
        if (parent != null && !currentDir.equals(rootDir)) {
            pathUpdate.add(parent);
        }
        List<File> newItems = new ArrayList<File>();
        // Only arrays that pass AssignChecker.isAssigned are added. Folders and files are sorted
        // separately with File's path ordering, so all folders come before all files.
        if (AssignChecker.isAssigned(dirs)) {
            newItems.clear();
            for (File file : dirs) {
                newItems.add(file);
            }
            Collections.sort(newItems);
            pathUpdate.addAll(newItems);
        }

        if (AssignChecker.isAssigned(files)) {
            newItems.clear();
            for (File file : files) {
                newItems.add(file);
            }
            Collections.sort(newItems);
            pathUpdate.addAll(newItems);
        }
        items = pathUpdate;

        menuBuilder = new AlertDialog.Builder(context);
        menuBuilder.setTitle(FileDialogMessage.FOLDER_MANAGER);
        // The handler picks the action by comparing the chosen label text, so the three message
        // strings must differ from each other.
        final CharSequence[] menuList = {FileDialogMessage.NEW_FOLDER,
                FileDialogMessage.RENAME,
                FileDialogMessage.DELETE};
        menuBuilder.setItems(menuList,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        String selectedItem = (String) menuList[which];
                        if (FileDialogMessage.NEW_FOLDER.equals(selectedItem)) {

                            createFolder();

                        } else if (FileDialogMessage.RENAME.equals(selectedItem)) {

                            renameFile();

                        } else if (FileDialogMessage.DELETE.equals(selectedItem)) {
                            deleteFile();
                        }
                    }
                });
    }

    /**
     * Moves to a folder, or to a file's parent while remembering the file. Only the folder case
     * reloads items and notifies the adapter, and the adapter is null before show().
     */
    private void navigateTo(File file) {

        File old = currentDir;
        File oldCf = currentFile;
        // Any exception restores the previous currentDir and currentFile and is logged.
        try {
            if (file.isDirectory()) {
                currentDir = file;
                currentFile = file;
                loadItems();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                currentDir = file.getParentFile();
                currentFile = file;
            }
        } catch (Exception e) {
            currentDir = old;
            currentFile = oldCf;
            LogUtil.e(e);
        }

        // Builds pathList from cumulative prefixes of the argument's path. Example with a slash
        // separator: /sdcard/a.txt splits into an empty string, sdcard and a.txt; the prefixes /
        // and /sdcard/ are folders and become crumbs, while /sdcard/a.txt/ is not, so the name
        // field shows a.txt.
        String[] s = file.toString().split(File.separator);

        pathList = new ArrayList<File>();
        String temp = "";
        for (int i = 0; i < s.length; i++) {
            temp += s[i] + File.separator;
            if (new File(temp).isDirectory()) {
                pathList.add(new File(temp));
                // Each folder prefix clears the field and each non-folder prefix sets it to the
                // name, so the last prefix decides the text; the cursor is kept at the end.
                pathInput.setText("");
            } else {
                pathInput.setText(file.getName());
            }
            pathInput.setSelection(pathInput.getText().toString().length());
        }

    }

    /**
     * Prompts for a new name and renames selectedFile within its own parent folder.
     */
    public void renameFile() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(FileDialogMessage.INPUT_NEW_NAME);
        final EditText input = new EditText(context);

        builder.setView(input);
        final Context contextForToast = context;
        builder.setPositiveButton(android.R.string.ok, new OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog,
                                final int whichButton) {
                String keyword = input.getText().toString();

                // Empty input skips the rename and the explicit dismiss, but the breadcrumbs are
                // still redrawn.
                if (AssignChecker.isAssigned(keyword)) {

                    File newFile = new File(selectedFile.getParent()
                            + "/" + keyword);

                    if (selectedFile.renameTo(newFile)) {
                        Toast.makeText(contextForToast,
                                FileDialogMessage.PROCESS_SUCCESS,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(contextForToast,
                                FileDialogMessage.PROCESS_FAILURE,
                                Toast.LENGTH_SHORT).show();
                    }
                    // After renameTo, selectedFile still holds the old path, but its parent is the
                    // same folder, so this lists the renamed entry.
                    navigateTo(selectedFile.getParentFile());

                    dialog.dismiss();
                }
                getList();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });
        ll.postInvalidate();
        builder.show();
    }

    /**
     * Sets the breadcrumb width budget in pixels, truncating any fraction.
     */
    public void setScreenSize(double docLength) {
        maxPathWidth = (int) docLength;
    }

    /**
     * Builds the dialog content each time it is called, and must run before the folder operations
     * because they use ll.
     */
    @Override
    public void show() {
        // the path bar may take up to 35% of the screen width
        int width;
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        // Example: a screen 1080 pixels wide gives 378.0, which setScreenSize truncates to 378.
        double oneFourth = (double) width * 0.35;
        setScreenSize(oneFourth);

        // Reloads using the fields the constructor set after its first navigateTo.
        loadItems();

        ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(SIZE_DIP_PADDING, SIZE_DIP_PADDING, SIZE_DIP_PADDING, SIZE_DIP_PADDING);

        pathLayout = new LinearLayout(context);
        // Fills pathLayout before it is attached; pathList already comes from the constructor's
        // navigateTo.
        getList();
        pathLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        blp.weight = 0;
        ll.addView(pathLayout, blp);

        blp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        blp.weight = 0;
        ll.addView(pathInput, blp);

        // A black view one pixel high serves as the divider.
        TextView divLine = new TextView(this.context);
        divLine.setBackgroundColor(Color.BLACK);
        divLine.setHeight(1);
        blp.weight = 0;
        LinearLayout.LayoutParams blp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        ll.addView(divLine, blp1);

        ListView listView = new ListView(context);
        blp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        blp.weight = 0;
        ll.addView(listView, blp);


        // A weight-1 filler below the list takes the leftover height, so the other rows keep their
        // natural size.
        View rootMainCenter_HorizontalFoundation = new View(this.context);
        blp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        blp1.weight = 1;
        ll.addView(rootMainCenter_HorizontalFoundation, blp1);

        if (SystemUtil.needWhiteBackgroundForTheme(context)) {
            ll.setBackgroundColor(Color.WHITE);
        }

        // Set before super.show() so that the dialog displays this layout.
        setView(ll);

        // Reads items directly, so after notifyDataSetChanged it shows whichever list loadItems
        // assigned last.
        adapter = new BaseAdapter() {
            private File getFile(int position) {
                return items.get(position);
            }
            @Override
            public int getCount() {
                return items.size();
            }
            @Override
            public Object getItem(int position) {
                return getFile(position);
            }
            @Override
            public long getItemId(int position) {
                return position;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                LinearLayout layout = null;
                TextView textView = null;
                // Recycled rows are reused, and id 6784 finds their TextView.
                if (convertView == null) {
                    layout = new LinearLayout(context);
                    layout.setGravity(Gravity.CENTER_VERTICAL);
                    layout.setPadding(SystemUtil.dipToPixel(context, 10), SystemUtil.dipToPixel(context, 10), SystemUtil.dipToPixel(context, 10), SystemUtil.dipToPixel(context, 10));
                    layout.setOrientation(LinearLayout.VERTICAL);
                    textView = new TextView(context);
                    textView.setId(6784);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    layout.addView(textView, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                } else {
                    layout = (LinearLayout) convertView;
                    textView = (TextView) layout
                            .findViewById(6784);
                }

                File file = getFile(position);
                String name = file.getName();
                // Only the first row can be the parent entry that loadItems adds, so only that row
                // is checked and labeled as two dots.
                if (position == 0) {
                    if (file.equals(currentDir.getParentFile())) {
                        name = "..";
                    }
                }
                if (file.isDirectory()) {
                    textView.setPadding(SIZE_DIP_PADDING, 0, SIZE_DIP_PADDING, 0);
                } else {
                    textView.setPadding(0, 0, 0, 0);
                }

                // Folders get a grey rounded border and side padding; files get a transparent
                // border and no padding.
                if (file.isDirectory()) {
                    textView.setBackgroundDrawable(FileDialog2.this.createGetDrawableForDefaultBorderedRoundRectangle(FileDialog2.this.context, 0xFFC0C0C0));
                } else {
                    textView.setBackgroundDrawable(FileDialog2.this.createGetDrawableForDefaultBorderedRoundRectangle(FileDialog2.this.context, 0x00000000));
                }

                textView.setText(name);
                return layout;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int which, long id) {

                // Tapping a folder enters it; tapping a file selects it and puts its name in the
                // field.
                if (clickable) {
                    File file = (File) adapterView
                            .getItemAtPosition(which);

                    navigateTo(file);
                    getList();
                }
                clickable = true;

            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // Same long-press pattern as the breadcrumbs: clear clickable, store selectedFile,
                // and open the menu only for folders.
                clickable = false;
                selectedFile = (File) parent.getItemAtPosition(position);
                if (selectedFile.isDirectory()) {
                    AlertDialog dialog = menuBuilder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
                return false;
            }
        });
        // On API levels above Gingerbread, when the field is editable, the keyboard is hidden in a
        // Runnable posted to run 10 ms later, after the dialog is shown.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            if (pathInput.isEnabled()) {
                ll.postDelayed(new Runnable() {
                                           @Override
                                           public void run() {
                                               SystemUtil.hideSoftInput(pathInput, null);
                                           }
                                       },
                            10
                );
            }
        }

        super.show();
    }

}
