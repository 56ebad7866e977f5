/*
 * Values are plain public statics, so a change made by any class is seen by all later readers. A
 * setting survives a restart only when it is written with updateLocalSetting and read back by
 * loadLocalSetting. Because the key-to-field match is made by reflection on names, renaming a
 * field or its GLOBAL_CONFKEY_ constant makes loadLocalSetting skip that key without any error.
 */
package udk.android.reader.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * 라이브러리 전역 설정. 앱과 서비스가 직접 읽고 쓴다. LibConstant.GLOBAL_CONFKEY_* 의 값은
 * updateLocalSetting 으로 저장되고 loadLocalSetting 으로 같은 이름(GLOBAL_CONFKEY_ 를 뗀)의 필드에 되돌려진다.
 */
public class LibConfiguration {

	// 기능 사용 여부
	public static boolean USE_JAVASCRIPT = false; // 네이티브 JavaScript 엔진이 없다
	/**
	 * Mode in which MultipleConfigurationService works with LocalConfiguration objects, each of
	 * which starts from the values in this class.
	 */
	public static boolean USE_MULTIPLE_CONFIGURATION = false;
	public static boolean USE_FORM = true;
	public static boolean USE_ANNOTATION = true;
	public static boolean USE_ANNOTATION_LIST_ON_TOOLBAR = true;
	public static boolean USE_ANNOTATION_TYPEWRITER = true;
	public static boolean USE_SCRAP = false;
	public static boolean USE_SIGNATURE_TOOLKIT = false;
	public static boolean USE_COLLABORATION = false;
	/** 첨부 파일을 꺼낼 권한. false 면 FileAttachmentService 를 만들 수 없다. */
	public static boolean USE_EXTRACT_DATA = false;
	public static boolean USE_BANNER_VIEW = false;
	/**
	 * Copied into each LocalConfiguration together with DOUBLE_PAGE_VIEWING and
	 * DOUBLE_PAGE_COVER_EXISTS when the object is built.
	 */
	public static boolean USE_DOUBLE_PAGE_VIEWING = true;
	public static boolean USE_ALWAYS_VISIBLE_SCROLLBAR = false;
	public static boolean USE_DEFAULT_LINK_ACTION = true;
	public static boolean USE_MEDIA_CONTROL_TOOLBAR = true;
	public static boolean USE_MEDIA_CONTROL_TOOLBAR_WITH_OPTION = true;
	public static boolean USE_MEDIA_CONTROL_TOOLBAR_WITH_TEXT_HIGHLIGHT = false;
	public static boolean USE_ANNOTATION_CREATE_AUDIO_RECORD = true;
	public static boolean USE_ANNOTATION_CREATE_FILEATTACHMENT = true;
	public static boolean USE_ANNOTATION_CREATE_FREEHAND = true;
	public static boolean USE_ANNOTATION_CREATE_HIGHLIGHT = true;
	public static boolean USE_ANNOTATION_CREATE_IMAGE = true;
	public static boolean USE_ANNOTATION_CREATE_IMAGE_DRAW = true;
	public static boolean USE_ANNOTATION_CREATE_LINE = true;
	public static boolean USE_ANNOTATION_CREATE_NOTE = true;
	public static boolean USE_ANNOTATION_CREATE_OVAL = true;
	public static boolean USE_ANNOTATION_CREATE_RECTANGLE = true;
	public static boolean USE_ANNOTATION_CREATE_STRIKEOUT = true;
	public static boolean USE_ANNOTATION_CREATE_TEXTBOX = true;
	public static boolean USE_ANNOTATION_CREATE_TYPEWRITER = true;
	public static boolean USE_ANNOTATION_CREATE_UNDERLINE = true;

