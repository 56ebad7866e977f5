/*
 * A folder-browsing dialog that shows a clickable breadcrumb bar above a three-column grid of the
 * current folder's entries. navigateTo updates the current folder, the selected path and the
 * breadcrumb list pathStack. loadEntries fills entries for the grid adapter, and getList redraws
 * the breadcrumb bar from pathStack. show() builds rootLayout, pathLayout and the adapter, so
 * getList and the folder actions must run after it. Long-pressing a folder stores it in targetFile
 * and opens a menu for creating, renaming or deleting folders, while clickEnabled swallows the
 * click that follows the long press.
 */
package udk.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.draledex.commonlib.util.AssignChecker;
import udk.android.util.FileUtil;
import udk.android.util.LogUtil;
import udk.android.util.SystemUtil;

public class FileDialog3 extends AlertDialog {
    
    /**
     * Read during field initialization, after the AlertDialog constructor has run, so it holds the
     * dialog's own context.
     */
    final Context context = getContext(); 
    
    /**
     * The folder whose contents the grid lists; when a file is chosen this becomes the file's
     * parent.
     */
    private File currentDir; 
    /**
     * The last folder or file passed to navigateTo; getPath reports it through currentPath.
     */
    private File selectedDir;
    /**
     * Allowed file extensions; when AssignChecker reports it assigned, files whose extension is
     * not listed are left out of the grid.
     */
    private String[] extensionFilter; 
    private boolean foldersOnly; 
    private boolean hideHidden;
    
    private BaseAdapter adapter; 
    /**
     * When currentDir equals this folder, loadEntries adds no parent entry, so the grid offers no
     * Back cell here.
     */
    private File rootDir;  
    /**
     * Grid contents in display order: optional parent, then sorted folders, then sorted files.
     */
    private List<File> entries; 
    private GridView gridView; 
    /**
     * Set when the breadcrumbs overflow; the next label getList draws reads PREVPATH instead of a
     * folder name, and the flag is then cleared.
     */
    private boolean showingPrevPath = false;
    /**
     * A long press sets this to false so the click delivered at the end of the same press is
     * ignored; each click handler sets it back to true.
     */
    private boolean clickEnabled = true;
    /**
     * Sum of breadcrumb label text widths in pixels drawn so far in the current getList pass,
     * compared against maxPathWidth.
     */
    private int pathWidth;
    private int maxPathWidth;
    /**
     * The item last long-pressed in the grid or breadcrumb bar; createFolder, renameFile and
     * deleteFile all act on it.
     */
    private File targetFile;
    
    /**
     * Rebuilt by every loadEntries call, so the folder menu always dispatches to this dialog's
     * current instance.
     */
    private Builder menuBuilder = null;
    /**
     * Breadcrumb folders from the top of the path down, as built by navigateTo and possibly
     * shortened by getList.
     */
    private List<File> pathStack;
    /**
     * Grid position of the highlighted file; negative values match no adapter position, so nothing
     * is highlighted.
     */
    private int selectedPosition = -111;
    private LinearLayout pathLayout;
    
    /**
     * The selected path, with a trailing separator added when it is a folder, for example
     * "/sdcard/Download/".
     */
    private String currentPath;
    
    /**
     * Built only in show(); createFolder, renameFile and deleteFile call postInvalidate on it, so
     * they need show() to have run first.
     */
    public LinearLayout rootLayout = null;
    
// ============================================
// Display density
// ============================================
    
    private static float density;  
    
    /**
     * Pixel sizes derived from density; each is computed once, when Dimens is first accessed, from
     * the value density holds at that moment.
     */
    static final class Dimens
    {   
        private static int smallPadding = (int)(2.5 * density + 0.5);
        public static final int itemWidth = (int)( 40f * density + 0.5f);
        public static final int itemHeight = (int)( 40f * density + 0.5f);
        public static final int itemMarginV = (int)( 10f * density + 0.5f);
        public static final int itemTextSize = (int)( 15f * density + 0.5f);
        private static int listHeight = (int)( 60f * density + 0.5f);
        private static int listWidth = (int)( 60f * density + 0.5f);
        public static final int paddingSmall = (int)(2.5 * density + 0.5);
        public static final int itemSpacing = (int)( 10f * density + 0.5f);
        public static final int pathTextSize = (int)( 5f * density + 0.5f);
        public static final int bottomMargin = (int)( 15f * density + 0.5f);
        public static final int pathMarginH = (int)(2.5 * density + 0.5);
    }
    
// ============================================
// Constructor and methods
// ============================================
    
