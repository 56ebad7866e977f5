/*
 * Shared constants for the reader's PDF user interface: two public switches that can be changed at
 * runtime, view sizes in dp, a background colour and a block of view IDs. The IDs are handed out
 * in order from one counter, so every ID is distinct within this class.
 */
package udk.android.reader.view.pdf.ui;

/**
 * All members are static and the class is never instantiated in the code here; the fields are read
 * directly, for example PDFUIViewEnvironment.ID_PDFVIEW.
 */
public class PDFUIViewEnvironment {

    /*******************************************************************************************
     * Static変数
     *******************************************************************************************/
    private static int nextId = 7700;

    // UI Config
    public static boolean OPENTIME_SHOW_LAYOUT_MENU = true;
    /**
     * Public and not final, so any caller can change it, and its default is true.
     */
    public static boolean USE_NAVIGATION_QUICKBAR = true;

    /*******************************************************************************************
     * サイズ系
     *******************************************************************************************/
    public static final int SIZE_DIP_TITLE_HEIGHT = 45;
    /**
     * All sizes are in density-independent pixels and still need converting to pixels before a
     * view is laid out.
     */
    public static final int SIZE_DIP_NAVIGATIONBAR_HEIGHT = 104;
    public final static int SIZE_DIP_NAVIGATION_THUMBNAIL_HIEHGT = 54;
    public static final int SIZE_DIP_NAVIGATION_QUICKBAR_HEIGHT = 30;
    public static final int SIZE_DIP_NAVIGATION_MENUBAR_HEIGHT = 50;
    public static final int SIZE_DIP_NAVIGATION_BUTTON = 40;
    public static final int SIZE_DIP_BUTTON = 30;
    public static final int SIZE_DIP_NAV_PAGE_THUMBNAIL_WIDTH = 40;
    public static final int SIZE_DIP_NAV_PAGE_THUMBNAIL_HEIGHT = 50;
    public static final int SIZE_DIP_NAV_PAGE_THUMBNAIL_PADDING = 2;

    /*******************************************************************************************
     * 色変数
     *******************************************************************************************/
    public static final int COLOR_NAVIGATION_BACKGROUND = 0x88000000;

    /*******************************************************************************************
     * ID変数
     *******************************************************************************************/
    public static final int ID_TITLE = nextId, ID_TITLE_BACKGROUND = ++nextId;
    /**
     * Static fields are initialised in text order, so each ++nextId gives the next integer:
     * ID_TITLE_MAINBAR is 7702 and ID_TITLE_TEXT is 7705.
     */
    public static final int ID_TITLE_MAINBAR = ++nextId, ID_TITLE_MENU_LIST = ++nextId, ID_TITLE_MENU_VIEWMODE = ++nextId, ID_TITLE_TEXT = ++nextId;
    /**
     * Inserting, removing or reordering any name in these lists shifts the value of every ID that
     * follows it.
     */
    public final static int ID_NAV_INTERACTION_FILTER = ++nextId, ID_NAV = ++nextId, ID_NAV_PAGE = ++nextId, ID_NAV_BOOKMARK = ++nextId, ID_NAV_SEARCH = ++nextId, ID_NAV_QUICKBAR = ++nextId, ID_NAV_MENU = ++nextId, ID_NAV_MENU_SEARCH = ++nextId, ID_NAV_MENU_SEARCH_HIT = ++nextId, ID_NAV_MENU_TOC = ++nextId, ID_NAV_MENU_TOC_HIT = ++nextId, ID_NAV_MENU_BOOKMARK = ++nextId, ID_NAV_MENU_BOOKMARK_HIT = ++nextId, ID_NAV_MENU_HISTORY_BACKWARD = ++nextId, ID_NAV_MENU_HISTORY_BACKWARD_HIT = ++nextId, ID_NAV_MENU_HISTORY_FORWARD = ++nextId, ID_NAV_MENU_HISTORY_FORWARD_HIT = ++nextId, ID_NAV_MENU_TTS = ++nextId, ID_NAV_MENU_TTS_HIT = ++nextId, ID_NAV_MENU_SYNC = ++nextId, ID_NAV_MENU_SYNC_HIT = ++nextId, ID_NAV_MENU_MORE = ++nextId, ID_NAV_MENU_MORE_HIT = ++nextId, ID_NAV_MENU_TOC_INFO = ++nextId, ID_NAV_MENU_BOOKMARK_INFO = ++nextId, ID_NAV_SEARCH_STATE = ++nextId, ID_NAV_SEARCH_STATE_DETAIL = ++nextId, ID_NAV_SEARCH_STOP = ++nextId, ID_NAV_SEARCH_THUMBS = ++nextId, ID_NAV_BOOKMARK_ACTION = ++nextId, ID_NAV_BOOKMARK_STOP = ++nextId, ID_NAV_BOOKMARK_THUMBS = ++nextId, ID_NAV_SUBMODE_ZOOM = ++nextId, ID_NAV_SUBMODE_THUMB = ++nextId, ID_NAV_ZOOM = ++nextId, ID_NAV_ZOOM_PROGRESS = ++nextId, ID_NAV_PAGEMODE = ++nextId, ID_NAV_GOTO = ++nextId, ID_NAV_DISP_CURRENT_PAGE = ++nextId, ID_NAV_DISP_TOTAL_PAGE = ++nextId, ID_NAV_DISP_ZOOM = ++nextId, ID_NAV_THUMBS = ++nextId, ID_NAV_BUTTON_TOP = ++nextId, ID_NAV_BUTTON_BOTTOM = ++nextId;
    public final static int ID_NAV_PAGE_THUMBNAIL = ++nextId, ID_NAV_PAGE_DESC = ++nextId, ID_NAV_PAGE_BOOKMARK_RIBON = ++nextId;

    public static final int ID_BOTTOMTOOLBAR_CONTAINER = ++nextId, ID_BOTTOMTOOLBAR = ++nextId;

    /**
     * Declared last, so these two take the highest values the counter reaches.
     */
    public static final int ID_PDFVIEW = ++nextId, ID_CONTENTS_VIEW_CONTAINER = ++nextId;
}