	// 도구막대 항목의 켜짐 상태 (사용자가 바꾼다)
	public static boolean TOOLBAR_STATE_ENABLE_EDIT = true;
	public static boolean TOOLBAR_STATE_ENABLE_SIGN = true;
	public static boolean TOOLBAR_STATE_ENABLE_SCRAP_FREE = true;
	public static boolean TOOLBAR_STATE_ENABLE_SCRAP_RIGHTANGLED = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_LIST = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_ARROW = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_AUDIO_RECORD = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_FILEATTACHMENT = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_FREEHAND = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_HIGHLIGHT = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_HIGHLIGHT_CONTINUOUS = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE_DRAW = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE_SPEN_DRAW = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_LINE = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_NOTE = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_OVAL = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_RECTANGLE = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_STRIKEOUT = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_STRIKEOUT_CONTINUOUS = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_TEXTBOX = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_TYPEWRITER = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_UNDERLINE = true;
	public static boolean TOOLBAR_STATE_ENABLE_ANNOTATION_UNDERLINE_CONTINUOUS = true;

	// 동작
	public static boolean SAVE_ANNOTATION_IMMEDIATELY = true;
	public static boolean SAVE_FORMFIELD_IMMEDIATELY = true;
	public static boolean LINK_HIGHLIGHT = false;
	public static boolean ADJUST_MARKED_AREA_FOR_TEXT = true;
	public static boolean TEXT_SEARCH_INCLUDE_TEXT = true;
	public static int TEXT_SEARCH_INCLUDE_TEXT_WORD_INDEX_COUNT = 5;
	public static boolean ADVANCED_FORMDATA_IMPORT_NOTIFY = false;
	public static boolean DONT_HIGHLIGHT_READ_ONLY_FIELD = true;
	public static boolean FORMDATA_XML_INCLUDE_IMAGE_BUTTON_FIELD_DATA = false;
	public static boolean FORM_PUSH_PRE_AFFECT = false;
	/**
	 * Read by PDF.updateButtonFieldPush: when false, tapping a radio button that is already on
	 * leaves it on; when true, the tap turns it off.
	 */
	public static boolean FORM_RADIOFIELD_TOGGLE_ENABLE = false;
	public static boolean QUIZ_DRAGGABLE = false;
	public static boolean QUIZ_SAVE_TOGGLELAYER_STATE = true;
	public static boolean QUIZ_SHOW_ANSWER_FOR_ONLY_INCORRECT = false;
	public static boolean QUIZ_SHOW_PROCESSING_DIALOG = true;
	public static boolean SCRAP_MAINTAIN_HISTORY = false;
	public static int SCRAP_THUMBNAIL_SIZE = 128;
	public static boolean DND_POSSIBLE = true;
	public static boolean XFDF_EXPORTTIME_DONT_LOOKUP_ANNOTATIONS_WITH_FASTOPEN = false;
	public static boolean XFDF_STAMP_INCLUDE_IMAGE_DATA = true;
	/** 펜 이미지 필드 내용의 최대 바이트 수, 0 이하면 제한 없이 PNG */
	public static int PEN_MAX_CONTENTS_LENGTH_BYTE = 0;
	/** 이 값 이하의 단계만 사용자에게 알린다: 경고 40, 오류 50, 치명 60 */
	public static int USER_LOG_LEVEL = 60;