    public FileDialog3(Context context, File folder, File rootfolder, String[] filter, 
            boolean folderonly, boolean displayhidden, boolean hidehidden)
    {
        // Uses the platform light device-default dialog theme for this dialog and the context
        // returned by getContext().
        super(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT); 
        
        // Runs before the filter fields below are assigned; show() calls loadEntries again once
        // they hold the constructor arguments.
        this.navigateTo(folder);
        this.foldersOnly = folderonly;
        this.hideHidden = hidehidden; 
        this.extensionFilter = filter;
        this.rootDir = rootfolder;
        
        // Stored statically so Dimens can read it; Dimens is first touched in getList, after this
        // assignment.
        density = context.getResources().getDisplayMetrics().density;
    }

    
   
    
    /**
     * @param folder
     * Navigate to a folder if folder is a directory or 
     * select a file if folder is a file. 
     */
    private void navigateTo(File folder)
    {
        
        // The previous folder and selection are kept so a failure while loading entries can
        // restore them.
        File oldDir = this.currentDir; 
        File oldSel = this.selectedDir;
        
        try
        {
            // A folder is entered and relisted; a file is only selected, and currentDir becomes
            // its parent without reloading the grid.
            if (folder.isDirectory()){
                this.currentDir = folder;
                this.selectedDir = folder;
                this.loadEntries(); 
                // The adapter is null until show() creates it, as during the constructor call.
                if (this.adapter != null)
                    this.adapter.notifyDataSetChanged(); 
            }
            else {
                this.currentDir = folder.getParentFile();
                this.selectedDir = folder;
            }
        }
        catch (Exception ex) {
            // Restores both fields so currentDir and selectedDir keep pointing at the last folder
            // that loaded.
            this.currentDir = oldDir;
            this.selectedDir = oldSel;
            LogUtil.e(ex);
        }
        
        // For "/sdcard/Download/a.pdf" the parts are "", "sdcard", "Download", "a.pdf"; the loop
        // below then tests "/", "/sdcard/", "/sdcard/Download/" and "/sdcard/Download/a.pdf/", and
        // only the first three are folders.
        String[] dirs = folder.toString().split(File.separator);
        this.pathStack = new ArrayList<File>();
        String tmp = ""; 
        // Folders get exactly one trailing separator so getPath can be used directly as a prefix
        // for child names.
        if (this.selectedDir.isDirectory() && 
                !this.selectedDir.getAbsolutePath().endsWith(File.separator)) { 
            this.currentPath = this.selectedDir.getAbsolutePath()+ File.separator;
        } else {
            this.currentPath = this.selectedDir.getAbsolutePath();
        }
        for (int i=0; i<dirs.length; i++)
        {
            // Each part extends the prefix, so every pathStack entry is the full path to that
            // level, and the first one is the root "/".
            tmp += dirs[i] + File.separator; 
            if (new File(tmp).isDirectory())
                this.pathStack.add(new File(tmp));
        }       
    }
    
    
    /**
     * Load directory entries
     */
    private void loadEntries() 
    {
        final List<File> dirs = new ArrayList<File>();
        // Null when currentDir is the filesystem root, in which case no parent entry is added.
        final File parent = this.currentDir.getParentFile(); 
        final File[] files;
        final FileDialog3 self = this;
        File[] childs = null; 
        
        // listFiles returns null when the folder cannot be read; the isAssigned checks below
        // decide whether each array is used.
        childs = this.currentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Only folders are taken here, and dot-prefixed names are skipped when hideHidden
                // is set.
                return (file.isDirectory() && (!self.hideHidden || !file.getName().startsWith("."))); 
            }
        });
        
         // In folders-only mode files stay null, so the grid shows nothing but folders.
         if (!this.foldersOnly) {
             files = this.currentDir.listFiles(
                     new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            // The extension check runs before the directory test, so a file is
                            // rejected here without further checks when its extension is not in
                            // the filter.
                            if (AssignChecker.isAssigned(self.extensionFilter) && 
                                    !AssignChecker.inSilently(FileUtil.getExtension(file.getName()), self.extensionFilter, false))
                                return false; 
                            
                            return (!file.isDirectory() && (!self.hideHidden || !file.getName().startsWith("."))); 
                        }}
                     ); 
         } 
         else {
             files = null; 
         }
        
        
        // The parent goes first so the adapter can recognise position 0 as the Back cell.
        if (parent != null && !this.currentDir.equals(this.rootDir))
            dirs.add(parent);

        List<File> tmps = new ArrayList<File>(); 
        
        // Folders and files are sorted separately with File.compareTo, so every folder precedes
        // every file; tmps is reused after clearing because addAll copies its elements into dirs.
        if (AssignChecker.isAssigned(childs))
        {
        	tmps.clear(); 
        	for (File child : childs)
        		tmps.add(child);
        	
        	Collections.sort(tmps);
            dirs.addAll(tmps);
        }
                
         
        if (AssignChecker.isAssigned(files)) {
        	tmps.clear(); 
        	
	        for (File file : files) {
	            tmps.add(file);
	        } 
	             
	        Collections.sort(tmps);
            dirs.addAll(tmps); 
        }
        
        this.entries = dirs;
        
        // The menu's click handler compares the chosen label against the message constants to pick
        // the action, all of which act on targetFile.
        this.menuBuilder = new Builder(this.context);
        this.menuBuilder.setTitle(FileDialogMessage.FOLDER_MANAGER);
        final String[] items = new String[]{
        	FileDialogMessage.NEW_FOLDER, 
        	FileDialogMessage.RENAME, 
        	FileDialogMessage.DELETE
        };
        
        this.menuBuilder .setItems(items, new  DialogInterface.OnClickListener()
	        {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					String select = items[which]; 
										
					if (FileDialogMessage.NEW_FOLDER.equals(select))
						self.createFolder(); 
					else if (FileDialogMessage.RENAME.equals(select))
						self.renameFile(); 
					else if (FileDialogMessage.DELETE.equals(select))
						self.deleteFile();					
				}
	        }
        ); 
    }
    
    
    /**
     * Create a new directory and navigate to it. 
     */
    public void createFolder()
	{
		/* create folder */
	    Builder dialog = new Builder(this.context);
	    dialog.setMessage(FileDialogMessage.INPUT_NEW_NAME);
	
	    final EditText input = new EditText(this.context);
	    dialog.setView(input);
	    
	    final FileDialog3 self = this; 
	    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	
	            // The new folder is created inside targetFile, the folder that was long-pressed,
	            // with the typed name appended after a separator.
	            File newdir = new File(FileDialog3.this.targetFile + File.separator + input.getText().toString());
	            // An existing name gives neither toast; the dialog just refreshes.
	            if (!newdir.exists()) {
	                if (newdir.mkdir())
	                    Toast.makeText(self.context, FileDialogMessage.PROCESS_SUCCESS, Toast.LENGTH_SHORT).show();
	                else
	                    Toast.makeText(self.context, FileDialogMessage.PROCESS_FAILURE, Toast.LENGTH_SHORT).show();
	            }
	            
	            // Enters targetFile, the folder holding the new directory, so the new entry
	            // appears in the grid; getList then redraws the breadcrumbs for it.
	            self.navigateTo(FileDialog3.this.targetFile);
	            self.getList();
	            dialog.dismiss(); 
	        }
	
	    });
	
	    dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	
	            dialog.dismiss();
	        }
	    });
	
	    // rootLayout exists only after show(), so calling this earlier fails here.
	    this.rootLayout.postInvalidate(); 
	    dialog.show(); 
	}
    
    
    public void deleteFile()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		final FileDialog3 self = this; 
		
		// Not cancelable, so the prompt closes only through one of its two buttons.
		builder.setMessage(FileDialogMessage.WOULD_YOU_DELETE_THIS)
		       .setCancelable(false)
		       .setPositiveButton(FileDialogMessage.CONFIRM, new DialogInterface.OnClickListener() {
		    	   public void onClick(DialogInterface dialog, int id) {
		        	   // listFiles is null for a file or an unreadable folder, so only an empty,
		        	   // readable folder reaches the delete branch.
		        	   File[] children = FileDialog3.this.targetFile.listFiles();
		        	   if (children == null || children.length > 0)
		                {
		                	 Toast.makeText(self.context, FileDialogMessage.PROCESS_FAILURE, Toast.LENGTH_SHORT).show();
		                	 // On refusal the dialog enters the folder that could not be deleted,
		                	 // showing its contents.
		                	 self.navigateTo(FileDialog3.this.targetFile);
		                }
		        	   else if (FileDialog3.this.targetFile.exists() && FileDialog3.this.targetFile.delete())
		               {
		                   Toast.makeText(self.context, FileDialogMessage.PROCESS_SUCCESS, Toast.LENGTH_SHORT).show();
		                   // After a delete the current folder is relisted so the removed entry
		                   // disappears from the grid.
		                   self.loadEntries();
		                   if (self.adapter != null)
		                       self.adapter.notifyDataSetChanged();
		               }
		        	   else
		                   Toast.makeText(self.context, FileDialogMessage.PROCESS_FAILURE, Toast.LENGTH_SHORT).show();
		                // Runs on every outcome so the breadcrumb bar always matches pathStack.
		                self.getList();
		           }
		       })
		       .setNegativeButton(FileDialogMessage.CANCEL, new DialogInterface.OnClickListener() {
		    	   public void onClick(DialogInterface dialog, int id) {
		                //cancel
		           }
		       });
		final AlertDialog alert = builder.create();
		
		this.rootLayout.postInvalidate(); 
		alert.show();
	}
    
    
    
    /**
     * Rebuilds the breadcrumb bar: a separator and a clickable label per pathStack folder,
     * shortening the list when the labels grow wider than maxPathWidth.
     */
    public void getList() 
    { 
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
        lp.setMargins(0, 0, Dimens.pathMarginH, Dimens.pathMarginH);
        
        this.pathWidth = 0;
        // pathWidth is reset here so a rebuilt or recursive pass measures from zero.
        this.pathLayout.removeAllViewsInLayout();

        int i = 0;
        final List<File> removedFiles = new ArrayList<File>();
        
        // An empty stack falls back to the filesystem root so the bar always has at least one
        // label.
        if(this.pathStack.size() == 0) this.pathStack.add(new File(File.separator));

        final FileDialog3 self = this; 
        for (final File entry : this.pathStack)
        {	
        	TextView pathSeparator = new TextView(this.context);
        	pathSeparator.setText(" ▶ ");
        	pathSeparator.setTextColor(Color.BLACK);
        	pathSeparator.setGravity(Gravity.CENTER);
        	pathSeparator.setTextSize(Dimens.pathTextSize);
        	
        	TextView path = new TextView(this.context);
            path.setTag(i++); 
            String tmp = entry.getName();
            
            if(this.showingPrevPath) { tmp = FileDialogMessage.PREVPATH; this.showingPrevPath = false; }
            else if(tmp.equals("")) tmp = "root";
            path.setText(tmp); 
            
            path.setTextColor(Color.BLACK);
            path.setSingleLine(true); 
            path.setEllipsize(TruncateAt.END);
            path.setSelected(true);
            path.setPadding(Dimens.pathMarginH, 0, Dimens.pathMarginH, 0);
            
            path.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A single crumb is not clickable, since there is nowhere else to go.
					if (self.clickEnabled) {
						if (self.pathStack.size() > 1) {
							self.selectedPosition = -111111;
							self.navigateTo(entry);
							self.getList();
						}				          
					}
					// Re-enabled on every click, so only the one click following a long press is
					// dropped.
					self.clickEnabled = true;
				}
			});
            
            // Returning false lets the press also produce a click, which clickEnabled set here
            // causes the click handler to skip.
            path.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View view) {
					/* When item is long clicked, set clickEnabled = false */				
					
					self.clickEnabled = false; 
					self.targetFile = entry;
					
					// Only folders open the menu; a file still becomes targetFile but nothing else
					// happens.
					if (self.targetFile.isDirectory())
					{
						AlertDialog alert = self.menuBuilder.create(); 
						alert.setCanceledOnTouchOutside(true);
						alert.show(); 
					}
					
					return false;
				}
			});
            
            TextPaint paint = path.getPaint();
            Rect bounds = new Rect();
            paint.getTextBounds(path.getText().toString(), 0, path.getText().length(), bounds);
            
            // Only label text widths are summed; separators and padding are not counted.
            this.pathWidth += bounds.width();
            removedFiles.add(entry);
            
            // With more than two crumbs and the labels too wide, the first crumb seen so far is
            // dropped, the crumbs measured so far become the new pathStack, and the bar is rebuilt
            // from them with its first label shown as PREVPATH; for a 1080-pixel-wide screen the
            // limit is 378 pixels.
            if (this.maxPathWidth < this.pathWidth && this.pathStack.size() > 2) {
                
                showingPrevPath = true;
                removedFiles.remove(0);			
    			this.pathStack = new ArrayList<File>();
    			this.pathStack = removedFiles;
    			this.getList();			
            } else {
            	this.pathLayout.addView(pathSeparator);
            	this.pathLayout.addView(path, lp);
            }
        }
    }
    
    /**
     * Returns the selected folder, with a trailing separator, or the selected file.
     */
    public String getPath() {
        return this.currentPath;
    }
    
    
    public void renameFile()
    {
		/* rename */
	    Builder dialog = new Builder(this.context);
	    dialog.setMessage(FileDialogMessage.INPUT_NEW_NAME);
	
	    final EditText input = new EditText(this.context);
	    dialog.setView(input);
	    final FileDialog3 self = this; 
	    
	    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {	
	        public void onClick(DialogInterface dialog, int whichButton) {
	            String value = input.getText().toString();  
	            // Empty input (per AssignChecker) skips the rename and leaves the prompt open,
	            // though the breadcrumbs are still redrawn.
	            if (AssignChecker.isAssigned(value)){	                
	            	
	            	// The new name is placed in the same parent folder, so this renames and does
	            	// not move.
	            	if (self.targetFile.renameTo(new File(self.targetFile.getParent()+"/"+value)))
	            	   Toast.makeText(self.context, FileDialogMessage.PROCESS_SUCCESS, Toast.LENGTH_SHORT).show();
	            	else
	            	   Toast.makeText(self.context, FileDialogMessage.PROCESS_FAILURE, Toast.LENGTH_SHORT).show();
        			
        			// targetFile still holds the old path, whose parent is the folder that now
        			// contains the renamed entry.
        			self.navigateTo(self.targetFile.getParentFile());
	                dialog.dismiss();
	            }
	            self.getList();
	        }
	    });
	
	    dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
	            dialog.dismiss();
	        }
	    });
	    	
	    this.rootLayout.postInvalidate(); 
	    dialog.show(); 
    }
    
    
    /* Button setters */
    
    public void setNegativeButton(CharSequence text, OnClickListener listener) {
        // Wires the standard AlertDialog button slots; the listener is
        // DialogInterface.OnClickListener.
        this.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener); 
    }
    
    public void setNeutralButton(CharSequence text, OnClickListener listener) {
        this.setButton(DialogInterface.BUTTON_NEUTRAL, text, listener); 
    }
    
    public void setPositiveButton(CharSequence text, OnClickListener listener) {
        this.setButton(DialogInterface.BUTTON_POSITIVE, text, listener); 
    }
    
    
    /* To set maximum width of path view */
    public void setScreenSize(double widthRate){
    	// The value is truncated to whole pixels and becomes the breadcrumb width limit used by
    	// getList.
    	this.maxPathWidth = (int) widthRate;
    }
    
    
    /* This method is called when this dialog is shown */
    @Override
    public void show()
    {
    	/* 
    	 * Path width and grid height are derived from the display size. 
    	 */ 
    	DisplayMetrics metrecs = new DisplayMetrics(); 
    	// The breadcrumb limit is 35% of the display width and the grid height below is 50% of the
    	// display height.
    	getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrecs);
    	double widthRate = metrecs.widthPixels;
    	widthRate *= 0.35;
    	this.setScreenSize(widthRate);
    	// Reloads entries now that the filter fields set in the constructor are in place.
    	this.loadEntries();
    	
        // A previous root is kept so a repeated show() can swap the new layout into the same
        // parent.
        final View oldRoot = this.rootLayout;
        this.rootLayout = new LinearLayout(this.context);
        this.rootLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        this.rootLayout.setLayoutParams(row);  
        final FileDialog3 self = this; 
        this.pathLayout = new LinearLayout(this.context);
        // getList needs pathLayout to exist, so it runs right after the layout is created and
        // before it is added to rootLayout.
        this.getList(); 
        
        this.pathLayout.setOrientation(LinearLayout.HORIZONTAL); 
        this.pathLayout.setBackgroundColor(Color.WHITE);
        
        LinearLayout.LayoutParams pathRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pathRow.bottomMargin = Dimens.bottomMargin;
        this.rootLayout.addView(this.pathLayout, pathRow);
        
        this.gridView = new GridView(this.context);
        this.gridView.setBackgroundColor(Color.WHITE);
        this.gridView.setNumColumns(3);
        this.gridView.setVerticalSpacing(Dimens.itemSpacing);
        this.gridView.setHorizontalSpacing(Dimens.itemSpacing);
        this.gridView.setGravity(Gravity.CENTER);
        
        double heightRate = metrecs.heightPixels; 
        heightRate *= 0.5; 
        row = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)heightRate);
        this.rootLayout.addView(this.gridView, row);
        
        if (SystemUtil.needWhiteBackgroundForTheme(this.context))
        	this.rootLayout.setBackgroundColor(Color.WHITE);
        
        // If the old root is still attached to a parent, it is replaced there, since setView alone
        // may not replace views already in the window.
        this.setView(this.rootLayout);
        if (oldRoot != null && oldRoot.getParent() instanceof ViewGroup) {
            ViewGroup holder = (ViewGroup) oldRoot.getParent();
            holder.removeView(oldRoot);
            holder.addView(this.rootLayout);
        }
        
        // Adapter over entries; reads self.entries on every call, so reassigning entries in
        // loadEntries followed by notifyDataSetChanged updates the grid.
        this.adapter = new BaseAdapter()
        {
        	
            public int getCount() {
                return self.entries.size(); 
            }

            public Object getItem(int position) {
                return this.entryAt(position); 
            }

            public long getItemId(int position) {
                return position; 
            }

            public View getView(int position, View convertView, ViewGroup parent) 
            {	
            	
                final Context context = parent.getContext(); 
                
                LinearLayout layout; 
                TextView text; 
                TextView fname; 
                Boolean back = false; 
                           
                // New cells build an icon box and a two-line name label; recycled cells are reused
                // and only restyled below.
                if (convertView == null){
                    layout = new LinearLayout(context); 
                    layout.setGravity(Gravity.CENTER);
                    int itemPadding = Dimens.paddingSmall; 
                    layout.setPadding(itemPadding, itemPadding, itemPadding, itemPadding); 
                    layout.setOrientation(LinearLayout.VERTICAL);

                    if(self.selectedPosition == position) 
                    	layout.setBackgroundColor(Color.WHITE); 
                          
                    text = new TextView(context);
                    // The ids let a recycled cell find its two TextViews again through
                    // findViewById.
                    text.setId(6785);
                    text.setGravity(Gravity.CENTER);
                    text.setBackgroundColor(Color.BLACK);
                    text.setTextColor(Color.WHITE); 
                    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, Dimens.itemTextSize);
                     
                    LinearLayout.LayoutParams t1 = new LinearLayout.LayoutParams(Dimens.itemWidth, Dimens.itemHeight);		
                    t1.gravity = Gravity.CENTER;
                    t1.setMargins(0, Dimens.itemMarginV, 0, Dimens.itemMarginV); 
                    layout.addView(text, t1);
                        
                    fname = new TextView(context);
                    fname.setId(6784);
                    fname.setLines(2); 
                    fname.setEllipsize(TruncateAt.END);
                    fname.setGravity(Gravity.CENTER);
                    
                    LinearLayout.LayoutParams t2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
                    t2.gravity = Gravity.CENTER; 
                    layout.addView(fname, t2);
                }
                else {
                    layout= (LinearLayout)convertView; 
                    text = (TextView)layout.findViewById(6785);
                    fname = (TextView)layout.findViewById(6784);
                } 
                
                /* This find the selected item and changed the color */
                if (position == selectedPosition)
                	layout.setBackgroundColor(Color.rgb(162, 255, 255));
                else
                	layout.setBackgroundColor(Color.WHITE);
            	
                /* check for directory and file */
                
                File dir = this.entryAt(position);
                String name = dir.getName();
                
                // The parent entry exists only at position 0, so this recognises it and shows an
                // arrow and "Back" instead of its name.
                if (position == 0 && dir.equals(self.currentDir.getParentFile()))
                {
                    back = true;
                    text.setText("←");
                    name = "Back"; 
                }
                
                // Folders and files get different colours and letters; the Back cell keeps its
                // arrow.
                boolean isDir = dir.isDirectory();
                fname.setPadding(0, 0, 0, 0); 
                if (isDir) { 
                    fname.setTextColor(Color.rgb(3, 0, 102));
                    text.setTextColor(Color.WHITE);
                    text.setBackgroundColor(Color.rgb(3, 0, 102));
                    if (!back)
                    	text.setText("D"); 
                } 
                else {
                    fname.setTextColor(Color.BLACK);
                    text.setTextColor(Color.WHITE);
                    text.setBackgroundColor(Color.BLACK);
                    text.setText("F"); 
                }        
                    
	            fname.setText(name);
	            
	            return layout;				        
            }
            
            
            /**
             * @param index
             * @return Return file at index
             */
            private File entryAt(int index){
            	return self.entries.get(index); 
            }

        };
            
        this.gridView.setAdapter(this.adapter);
        
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> listView, 
                    View selectedView,
                    int listViewPosition,
                    long adapterPosition)
            {
            	if (self.clickEnabled) {
	                // Folders are entered and the grid relisted; files are only selected, and the
	                // breadcrumbs are redrawn either way.
	                File fileOrDirectory = (File)listView.getItemAtPosition(listViewPosition);
	                self.navigateTo(fileOrDirectory);
	                self.getList(); 
	                
	                if (fileOrDirectory != null) 
	                {
	                	/* Change background color of all childs to white */
	                    for (int i=0; i<listView.getChildCount(); i++)
	                    	listView.getChildAt(i).setBackgroundColor(Color.WHITE);
	                    
	                    // A file is highlighted and its position stored so getView keeps the
	                    // highlight when cells are recycled; folder clicks clear the stored
	                    // position.
	                    if (!fileOrDirectory.isDirectory()) {
	                        selectedView.setBackgroundColor(Color.rgb(162, 255, 255));
	                    	self.selectedPosition = listViewPosition;
	                    }
	                    else 
	                    	self.selectedPosition = -111111;
	                }
            	}
            	// Set on every click so only the click ending a long press is skipped.
            	self.clickEnabled = true; 
            }

        });
        
        this.gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> gridView, 
					View selectedView, 
					int listViewPosition,
					long adapterPosition) {
				/* When item is long clicked, set clickEnabled = false */		
				self.clickEnabled = false; 
				// The Back cell is a folder too, so the menu also opens for the parent folder.
				self.targetFile = (File)gridView.getItemAtPosition(listViewPosition);
				
				if (self.targetFile.isDirectory())
				{
					AlertDialog alert = self.menuBuilder.create(); 
					alert.setCanceledOnTouchOutside(true);
					alert.show(); 
				}
				
				// Returning false lets the grid also deliver the click, which clickEnabled makes
				// onItemClick ignore.
				return false;
			}
		});
        
        // All views and listeners are set up before the dialog is shown.
        super.show();
    }

}
