/*
 * Stand-in for androidx.recyclerview.widget.LinearLayoutManager (published only as an Android AAR):
 * the orientation and reverse order that the RecyclerView stand-in lays its items out by.
 */
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
	int orientation = VERTICAL;
	boolean reverseLayout;

	public LinearLayoutManager(Context context) {
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setReverseLayout(boolean reverseLayout) {
		this.reverseLayout = reverseLayout;
	}
}