	// 보기
	public static boolean CONTINUOUS_SCROLL_DISABLE_WITH_COLUMNFITTING = true;
	/**
	 * When true, CONTINUOUS_SCROLL_PAGE_TERM(float, float) works out the gap from the page and
	 * screen heights instead of using the fixed gap.
	 */
	public static boolean CONTINUOUS_SCROLL_PAGE_TERM_AUTO = false;
	public static boolean CONTINUOUS_SCROLL_SEAMLESS = false;
	public static boolean CONTINUOUS_SCROLL_SEAMLESS_BLOCK_PAGE_OVERSCROL_WITH_CASE_VERTICAL = false;
	/**
	 * Fixed gap between pages, used while CONTINUOUS_SCROLL_PAGE_TERM_AUTO is false.
	 */
	public static float CONTINUOUS_SCROLL_PAGE_TERM = 10;
	public static float CONTINUOUS_SCROLL_SENSITIVITY = 1;
	/** 0 연속 스크롤 없음, 2 세로, 3 가로 */
	public static int CONTINUOUS_SCROLL_TYPE = 0;
	public static int ZOOM_MIN_DEFAULT_METHOD = 0;
	public static boolean PINCH_TO_ZOOM = true;
	/**
	 * Copied into LocalConfiguration as an instance value, so a view built earlier keeps the value
	 * it had when it was built.
	 */
	public static boolean DOUBLE_PAGE_VIEWING = false;
	/**
	 * Read by PDF for page pairing. When true, page 1 stands alone and the spreads are 2-3, 4-5;
	 * when false, the spreads are 1-2, 3-4.
	 */
	public static boolean DOUBLE_PAGE_COVER_EXISTS = true;
	public static int PRE_RENDER_STATE_PAGE_BACKGROUND_WHITE = 0;
	/**
	 * The three background components are copied once into LocalConfiguration's statics, when that
	 * class is first initialised.
	 */
	public static int DEFAULT_BACKGROUND_COLOR_R = 128;
	public static int DEFAULT_BACKGROUND_COLOR_G = 128;
	public static int DEFAULT_BACKGROUND_COLOR_B = 128;
	/**
	 * Scrollbar colors are 32-bit ARGB ints, with alpha in the top byte.
	 */
	public static int DEFAULT_SCROLLBAR_BACKGROUND_COLOR = 0x20000000;
	public static int DEFAULT_SCROLLBAR_THUMB_COLOR = 0x80000000;
	public static int DEFAULT_SCROLLBAR_HIDE_DELAY = 1500;
	public static float SIZE_DIP_MAIN_MENU_TEXT = 16;
	/**
	 * COLOR_32_ values are 32-bit ARGB ints.
	 */
	public static int COLOR_32_BACKGROUND_LIGHT = 0xFFF5F5F5;
	public static int COLOR_32_FOR_SELECTED_BOUNDS = 0xFF3399FF;
	public static int COLOR_32_MENU_ACTIVATED = 0xFF3366CC;
	public static int COLOR_32_MENU_DEACTIVATED = 0xFF999999;
	public static int COLOR_32_TEXT_IN_LIGHT = 0xFF000000;

	// 주석 기본값
	public static String ANNOTATION_AUTHOR = "User";
	public static String ANNOTATION_NOTE_NAME = "Note";
	public static String ANNOTATION_FILEATTACHMENT_NAME = "PushPin";
	public static float ANNOTATION_BORDERWIDTH_FIGURE = 2;
	public static float ANNOTATION_BORDERWIDTH_FREEHAND = 2;
	public static float ANNOTATION_BORDERWIDTH_POLYGON = 2;
	public static float ANNOTATION_BORDERWIDTH_TEXTBOX = 1;
	public static float ANNOTATION_FONTSIZE_TEXTBOX = 12;
	/**
	 * Annotation colors are ARGB ints. When PDF writes /C it keeps only the RGB bytes, and
	 * transparency goes to /CA from the annotation's alpha.
	 */
	public static int ANNOTATION_COLOR_HIGHLIGHT = 0x80FFFF00;
	public static int ANNOTATION_COLOR_UNDERLINE = 0xFF0000FF;
	public static int ANNOTATION_COLOR_STRIKEOUT = 0xFFFF0000;
	public static int ANNOTATION_COLOR_NOTE = 0xFFFFD700;
	public static int ANNOTATION_COLOR_FREEHAND = 0xFFFF0000;
	public static int ANNOTATION_COLOR_FILEATTACHMENT = 0xFF0000FF;
	public static int ANNOTATION_COLOR_FIGURE = 0xFFFF0000;
	public static int ANNOTATION_COLOR_FIGURE_INNER = 0x40FF0000;
	public static boolean ANNOTATION_COLOR_FIGURE_INNER_EXISTS = false;
	public static int ANNOTATION_COLOR_POLYGON = 0xFF0000FF;
	public static int ANNOTATION_COLOR_POLYGON_INNER = 0x400000FF;
	public static boolean ANNOTATION_COLOR_POLYGON_INNER_EXISTS = false;
	public static int ANNOTATION_COLOR_TEXTBOX = 0xFF000000;
	public static int ANNOTATION_COLOR_TEXTBOX_INNER = 0xFFFFFFE0;
	public static boolean ANNOTATION_COLOR_TEXTBOX_INNER_EXISTS = false;

