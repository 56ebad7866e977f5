/*
 * Shows a two-tab list, table of contents and bookmarks, in a single ListView whose adapter is
 * swapped when a tab radio button is clicked. newInstance hands the lists and the current TOC
 * title in through fields, and onCreateView restores them after recreation and builds both
 * adapters. setLayoutVisible is the one place that switches tab, adapter, delete button and empty
 * text. Taps go back to the hosting activity through PDFViewerSubmenuListener, and every call on
 * it is null-guarded. "Delete all" clears the bookmarks only after a confirmation dialog, and
 * onResume sizes the window as a fraction of the screen.
 */
package com.mileno.B2BLib.ebook0010.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.adapter.PDFViewerTocAdapter;
import com.mileno.B2BLib.ebook0010.adapter.ViewerBookmarkAdapter;
import com.mileno.B2BLib.ebook0010.base.BaseDialogFragment;
import com.mileno.B2BLib.ebook0010.model.Bookmark;
import com.mileno.B2BLib.ebook0010.utils.U;

import java.util.ArrayList;
import java.util.List;

public class PDFViewerSubmenuDialog extends BaseDialogFragment implements View.OnClickListener {

    public static final String TAG = "PDFViewerSubmenuDialog";
    /**
     * Tab ids are the radio buttons' own view ids, so a clicked view's getId() can be passed
     * straight to setLayoutVisible and compared with currentTabID.
     */
    private static final int ID_TOC = R.id.radio_submenu_toc;
    private static final int ID_BOOKMARK = R.id.radio_submenu_bookmark;

    private static final String ARG_BOOKMARK_LIST = "arg_bookmark_list";
    private static final String ARG_TOC_LIST = "arg_toc_list";
    private static final String ARG_CURRENT_TAP_ID = "current_tab_id";
    private static final String ARG_CURRENT_TOC = "arg_current_toc";

    private LinearLayout listLayout;
    private TextView emptyText;
    private Button deleteAllButton;
    private RadioButton tocRButton;
    private RadioButton bookmarkRButton;
    private ListView listview;

    /**
     * These are set by newInstance as plain fields, not put in the arguments bundle, so after the
     * fragment is recreated only onSaveInstanceState carries them back.
     */
    private ArrayList<PDFViewerTocAdapter.TocItem> tocList;
    private ArrayList<Bookmark> bookmarkList;
    /**
     * Title of the TOC entry being read; onCreateView matches it against entry titles to preselect
     * and scroll to that entry.
     */
    private String currentToc = "";

    private PDFViewerTocAdapter tocAdapter;
    private ViewerBookmarkAdapter bookmarkAdapter;

    /**
     * Saved and restored across recreation; a fresh dialog opens on the TOC tab.
     */
    private int currentTabID = ID_TOC;

    public interface PDFViewerSubmenuListener {
        void onTocItemClicked(PDFViewerTocAdapter.TocItem tocItem);
        void onBookmarkItemClicked(Bookmark bookmark);
        void onBookmarkDelete();
        void onSubmenuDialogDismiss();
    }

    private PDFViewerSubmenuListener listener;

    /**
     * The lists are assigned by reference, so later changes made through setBookmarkList affect
     * the caller's list object too.
     */
    public static PDFViewerSubmenuDialog newInstance(ArrayList<PDFViewerTocAdapter.TocItem> tocList,
                                                     ArrayList<Bookmark> bookmarkList, String currentToc) {
        PDFViewerSubmenuDialog dialog = new PDFViewerSubmenuDialog();
        dialog.createArguments(TAG);
        dialog.tocList = tocList;
        dialog.bookmarkList = bookmarkList;
        dialog.currentToc = currentToc;

        return dialog;
    }

