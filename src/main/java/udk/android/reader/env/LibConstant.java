/*
 * Holds shared constants: reading-direction codes, setting keys for global and per-document
 * preferences, and view IDs counted up from a fixed base. The global keys are mutable statics. The
 * per-document keys and the three IDs are final, so only the global keys and the counter can
 * change after the class loads.
 */
package udk.android.reader.env;

public class LibConstant
{
    /**
     * The four direction codes are 0, 1, 2 and 9, not a contiguous range, so they act as labels
     * rather than indices.
     */
    public static final int BOOK_READ_DIRECTION_FOLLOW_DEFAULT_SETTING = 0;
    
    public static final int BOOK_READ_DIRECTION_FOLLOW_VIEW_PREFERENCE = 9;
    
    public static final int BOOK_READ_DIRECTION_LEFT_TO_RIGHT = 1;
    
    public static final int BOOK_READ_DIRECTION_RIGHT_TO_LEFT = 2;
    
    public static final String DELETABLE_TEMPDIR_PREFIX = "_";
    
    /**
     * Every GLOBAL_CONFKEY value is the part of its name after GLOBAL_CONFKEY_, lowercased, with
     * conf_ in front. These fields are public static but not final, so any code can swap in
     * another key, and later reads see the new string.
     */
    public static String GLOBAL_CONFKEY_ANNOTATION_AUTHOR                          = "conf_annotation_author";
    /**
     * Border-width keys exist for figure, freehand, polygon and textbox only.
     */
    public static String GLOBAL_CONFKEY_ANNOTATION_BORDERWIDTH_FIGURE              = "conf_annotation_borderwidth_figure";
    public static String GLOBAL_CONFKEY_ANNOTATION_BORDERWIDTH_FREEHAND            = "conf_annotation_borderwidth_freehand";
    public static String GLOBAL_CONFKEY_ANNOTATION_BORDERWIDTH_POLYGON             = "conf_annotation_borderwidth_polygon";
    public static String GLOBAL_CONFKEY_ANNOTATION_BORDERWIDTH_TEXTBOX             = "conf_annotation_borderwidth_textbox";
    /**
     * Figure, polygon and textbox each get three colour keys: outline, _INNER and _INNER_EXISTS.
     * Freehand, highlight, note, strikeout and underline get one key each.
     */
    public static String GLOBAL_CONFKEY_ANNOTATION_COLOR_FIGURE                    = "conf_annotation_color_figure";
    public static String GLOBAL_CONFKEY_ANNOTATION_COLOR_FIGURE_INNER              = "conf_annotation_color_figure_inner";
    public static String GLOBAL_CONFKEY_ANNOTATION_COLOR_FIGURE_INNER_EXISTS       = "conf_annotation_color_figure_inner_exists";
    public static String GLOBAL_CONFKEY_ANNOTATION_COLOR_FREEHAND                  = "conf_annotation_color_freehand";
    public static String GLOBAL_CONFKEY_ANNOTATION_COLOR_HIGHLIGHT                 = "conf_annotation_color_highlight";
    public static String GLOBAL_CONFKEY_ANNOTATION_COLOR_NOTE                      = "conf_annotation_color_note";
    public static String GLOBAL_CONFKEY_ANNOTATION_COLOR_POLYGON                   = "conf_annotation_color_polygon";
    public static String GLOBAL_CONFKEY_ANNOTATION_COLOR_POLYGON_INNER             = "conf_annotation_color_polygon_inner";
    public static String GLOBAL_CONFKEY_ANNOTATION_COLOR_POLYGON_INNER_EXISTS      = "conf_annotation_color_polygon_inner_exists";
    public static String GLOBAL_CONFKEY_ANNOTATION_COLOR_STRIKEOUT                 = "conf_annotation_color_strikeout";
    public static String GLOBAL_CONFKEY_ANNOTATION_COLOR_TEXTBOX                   = "conf_annotation_color_textbox";
    public static String GLOBAL_CONFKEY_ANNOTATION_COLOR_TEXTBOX_INNER             = "conf_annotation_color_textbox_inner";
    public static String GLOBAL_CONFKEY_ANNOTATION_COLOR_TEXTBOX_INNER_EXISTS      = "conf_annotation_color_textbox_inner_exists";
    public static String GLOBAL_CONFKEY_ANNOTATION_COLOR_UNDERLINE                 = "conf_annotation_color_underline";
    public static String GLOBAL_CONFKEY_ANNOTATION_FONTSIZE_TEXTBOX                = "conf_annotation_fontsize_textbox";
    public static String GLOBAL_CONFKEY_ANNOTATION_NOTE_NAME                       = "conf_annotation_note_name";
    public static String GLOBAL_CONFKEY_SIGNATURE_LAST_USED_CERT_PATH              = "conf_signature_last_used_cert_path";
    /**
     * Toolbar-state keys are one expand key plus one ENABLE key per tool. Highlight, strikeout and
     * underline also have a _CONTINUOUS key.
     */
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ANNOTATION_EXPAND            = "conf_toolbar_state_annotation_expand";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_ARROW      = "conf_toolbar_state_enable_annotation_arrow";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_AUDIO_RECORD=     "conf_toolbar_state_enable_annotation_audio_record";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_FILEATTACHMENT=    "conf_toolbar_state_enable_annotation_fileattachment";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_FREEHAND   = "conf_toolbar_state_enable_annotation_freehand";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_HIGHLIGHT  = "conf_toolbar_state_enable_annotation_highlight";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_HIGHLIGHT_CONTINUOUS  ="conf_toolbar_state_enable_annotation_highlight_continuous";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE      = "conf_toolbar_state_enable_annotation_image";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE_DRAW = "conf_toolbar_state_enable_annotation_image_draw";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE_SPEN_DRAW = "conf_toolbar_state_enable_annotation_image_spen_draw";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_LINE        = "conf_toolbar_state_enable_annotation_line";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_LIST        = "conf_toolbar_state_enable_annotation_list";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_NOTE        = "conf_toolbar_state_enable_annotation_note";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_OVAL        = "conf_toolbar_state_enable_annotation_oval";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_RECTANGLE   = "conf_toolbar_state_enable_annotation_rectangle";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_STRIKEOUT   = "conf_toolbar_state_enable_annotation_strikeout";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_STRIKEOUT_CONTINUOUS  ="conf_toolbar_state_enable_annotation_strikeout_continuous";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_TEXTBOX     = "conf_toolbar_state_enable_annotation_textbox";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_TYPEWRITER  = "conf_toolbar_state_enable_annotation_typewriter";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_UNDERLINE   = "conf_toolbar_state_enable_annotation_underline";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_ANNOTATION_UNDERLINE_CONTINUOUS= "conf_toolbar_state_enable_annotation_underline_continuous";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_SCRAP_FREE             = "conf_toolbar_state_enable_scrap_free";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_SCRAP_RIGHTANGLED      = "conf_toolbar_state_enable_scrap_rightangled";
    public static String GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_SIGN                   = "conf_toolbar_state_enable_sign";
    public static String GLOBAL_CONFKEY_TTS_LANGUAGE                                = "conf_tts_language";
    