	/**
	 * Private SharedPreferences file used by both updateLocalSetting and loadLocalSetting; it must
	 * stay the same name for saved values to come back.
	 */
	private static final String PREFERENCES_NAME = "udk_lib_configuration";

	/** 연속 스크롤의 쪽 사이 간격. AUTO 면 화면보다 작은 쪽이 화면 하나를 채우도록 남는 높이를 쓴다. */
	public static float CONTINUOUS_SCROLL_PAGE_TERM(float pageHeight, float screenHeight) {
		// Example with AUTO on: a page 600 high on an 800-high screen gets a 200 gap; a page as
		// tall as the screen, or taller, gets 0.
		return CONTINUOUS_SCROLL_PAGE_TERM_AUTO ? Math.max(0, screenHeight - pageHeight) : CONTINUOUS_SCROLL_PAGE_TERM;
	}

	public static float dip2pixel(float dip) {
		// Uses the system display density, so no Context is needed. Example: density 2 turns 16
		// dip into 32 pixels.
		return dip * Resources.getSystem().getDisplayMetrics().density;
	}

	public static File getMediaTempDir(Context context) {
		File dir = new File(context.getCacheDir(), "media");
		// mkdirs leaves an existing folder alone, so repeated calls return the same folder; the
		// File is returned whatever mkdirs reports.
		dir.mkdirs();
		return dir;
	}

	/** 값(String, int, float, boolean)을 key 로 저장한다. */
	public static void updateLocalSetting(Context context, String key, Object value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		// Only Boolean, Integer and Float keep their type. Anything else, such as a Long, a Double
		// or null, is stored as its String.valueOf text, so null becomes "null".
		if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer) editor.putInt(key, (Integer) value);
		else if (value instanceof Float) editor.putFloat(key, (Float) value);
		else editor.putString(key, String.valueOf(value));
		// apply() writes to disk in the background but updates the in-memory preferences at once,
		// so an immediate loadLocalSetting already sees the value.
		editor.apply();
	}

	/** 저장된 값을 그 키를 가진 LibConstant.GLOBAL_CONFKEY_X 에 대응하는 필드 X 로 되돌린다. */
	public static void loadLocalSetting(Context context) {
		// All saved entries are read once; only keys named by a GLOBAL_CONFKEY_ constant are used.
		Map<String, ?> saved = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getAll();
		for (Field keyField : LibConstant.class.getFields()) {
			if (!keyField.getName().startsWith("GLOBAL_CONFKEY_")) continue;
			try {
				// The constant's value is the preference key, and its name minus the 15-character
				// GLOBAL_CONFKEY_ prefix names the field. Example: GLOBAL_CONFKEY_USE_FORM
				// restores USE_FORM.
				Object value = saved.get(keyField.get(null));
				// Field.set unwraps Boolean, Integer and Float into primitive fields. A value that
				// does not fit, such as text for an int field, or a key with no matching field,
				// throws, and that key is skipped.
				if (value != null) LibConfiguration.class.getField(keyField.getName().substring(15)).set(null, value);
			} catch (Exception ignore) {
				// 설정 필드가 없는 키(서명 인증서 경로 등)
			}
		}
	}
}
