/*
 * Holds one view's copy of the viewing settings. Instance fields take LibConfiguration's values
 * when each object is built, so later changes there do not reach objects already built. The four
 * static fields are copied once, when this class is first initialised, and every instance shares
 * them.
 */
package udk.android.reader.env;

/**
 * 보기 하나의 설정 (USE_MULTIPLE_CONFIGURATION 일 때 MultipleConfigurationService 가 쓴다).
 * 만들 때 LibConfiguration 의 값을 가져온다. static 값은 모든 보기가 함께 쓴다.
 */
public class LocalConfiguration {

	/**
	 * These statics take LibConfiguration's values only at class initialisation; setting
	 * LibConfiguration afterwards leaves them unchanged.
	 */
	public static int PRE_RENDER_STATE_PAGE_BACKGROUND_WHITE = LibConfiguration.PRE_RENDER_STATE_PAGE_BACKGROUND_WHITE;
	public static int DEFAULT_BACKGROUND_COLOR_R = LibConfiguration.DEFAULT_BACKGROUND_COLOR_R;
	public static int DEFAULT_BACKGROUND_COLOR_G = LibConfiguration.DEFAULT_BACKGROUND_COLOR_G;
	public static int DEFAULT_BACKGROUND_COLOR_B = LibConfiguration.DEFAULT_BACKGROUND_COLOR_B;

	/**
	 * Each instance can change these fields without affecting other views or LibConfiguration.
	 */
	public boolean CONTINUOUS_SCROLL_DISABLE_WITH_COLUMNFITTING = LibConfiguration.CONTINUOUS_SCROLL_DISABLE_WITH_COLUMNFITTING;
	public boolean CONTINUOUS_SCROLL_PAGE_TERM_AUTO = LibConfiguration.CONTINUOUS_SCROLL_PAGE_TERM_AUTO;
	public boolean CONTINUOUS_SCROLL_SEAMLESS = LibConfiguration.CONTINUOUS_SCROLL_SEAMLESS;
	public boolean CONTINUOUS_SCROLL_SEAMLESS_BLOCK_PAGE_OVERSCROL_WITH_CASE_VERTICAL = LibConfiguration.CONTINUOUS_SCROLL_SEAMLESS_BLOCK_PAGE_OVERSCROL_WITH_CASE_VERTICAL;
	public float CONTINUOUS_SCROLL_PAGE_TERM = LibConfiguration.CONTINUOUS_SCROLL_PAGE_TERM;
	public float CONTINUOUS_SCROLL_SENSITIVITY = LibConfiguration.CONTINUOUS_SCROLL_SENSITIVITY;
	public int CONTINUOUS_SCROLL_TYPE = LibConfiguration.CONTINUOUS_SCROLL_TYPE;
	public int ZOOM_MIN_DEFAULT_METHOD = LibConfiguration.ZOOM_MIN_DEFAULT_METHOD;
	public boolean PINCH_TO_ZOOM = LibConfiguration.PINCH_TO_ZOOM;
	public boolean USE_BANNER_VIEW = LibConfiguration.USE_BANNER_VIEW;
	public boolean DOUBLE_PAGE_VIEWING = LibConfiguration.DOUBLE_PAGE_VIEWING;
	public boolean DOUBLE_PAGE_COVER_EXISTS = LibConfiguration.DOUBLE_PAGE_COVER_EXISTS;
	public boolean USE_DOUBLE_PAGE_VIEWING = LibConfiguration.USE_DOUBLE_PAGE_VIEWING;

	/** LibConfiguration.CONTINUOUS_SCROLL_PAGE_TERM(float, float) 과 같되 이 보기의 값으로 */
	public float CONTINUOUS_SCROLL_PAGE_TERM(float pageHeight, float screenHeight) {
		// Example with this view's AUTO on: a page 700 high on a 1000-high screen gets a 300 gap;
		// with AUTO off, this view's fixed gap is used.
		return CONTINUOUS_SCROLL_PAGE_TERM_AUTO ? Math.max(0, screenHeight - pageHeight) : CONTINUOUS_SCROLL_PAGE_TERM;
	}
}
