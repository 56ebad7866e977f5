/*
 * Runs a keyword search over the book's spine one document at a time, loading each linear itemref
 * into a hidden EpubResearchView and passing matches to the manager. search() resets state and
 * starts the chain. Each load triggers onLoaded, which asks the view to search; onSearched then
 * converts the JSON results, reports progress and calls searchNext(). A new InnerListener per run
 * marks the current search, so callbacks from an earlier run or after stop() are dropped.
 */
package com.mitabex.epub;

import com.mitabex.epub.EpubManagerImpl.Params;
import com.mitabex.epub.model.PackageDocument.Spine.Itemref;
import com.mitabex.epub.model.SearchResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Searcher {

	// ======================================================
	// interface
	// ======================================================

	interface Listener {

		void onSearchStart();
		void onSearchProgress(int currentIndex, int totalCount, List<SearchResult> resultList);
		void onSearchStopped(int currentIndex, int totalCount, List<SearchResult> resultList);
		void onSearchEnd();
	}

	// ======================================================
	// field
	// ======================================================

	private EpubManagerImpl manager;
	private Params params = new Params();

	// collection
	private List<Itemref> itemrefs;

	// resource
	private InnerListener innerListener;
	private EpubResearchView researchView;

	// variable
	private int index, totalCount;
	/**
	 * Once true, every entry point and callback returns at once, since manager has been cleared.
	 */
	private boolean destroyed;

	// ======================================================
	// method
	// ======================================================

	Searcher(EpubManagerImpl manager) {
		this.manager = manager;
	}

	void destroy() {
		destroyAllViews();
		manager = null;
		destroyed = true;
	}

	// search apis

	void search(Params params) {
		if (destroyed || manager.getPackageDocument() == null)
			return;

		this.itemrefs = manager.getPackageDocument().getSpine().getItemrefs();
		this.params.set(params);
		// Starts at -1 because searchNext() increments before reading, so the first document
		// checked is index 0.
		this.index = -1;
		// This instance identifies the run; callbacks carrying an older listener fail the identity
		// check in InnerListener and are ignored.
		this.innerListener = new InnerListener();

		// A view from a previous run is removed and destroyed before the new one is inserted at
		// child position 0 of the epub view.
		destroyAllViews();
		researchView = new EpubResearchView(manager, innerListener);
		researchView.setSearchListener(innerListener);
		manager.getEpubView().addView(researchView, 0);

		manager.onSearchStart();
		totalCount = 0;
		searchNext();
	}

	void stop() {
		// With the listener cleared, searchNext() returns and pending callbacks fail the identity
		// check, so the chain halts; the research view stays attached until the next search or
		// destroy.
		innerListener = null;
	}

	private void destroyAllViews() {
		if (destroyed)
			return;

		if (researchView != null) {
			manager.getEpubView().removeView(researchView);
			researchView.destroy();
			researchView = null;
		}
	}

	private void searchNext() {
		if (destroyed || innerListener == null)
			return;

		index++;

		// Past the last itemref the view is torn down and completion is reported.
		if (index >= itemrefs.size()) {
			manager.getEpubView().removeView(researchView);
			researchView.destroy();
			researchView = null;
			manager.onSearchEnd();
		} else {
			Itemref itemref = itemrefs.get(index);
			// Non-linear itemrefs are skipped by recursing to the next index without loading.
			if (itemref.isLinear())
				researchView.load(itemrefs.get(index), params);
			else
				searchNext();
		}
	}

	// ======================================================
	// inner class
	// ======================================================

	private class InnerListener implements EpubResearchView.Listener, EpubResearchView.SearchListener {

		@Override
		public 	void onLoaded(EpubResearchView v) {
			if (destroyed || this != innerListener)
				return;

			researchView.search(params.keyword, manager.getSettings().searchResultPrevTextLength,
					manager.getSettings().searchResultNextTextLength);
		}

		@Override
		public void onSearched(EpubResearchView v, Itemref itemref, JSONArray resultJAry) {
			// A null array returns before searchNext(), so the search does not advance past this
			// document.
			if (destroyed || this != innerListener || resultJAry == null)
				return;

			List<SearchResult> resultList = new ArrayList<>();

			String cfiPath = itemref.getCfi().getPath().toString();

			for (int i = 0 ; i < resultJAry.length() ; i++) {
				JSONObject result = resultJAry.optJSONObject(i);
				SearchResult searchResult = new SearchResult();

				searchResult.setItemrefIndex(itemref.getIndex());
				searchResult.setKeyword(
						result.isNull("keyword") ? null : result.optString("keyword"));
				searchResult.setPrevText(
						result.isNull("prevText") ? null : result.optString("prevText"));
				searchResult.setNextText(
						result.isNull("nextText") ? null : result.optString("nextText"));

				// Builds a CFI range from the itemref path and the match offsets, e.g. path /6/4!
				// with /4/2:3 and /4/2:8 gives epubcfi(/6/4!,/4/2:3,/4/2:8).
				StringBuilder cfi = new StringBuilder();
				cfi.append("epubcfi(");
				cfi.append(cfiPath);
				cfi.append(",");
				cfi.append(result.optString("startCfi"));
				cfi.append(",");
				cfi.append(result.optString("endCfi"));
				cfi.append(")");

				searchResult.setCfi(cfi.toString());

				resultList.add(searchResult);

				// totalCount spans the whole run: with a limit of 100 and 98 earlier hits, the
				// second match here reaches 100, onSearchStopped gets a list of two, and returning
				// skips searchNext(), ending the search.
				totalCount++;
				if (totalCount >= manager.getSettings().searchResultLimitCount) {
					manager.onSearchStopped(itemref.getIndex(), itemrefs.size(), resultList);
					return;
				}
			}

			manager.onSearchProgress(itemref.getIndex(), itemrefs.size(), resultList);

			searchNext();
		}
	}
}
