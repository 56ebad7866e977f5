/*
 * Adapts FileDialog3 to a list API: getCheckedFiles wraps the path from getPath in an immutable
 * one-element list.
 */
package udk.android.widget;

import android.content.Context;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** FileDialog3 에서 고른 파일(경로)을 목록으로 내준다. */
public class FileDialog extends FileDialog3 {

	public FileDialog(Context context, File folder, File rootfolder, String[] filter, boolean folderonly, boolean displayhidden, boolean hidehidden) {
		super(context, folder, rootfolder, filter, folderonly, displayhidden, hidehidden);
	}

	public List<File> getCheckedFiles() {
		// The list always has exactly one entry.
		return Collections.singletonList(new File(getPath()));
	}
}
