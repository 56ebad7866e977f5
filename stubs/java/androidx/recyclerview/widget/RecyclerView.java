/*
 * Stand-in for androidx.recyclerview.widget.RecyclerView (published only as an Android AAR).
 * Only the members the app calls: a scrolling row of the adapter's views, one holder per item,
 * laid out by a LinearLayoutManager.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

public class RecyclerView extends HorizontalScrollView {
	private final LinearLayout row;
	private LinearLayoutManager layoutManager;
	private Adapter adapter;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		addView(row);
	}

	/**
	 * An empty body in this stub; the real RecyclerView uses the flag to skip a full relayout when
	 * adapter contents change.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LinearLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		row.setOrientation(layoutManager.orientation == LinearLayoutManager.HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		adapter.recyclerView = this;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds at once with a new holder for every item and no recycling, unlike the real
	 * RecyclerView, which binds only what it shows and reuses holders.
	 */
	void rebuild() {
		row.removeAllViews();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			ViewHolder holder = adapter.onCreateViewHolder(row, 0);
			holder.position = i;
			adapter.onBindViewHolder(holder, i);
			if (layoutManager != null && layoutManager.reverseLayout) {
				row.addView(holder.itemView, 0);
			} else {
				row.addView(holder.itemView);
			}
		}
	}

	void rebind(int position) {
		int index = layoutManager != null && layoutManager.reverseLayout ? row.getChildCount() - 1 - position : position;
		if (index < 0 || index >= row.getChildCount()) {
			return;
		}
		ViewHolder holder = (ViewHolder) row.getChildAt(index).getTag(ViewHolder.TAG_KEY);
		adapter.onBindViewHolder(holder, position);
	}

	public static abstract class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public final void notifyDataSetChanged() {
			if (recyclerView != null) {
				recyclerView.rebuild();
			}
		}

		public final void notifyItemChanged(int position) {
			if (recyclerView != null) {
				recyclerView.rebind(position);
			}
		}
	}

	public static abstract class ViewHolder {
		static final int TAG_KEY = 0x7effff01;
		public final View itemView;
		int position = -1;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
			itemView.setTag(TAG_KEY, this);
		}

		public final int getPosition() {
			return position;
		}
	}
}