    /**
     * The listener is only set when the activity implements the interface; otherwise it stays null
     * and list taps are ignored.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PDFViewerSubmenuListener)
            listener = (PDFViewerSubmenuListener)activity;
    }

    public int getLayoutId() {
        return R.layout.dialog_viewer_submenu;
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        listLayout = (LinearLayout)fv(R.id.layout_list);
        emptyText = (TextView)fv(R.id.text_empty);
        deleteAllButton = (Button)fv(R.id.button_delete_all);
        deleteAllButton.setOnClickListener(this);

        tocRButton = (RadioButton)fv(R.id.radio_submenu_toc);
        tocRButton.setOnClickListener(this);

        bookmarkRButton = (RadioButton)fv(R.id.radio_submenu_bookmark);
        bookmarkRButton.setOnClickListener(this);

        listview = (ListView)fv(R.id.list_submenu);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener a tap neither navigates nor dismisses, in either tab.
                if (listener == null) return;
                switch (currentTabID) {
                    case R.id.radio_submenu_toc:
                        listener.onTocItemClicked(tocList.get(position));
                        dismiss();
                        break;
                    case R.id.radio_submenu_bookmark:
                        // In check mode a tap only toggles the row's selection; setLayoutVisible
                        // turns check mode off whenever a tab is shown.
                        if(bookmarkAdapter.isCheckMode()) {
                            bookmarkAdapter.toggle(position, view);
                        }else{
                            if(listener != null) {
                                listener.onBookmarkItemClicked(bookmarkList.get(position));
                            }
                            dismiss();
                        }
                        break;
                }
            }
        });

        // On recreation the fields set by newInstance are back at their defaults, so this bundle
        // is the only source of the lists, tab and TOC title.
        if (savedInstanceState != null) {
            tocList = savedInstanceState.getParcelableArrayList(ARG_TOC_LIST);
            bookmarkList = savedInstanceState.getParcelableArrayList(ARG_BOOKMARK_LIST);
            currentTabID = savedInstanceState.getInt(ARG_CURRENT_TAP_ID);
            currentToc = savedInstanceState.getString(ARG_CURRENT_TOC);
        }

        tocAdapter = new PDFViewerTocAdapter(getActivity(), tocList);
        // Linear scan where the first title match wins; if nothing matches, no entry is selected.
        // tocList must be non-null whenever currentToc is non-empty.
        if (!TextUtils.isEmpty(currentToc)) {
            for (int i = 0; i < tocList.size(); i++) {
                if (tocList.get(i).getTitle().equals(currentToc)) {
                    tocAdapter.setSelectedIdx(i);
                    break;
                }
            }
        }
        bookmarkAdapter = new ViewerBookmarkAdapter(getActivity(), R.layout.adapter_viewer_bookmark, bookmarkList,
                2);

        // The TOC adapter is set first, then setLayoutVisible applies the restored tab, which may
        // swap in the bookmark adapter.
        listview.setAdapter(tocAdapter);
        setLayoutVisible(currentTabID);
    }

    @Override
    public void onResume() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(getActivity().WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        // Landscape tablets get 60% of the width and everything else 80%, e.g. 1920 px gives 1152
        // px and 1080 px gives 864 px; height is always 80%.
        float width;
        if (U.isTablet(getActivity()) && (display.getRotation() == Surface.ROTATION_90
                || display.getRotation() == Surface.ROTATION_270)) {
            width = 0.6f;
        } else {
            width = 0.8f;
        }

        params.width = (int) (metrics.widthPixels * width);
        params.height = (int) (metrics.heightPixels * 0.8);
        getDialog().getWindow().setAttributes(params);

        super.onResume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null)
            listener.onSubmenuDialogDismiss();
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_CURRENT_TAP_ID, currentTabID);
        outState.putParcelableArrayList(ARG_BOOKMARK_LIST, bookmarkList);
        outState.putParcelableArrayList(ARG_TOC_LIST, tocList);
        outState.putString(ARG_CURRENT_TOC, currentToc);
    }

    /**
     * Refills the existing list in place, so an adapter already built on it sees the new rows
     * after notifyDataSetChanged. If called before onCreateView, the adapter is created here. The
     * empty text and delete button keep their state until the next setLayoutVisible.
     */
    public void setBookmarkList(List<Bookmark> list) {
        if (bookmarkList == null) {
            bookmarkList = new ArrayList<Bookmark>();
        }
        bookmarkList.clear();
        bookmarkList.addAll(list);
        if(bookmarkAdapter == null){
            bookmarkAdapter = new ViewerBookmarkAdapter(getActivity(), R.layout.adapter_viewer_bookmark, bookmarkList,
                    2);
        }
        bookmarkAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.radio_submenu_toc:
            case R.id.radio_submenu_bookmark:
                setLayoutVisible(v.getId());
                break;
            case R.id.button_delete_all:
                if (fdf("bookmark_delete_all") == null) {
                    MessageDialog messageDialog = MessageDialog.newInstance("bookmark_delete_all");
                    messageDialog.setTitle(r.s(R.string.str_delete));
                    messageDialog.setMessage(r.s(R.string.message_confirm_delete_all_bookmark));
                    messageDialog.setNegativeLabel(r.s(R.string.str_cancel));
                    messageDialog.setPositiveLabel(r.s(R.string.str_delete));
                    messageDialog.setPositiveListener(new DialogPositiveListener() {
                        @Override
                        public void onDialogPositive(BaseDialogFragment baseDialogFragment, String tag) {
                            // The host is told first, then the local list is emptied.
                            // setLayoutVisible with an empty bookmark list shows the empty text
                            // but does not touch the delete button, so it is hidden explicitly.
                            if(listener != null) {
                                listener.onBookmarkDelete();
                            }
                            bookmarkList.clear();
                            bookmarkAdapter.notifyDataSetChanged();
                            setLayoutVisible(currentTabID);
                            deleteAllButton.setVisibility(View.GONE);
                        }
                    });
                    sdf(messageDialog);
                }
                break;
        }
    }

    /**
     * Only acts on the bookmark tab. With rows selected it notifies the host and clears the
     * selection; with none it shows a toast.
     */
    private void deleteItems() {
        if (currentTabID == ID_BOOKMARK) {
            if (bookmarkAdapter.getSelectedItems().size() > 0) {
                if (listener != null)
                    listener.onBookmarkDelete();
                bookmarkAdapter.clearSelect();
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.msg_bookmark_non_select), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Every tab switch passes through here. It records the tab, binds the matching adapter and
     * checks its radio button. When the list is empty it swaps the list for the empty text;
     * INVISIBLE keeps the list's space in the layout.
     */
    private void setLayoutVisible(int tabId) {
        if (bookmarkAdapter != null)
            bookmarkAdapter.setCheckMode(false);

        currentTabID = tabId;
        switch (currentTabID) {
            case ID_TOC:
                tocRButton.setChecked(true);
                listview.setAdapter(tocAdapter);

                if (tocList != null && tocList.size() > 0) {
                    listLayout.setVisibility(View.VISIBLE);
                    deleteAllButton.setVisibility(View.GONE);
                    emptyText.setVisibility(View.INVISIBLE);

                    int selectedIdx = tocAdapter.getSelectedIdx();
                    // Only a non-negative index scrolls, placing the preselected entry at the top
                    // of the list.
                    if (selectedIdx > -1) {
                        listview.setSelectionFromTop(selectedIdx, 0);
                    }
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
                    emptyText.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