    /**
     * Counter for view IDs, and not final. Static initializers run in textual order, so the three
     * IDs below come out as 0x40000000, 0x40000001 and 0x40000002, and IDCURSOR holds 0x40000002
     * once the class has loaded. Reordering these lines or inserting one changes the numbers.
     */
    public static int                               IDCURSOR                              = 0x40000000; // 2^30
    public static final int                         ID_VIDEO_PLAYER_IN_PDFVIEW            = IDCURSOR;
    /**
     * Pre-increment adds one before the read. A post-increment here would hand back the video
     * player's value and give two views the same ID.
     */
    public static final int                         ID_INDEPENDENT_MEDIA_CONTROL_TOOLBAR_IN_PDFVIEW      = ++IDCURSOR;
    public static final int                         ID_INDEPENDENT_ADVANCED_MEDIA_CONTROL_TOOLBAR_IN_PDFVIEW     = ++IDCURSOR;
    
    public static final String PDF_CONFDELIM_TTS_EXCEPTIONS                     = "#DM@";
    
    /**
     * Per-document keys are final, lowercase and without separators, and they do not always spell
     * out their names: LAST_READ_FORCEFIT maps to lastreadforefit and LAST_READ_Y to lastready.
     * Refer to the constants rather than retyping the text.
     */
    public static final String PDF_CONFKEY_BOOK_READ_DIRECTION                  = "bookreaddirection";
    
    public static final String PDF_CONFKEY_LAST_READ_COLUMN                     = "lastreadcolumn";
    
    public static final String PDF_CONFKEY_LAST_READ_DOUBLEPAGE                 = "lastreaddoublepage";
    
    public static final String PDF_CONFKEY_LAST_READ_DOUBLEPAGE_COVEREXISTS     = "lastreaddoublepagecoverexists";
    
    public static final String PDF_CONFKEY_LAST_READ_FORCEFIT                   = "lastreadforefit";
    
    public static final String PDF_CONFKEY_LAST_READ_PAGE                       = "lastreadpage";
    
    public static final String PDF_CONFKEY_LAST_READ_TIME                       = "lastreadtime";
    
    public static final String PDF_CONFKEY_LAST_READ_X                          = "lastreadx";
    
    public static final String PDF_CONFKEY_LAST_READ_Y                          = "lastready";
    
    public static final String PDF_CONFKEY_LAST_READ_ZOOM                       = "lastreadzoom";
    
    public static final String PDF_CONFKEY_TOTALPAGE                            = "totalpage";
    
    public static final String PDF_CONFKEY_TTS_EXCEPTIONS                       = "ttsexceptions";
    
    public static final int PDF_CONFVALUE_LAST_READ_COLUMNFIT_DEACTIVATED       = -1;
}
