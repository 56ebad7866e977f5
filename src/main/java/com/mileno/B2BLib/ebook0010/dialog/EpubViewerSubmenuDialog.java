/*
 * Shows one dialog whose single ListView switches between the book's table of contents and the
 * reader's bookmarks, chosen by two radio buttons. newInstance puts the nav map, bookmark list and
 * current TOC label straight into fields. onCreateView then builds the TOC rows from the map's
 * "toc" entry, or restores both lists, the tab and the label from saved state; it sorts the
 * bookmarks, creates both adapters and calls setLayoutVisible to show the active tab. Taps and
 * deletions reach the hosting activity through ViewerSubmenuListener, and the host can refresh
 * data while the dialog is open via setTocMap and setBookmarkList.
 */
package com.mileno.B2BLib.ebook0010.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mitabex.epub.model.NavigationDocument;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.adapter.ViewerBookmarkAdapter;
import com.mileno.B2BLib.ebook0010.adapter.ViewerTocAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;
import com.mileno.B2BLib.ebook0010.model.Bookmark;
import com.mileno.B2BLib.ebook0010.model.ViewerToc;
import com.mileno.B2BLib.ebook0010.utils.U;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EpubViewerSubmenuDialog extends BaseDialogFragment implements View.OnClickListener {
    public static final String TAG = EpubViewerSubmenuDialog.class.getSimpleName();
    /**
     * The radio button view IDs double as tab identifiers, so currentTabID, the onClick switch and
     * setLayoutVisible all compare against these same values.
     */
    private static final int ID_TOC = R.id.radio_submenu_toc;
    private static final int ID_BOOKMARK = R.id.radio_submenu_bookmark;
    private LinearLayout rootLayout;
    private RadioButton tocRButton;
    private RadioButton bookmarkRButton;
    private LinearLayout listLayout;
    private ListView listview;
    private TextView emptyText;
    private Button deleteAllButton;

    private static final String ARG_TOC_LIST = "arg_toc_list";
    private static final String ARG_CURRENT_TOC = "arg_current_toc";
    /**
     * These keys are written only in onSaveInstanceState and read only in the restore branch of
     * onCreateView, so a renamed key must change in both places.
     */
    private static final String ARG_CURRENT_TAP_ID = "current_tab_id";
    private static final String ARG_BOOKMARK_LIST = "arg_bookmark_list";

    private ViewerSubmenuListener listener;
    /**
     * An empty label means no TOC row gets preselected.
     */
    private String currentToc = "";
    private int currentTabID = ID_TOC;

    /**
     * Only the "toc" entry is read. The map is not saved to the bundle, so after recreation the
     * TOC rows come from the saved tocList instead.
     */
    private Map<String, NavigationDocument.Nav> tocMap;
    private ArrayList<ViewerToc> tocList;
    private ArrayList<Bookmark> bookmarkList;

    private ViewerTocAdapter tocAdapter;
    private ViewerBookmarkAdapter bookmarkAdapter;

    /**
     * The data goes into fields rather than the arguments bundle, so recreation depends on
     * onSaveInstanceState. The bookmark list is kept by reference, so the in-place sort,
     * setBookmarkList and delete-all also change the caller's list object.
     */
    public static EpubViewerSubmenuDialog newInstance(Map<String, NavigationDocument.Nav> items, ArrayList<Bookmark> bookmarkList, String currentToc) {
        EpubViewerSubmenuDialog fragment = new EpubViewerSubmenuDialog();
        fragment.createArguments(TAG);
        fragment.tocMap = items;
        fragment.currentToc = currentToc;
        fragment.bookmarkList = bookmarkList;
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the interface, listener stays null and every callback
        // path below skips it.
        if (activity instanceof ViewerSubmenuListener) listener = (ViewerSubmenuListener) activity;
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        rootLayout = fv(R.id.layout_epub_submenu);
        listLayout = fv(R.id.layout_list);

        emptyText = fv(R.id.text_empty);

        deleteAllButton = fv(R.id.button_delete_all);
        deleteAllButton.setOnClickListener(this);

        tocRButton = fv(ID_TOC);
        tocRButton.setOnClickListener(this);
        bookmarkRButton = fv(ID_BOOKMARK);
        bookmarkRButton.setOnClickListener(this);

        listview = fv(R.id.list_submenu);
        // Position indexes directly into tocList or bookmarkList because those are the lists the
        // adapters were built on. In bookmark check mode a tap only toggles that row and the
        // dialog stays open; otherwise the item goes to the listener and the dialog closes.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener every tap is ignored, including toggling in check mode.
                if (listener == null) return;
                switch (currentTabID) {
                    case ID_BOOKMARK:
                        if (bookmarkAdapter.isCheckMode())
                            bookmarkAdapter.toggle(position, view);
                        else {
                            listener.onBookmarkItemClicked(bookmarkList.get(position));
                            dismiss();
                        }
                        break;
                    case ID_TOC:
                        listener.onTocItemClicked(tocList.get(position));
                        dismiss();
                        break;
                }
            }
        });

        // On fresh creation, each item of the "toc" nav becomes one ViewerToc row, always built
        // with false.
        if (savedInstanceState == null) {
            tocList    = new ArrayList<ViewerToc>();
            tocList.clear();
            List<NavigationDocument.Nav.Item> items = tocMap.get("toc").getItems();
            for (NavigationDocument.Nav.Item item : items) {
                tocList.add(new ViewerToc(item, false));
            }
        }
        else {
            // These four values are the only state restored; the bookmark list here replaces the
            // one passed to newInstance.
            tocList = savedInstanceState.getParcelableArrayList(ARG_TOC_LIST);
            bookmarkList = savedInstanceState.getParcelableArrayList(ARG_BOOKMARK_LIST);
            currentTabID = savedInstanceState.getInt(ARG_CURRENT_TAP_ID);
            currentToc = savedInstanceState.getString(ARG_CURRENT_TOC);
        }

        tocAdapter = new ViewerTocAdapter(getActivity(), tocList);
        // The loop does not break, so the last matching label wins: for labels "Intro", "Ch1",
        // "Ch1" with currentToc "Ch1", index 2 is selected.
        if (!TextUtils.isEmpty(currentToc)) {
            for (int i = 0; i < tocList.size(); i++) {
                ViewerToc toc = tocList.get(i);
                if (toc.getLabel().equals(currentToc)) {
                    tocAdapter.setSelectedIdx(i);
                }
            }
        }

        // Sorted in place by Bookmark's natural ordering before the adapter receives the same
        // list.
        Collections.sort(bookmarkList);
        bookmarkAdapter = new ViewerBookmarkAdapter(getActivity(), R.layout.adapter_viewer_bookmark, bookmarkList, 0);

        // Whatever adapter is attached here is replaced at once by setLayoutVisible with the
        // active tab's adapter.
        listview.setAdapter(tocAdapter);
        if (tocList != null) bookmarkAdapter.setTocList(tocList);

        setLayoutVisible(currentTabID);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The host is notified before the base dismissal runs, on every path that dismisses, item
        // taps included.
        if (listener != null) listener.onSubmenuDialogDismiss();
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        // Width is 80% of the screen, or 60% on a tablet when rotation is 1 or 3 (90 or 270
        // degrees); height is always 80%. For a 1600x2560 phone the window is 1280x2048.
        Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        float multi = 0.8f;
        if (U.isTablet(getActivity())) {
            if (display.getRotation() == 1 || display.getRotation() == 3) multi = 0.6f;
        }
        lp.width = (int) (displaymetrics.widthPixels * multi);
        lp.height = (int) (displaymetrics.heightPixels * 0.8);
        getDialog().getWindow().setAttributes(lp);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both lists go into the bundle as parcelable lists, so ViewerToc and Bookmark must remain
        // parcelable for restore to work.
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_CURRENT_TAP_ID, currentTabID);
        outState.putParcelableArrayList(ARG_BOOKMARK_LIST, bookmarkList);
        outState.putParcelableArrayList(ARG_TOC_LIST, tocList);
        outState.putString(ARG_CURRENT_TOC, currentToc);
    }

    /**
     * tocAdapter is dereferenced, so this needs onCreateView to have run. tocList is rebuilt in
     * place, keeping the list object the adapter was built on.
     */
    public void setTocMap(String currentToc, Map<String, NavigationDocument.Nav> tocMap) {
        this.tocMap = tocMap;
        this.currentToc = currentToc;
        if (tocList == null) tocList = new ArrayList<ViewerToc>();
        tocList.clear();
        for (NavigationDocument.Nav.Item item : this.tocMap.get("toc").getItems()) {
            tocList.add(new ViewerToc(item, false));
        }

        // Clearing the selection first means a label absent from the new list leaves no row
        // highlighted.
        tocAdapter.setSelectedIdx(-1);
        if (!TextUtils.isEmpty(this.currentToc)) {
            for (int i = 0; i < tocList.size(); i++) {
                ViewerToc toc = tocList.get(i);
                if (toc.getLabel().equals(this.currentToc)) {
                    tocAdapter.setSelectedIdx(i);
                }
            }
        }


        tocAdapter.notifyDataSetChanged();
        // Re-applying the current tab reattaches its adapter, scrolls to the selected row and ends
        // bookmark check mode.
        setLayoutVisible(currentTabID);
    }

    /**
     * Copies the items into the existing list object instead of replacing it, and creates the
     * adapter if this runs before onCreateView. The layout is refreshed only once views exist and
     * the bookmark tab is showing.
     */
    public void setBookmarkList(List<Bookmark> bookmarkList) {
        if (this.bookmarkList == null) this.bookmarkList = new ArrayList<Bookmark>();
        this.bookmarkList.clear();
        this.bookmarkList.addAll(bookmarkList);
        Collections.sort(this.bookmarkList);
        if (bookmarkAdapter == null) bookmarkAdapter = new ViewerBookmarkAdapter(getActivity(), R.layout.adapter_viewer_bookmark, this.bookmarkList, 0);
        bookmarkAdapter.notifyDataSetChanged();
        if (listview != null && currentTabID == ID_BOOKMARK) setLayoutVisible(ID_BOOKMARK);
    }

    @Override
    public void onClick(View v) {
        // Each radio button passes its own ID, which is also its tab ID.
        switch (v.getId()) {
            case R.id.radio_submenu_toc:
            case R.id.radio_submenu_bookmark:
                setLayoutVisible(v.getId());
                break;
            case R.id.button_delete_all:
                // The confirmation is built only when fdf returns null for this tag.
                if (fdf("bookmark_delete_all") == null) {
                    final MessageDialog messageDialog = MessageDialog.newInstance("bookmark_delete_all");
                    messageDialog.setTitle(r.s(R.string.str_delete));
                    messageDialog.setMessage(r.s(R.string.message_confirm_delete_all_bookmark));
                    messageDialog.setNegativeLabel(r.s(R.string.str_cancel));
                    messageDialog.setPositiveLabel(r.s(R.string.str_delete));
                    messageDialog.setPositiveListener(new DialogPositiveListener() {
                        @Override
                        public void onDialogPositive(BaseDialogFragment dialog, String tag) {
                            // The listener receives the whole list and then sees it emptied, since
                            // clear acts on the same object. setLayoutVisible then shows the empty
                            // text and hides delete-all.
                            if (listener != null) listener.onBookmarkDelete(bookmarkList);
                            bookmarkList.clear();
                            bookmarkAdapter.notifyDataSetChanged();
                            setLayoutVisible(currentTabID);
                        }
                    });
                    sdf(messageDialog);
                }
                break;
        }
    }

    /**
     * Acts only on the bookmark tab: checked bookmarks go to the listener and the selection is
     * cleared; with nothing checked, a toast is shown instead.
     */
    private void deleteItems() {
        if (currentTabID == ID_BOOKMARK) {
            if (bookmarkAdapter.getSelectedItems().size() > 0) {
                if (listener != null) listener.onBookmarkDelete(bookmarkAdapter.getSelectedItems());
                bookmarkAdapter.clearSelect();
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.msg_bookmark_non_select), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setLayoutVisible(int tab) {
        // Any tab change, including reselecting the same tab, leaves bookmark check mode.
        if (bookmarkAdapter != null) bookmarkAdapter.setCheckMode(false);
        currentTabID = tab;
        switch (tab) {
            case ID_TOC:
                tocRButton.setChecked(true);
                listview.setAdapter(tocAdapter);
                // A null or empty list hides the list area with INVISIBLE, which keeps its space,
                // and shows the empty text.
                if (tocList != null && tocList.size() > 0) {
                    listLayout.setVisibility(View.VISIBLE);

                    deleteAllButton.setVisibility(View.GONE);
                    emptyText.setVisibility(View.INVISIBLE);

                    // 현재 페이지 선택
                    int idx = tocAdapter.getSelectedIdx();
                    // -1 means no label matched, so the list keeps its scroll position.
                    if (idx > -1) listview.setSelectionFromTop(idx, 0);
                } else {
                    listLayout.setVisibility(View.INVISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                }
                break;
            case ID_BOOKMARK:
                bookmarkRButton.setChecked(true);
                listview.setAdapter(bookmarkAdapter);
                if (bookmarkList != null && bookmarkList.size() > 0) {
                    listLayout.setVisibility(View.VISIBLE);

                    deleteAllButton.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.INVISIBLE);
                } else {
                    listLayout.setVisibility(View.INVISIBLE);
                    deleteAllButton.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * onBookmarkDelete receives either the full bookmark list (delete-all) or only the adapter's
     * checked items.
     */
    public interface ViewerSubmenuListener {
        void onTocItemClicked(ViewerToc item);

        void onBookmarkItemClicked(Bookmark bookmark);

        void onBookmarkDelete(List<Bookmark> items);

        void onSubmenuDialogDismiss();
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_viewer_submenu;
    }
}
