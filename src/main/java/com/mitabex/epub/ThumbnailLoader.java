/*
 * Generates and stores thumbnail images for the book's linear pre-paginated spine documents, one
 * at a time, through a hidden EpubResearchView. Per-document status flags are kept in an int array
 * that the constructor loads from the database or first writes to it. The flags are copied onto
 * each Itemref after every change. generatePrePaginatedThumbnails() starts a run; each load
 * triggers onLoaded, which asks the view to render a file, and onThumbnailGenerated marks the
 * flag, saves it, reports progress and moves to the next pending document.
 */
package com.mitabex.epub;

import android.os.Environment;

import com.mitabex.epub.EpubManagerImpl.Params;
import com.mitabex.epub.model.PackageDocument.Spine.Itemref;
import com.mitabex.epub.model.attr.RenditionLayout;

import java.io.File;
import java.util.List;

class ThumbnailLoader {

	// ======================================================
	// constant
	// ======================================================

	static final int THUMBNAIL_GENERATED     = 1;
	static final int THUMBNAIL_NOT_GENERATED = -1;
	static final int THUMBNAIL_NOT_REQUIRED  = -2;

	// ======================================================
	// interface
	// ======================================================

	interface Listener {

		void onGeneratingThumbnailStart(int[] manifests, int index);
		void onGeneratingThumbnailProgress(int[] manifests, int index);
		void onGeneratingThumbnailEnd(int[] manifests, int index);
	}

	// ======================================================
	// field
	// ======================================================

	private EpubManagerImpl manager;
	private EpubResearchView thumbnailResearchView;
	private Params params;

	// property
	private long epubDbId;

	// collection
	private List<Itemref> itemrefs;
	private int[] thumbnailFlags;

	// resource
	private InnerListener innerListener;

	// variable
	private int itemrefsIndex = 0;
	/**
	 * stopped is checked only when choosing the next document, so a thumbnail already being
	 * rendered still completes and is saved.
	 */
	private boolean destroyed, stopped = false;

	// ======================================================
	// method
	// ======================================================

	public ThumbnailLoader(EpubManagerImpl manager) {
		this.manager = manager;
		this.innerListener = new InnerListener();
		this.epubDbId = manager.getPackageDocument().getEpubDbId();
		this.itemrefs = manager.getPackageDocument().getSpine().getItemrefs();

		// On first open the flags are computed and inserted; later opens reuse the stored array,
		// so progress carries over between sessions.
		if (!manager.getDB().isThumbnailsCreated(epubDbId))
			insertThumbnailRecord();
		else
			thumbnailFlags = manager.getDB().getThumbnails(epubDbId);

		for (int i = 0, n = thumbnailFlags.length ; i < n ; i++) {
			itemrefs.get(i).setThumbnailFlag(thumbnailFlags[i]);
		}
	}

	void destroy() {
		destroyAllViews();
		manager = null;
		destroyed = true;
	}

	// thumbnail apis

	String generateThumbnailPath(int index) {
		// Files go under the app's external pictures directory as epubDbId/index, e.g. book id 42
		// and index 3 give .../Pictures/42/3.
		File thumbnailFile = new File(
				manager.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				epubDbId + File.separator + index);

		return thumbnailFile.getAbsolutePath();
	}

	void generatePrePaginatedThumbnails(Params params) {
		if (destroyed || manager.getPackageDocument() == null || itemrefs == null)
			return;

		stopped = false;
		this.params = params;

		destroyAllViews();
		thumbnailResearchView = new EpubResearchView(manager, innerListener);
		thumbnailResearchView.setThumbnailListener(innerListener);
		manager.getEpubView().addView(thumbnailResearchView, 0);

		// pos ends as the last index before the first pending entry: flags [1, -2, -1] give 1, a
		// pending first entry gives -1, and no pending entry gives length - 1.
		int pos = -1;
		for (int i = 0 ; i < thumbnailFlags.length ; i++) {
			if (thumbnailFlags[i] == THUMBNAIL_NOT_GENERATED)
				break;
			pos = i;
		}

		manager.onGeneratingThumbnailStart(thumbnailFlags, pos);

		// itemrefsIndex is not reset here, so a restarted run continues from where the previous
		// one had advanced.
		generateNextPrePatinatedThumbnailimage();
	}

	void generateNextPrePatinatedThumbnailimage() {
		if (destroyed || stopped)
			return;

		// Loads the first pending itemref at or after itemrefsIndex; if the scan reaches the last
		// index without finding one, generation is reported finished.
		for (int i = itemrefsIndex ; i < thumbnailFlags.length ; i++) {
			if (thumbnailFlags[i] == THUMBNAIL_NOT_GENERATED) {
				itemrefsIndex = i;
				thumbnailResearchView.load(itemrefs.get(itemrefsIndex), params);
				return;
			}

			if (i == thumbnailFlags.length - 1)
				manager.onGeneratingThumbnailEnd(thumbnailFlags, i);
		}
	}

	void insertThumbnailRecord() {
		thumbnailFlags = new int[itemrefs.size()];
		for (int i = 0, n = itemrefs.size() ; i < n ; i++) {
			// Only linear pre-paginated documents need a thumbnail; all others are marked not
			// required, so the scans pass over them.
			if (itemrefs.get(i).isLinear()
					&& itemrefs.get(i).getRenditionLayout() == RenditionLayout.PRE_PAGINATED)
				thumbnailFlags[i] = THUMBNAIL_NOT_GENERATED;
			else
				thumbnailFlags[i] = THUMBNAIL_NOT_REQUIRED;
		}

		manager.getDB().insertThumbnail(epubDbId, thumbnailFlags);
	}

	void stopGeneratingthumbnail() {
		stopped = true;
	}

	private void destroyAllViews() {
		if (destroyed)
			return;

		if (thumbnailResearchView != null) {
			manager.getEpubView().removeView(thumbnailResearchView);
			thumbnailResearchView.destroy();
			thumbnailResearchView = null;
		}
	}

	// ======================================================
	// inner class
	// ======================================================

	private class InnerListener implements EpubResearchView.Listener, EpubResearchView.ThumbnailListener {

		@Override
		public void onLoaded(EpubResearchView v) {
			// Callbacks from a replaced or destroyed view are ignored by identity.
			if (v != thumbnailResearchView)
				return;

			if (destroyed)
				return;

			v.generateThumbnail(generateThumbnailPath(itemrefsIndex), false);
		}

		@Override
		public void onThumbnailGenerated(EpubResearchView v) {
			if (v != thumbnailResearchView)
				return;

			if (destroyed)
				return;

			thumbnailFlags[itemrefsIndex] = THUMBNAIL_GENERATED;
			// The whole flag array is written back and copied onto every Itemref after each
			// thumbnail.
			manager.getDB().updateThumbnail(epubDbId, thumbnailFlags);

			for (int i = 0, n = thumbnailFlags.length ; i < n ; i++) {
				itemrefs.get(i).setThumbnailFlag(thumbnailFlags[i]);
			}

			manager.onGeneratingThumbnailProgress(thumbnailFlags, itemrefsIndex);

			itemrefsIndex++;
			if (itemrefsIndex == itemrefs.size())
				manager.onGeneratingThumbnailEnd(thumbnailFlags, itemrefsIndex);
			else
				generateNextPrePatinatedThumbnailimage();
		}
	}
}
