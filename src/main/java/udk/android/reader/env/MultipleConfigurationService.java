/*
 * Resolves reader display settings (scrolling, zoom, double-page viewing, background colour,
 * banner view) for one viewer, letting an optional LocalConfiguration override the global static
 * values held in LibConfiguration. Each getter reads the local object when getlocalConfiguration()
 * returns one, and otherwise falls back to the matching LibConfiguration value. Each setter writes
 * the local object, and also writes the global value when there is no local object or when the
 * caller asks for it. Every path goes through getlocalConfiguration(), which re-checks
 * LibConfiguration.USE_MULTIPLE_CONFIGURATION on each call, so that flag alone decides whether any
 * local state is used.
 */
package udk.android.reader.env;

import udk.android.util.DrawUtil;

public class MultipleConfigurationService
{
	/**
	 * Public, so it can be assigned directly, bypassing the flag check in setLocalConfiguration.
	 * Even then, getters and setters ignore it while USE_MULTIPLE_CONFIGURATION is false, because
	 * they reach it only through getlocalConfiguration().
	 */
	public LocalConfiguration localConfiguration;
	
	/** 생성자 */
	public MultipleConfigurationService() {
		// A local configuration is created only when the multiple-configuration flag is on.
		// Otherwise the field stays null and every getter falls back to LibConfiguration.
		if (LibConfiguration.USE_MULTIPLE_CONFIGURATION){
			localConfiguration = new LocalConfiguration();
		}
	}
	
	public MultipleConfigurationService(LocalConfiguration localConfiguration) {
		// Routed through the setter so that a supplied configuration is dropped, leaving the field
		// null, when the flag is off.
		setLocalConfiguration(localConfiguration);
	}

	/**
	 * get for CONTINUOUS_SCROLL_DISABLE_WITH_COLUMNFITTING
	 */
	public boolean get_CONTINUOUS_SCROLL_DISABLE_WITH_COLUMNFITTING() {
		// Every getter below follows this pattern: the local value when a local configuration is
		// active, the LibConfiguration value otherwise. With the flag off, the result is always
		// the global value.
		return (getlocalConfiguration()!=null) ? getlocalConfiguration().CONTINUOUS_SCROLL_DISABLE_WITH_COLUMNFITTING : LibConfiguration.CONTINUOUS_SCROLL_DISABLE_WITH_COLUMNFITTING;
	}
	/**
	 * get for CONTINUOUS_SCROLL_PAGE_TERM
	 */
	public float get_CONTINUOUS_SCROLL_PAGE_TERM() {
		return (getlocalConfiguration()!=null) ? getlocalConfiguration().CONTINUOUS_SCROLL_PAGE_TERM : LibConfiguration.CONTINUOUS_SCROLL_PAGE_TERM;
	}
	/**
	 * get for CONTINUOUS_SCROLL_PAGE_TERM
	 */
	public float get_CONTINUOUS_SCROLL_PAGE_TERM(float pageHeight, float screenHeight) {
		// The page-term computation is delegated to whichever source is active, and both heights
		// are passed through unchanged.
		return (getlocalConfiguration()!=null) ? getlocalConfiguration().CONTINUOUS_SCROLL_PAGE_TERM(pageHeight,screenHeight) : LibConfiguration.CONTINUOUS_SCROLL_PAGE_TERM(pageHeight,screenHeight);
	}
	/**
	 * get for CONTINUOUS_SCROLL_PAGE_TERM_AUTO
	 */
	public boolean get_CONTINUOUS_SCROLL_PAGE_TERM_AUTO() {
		return (getlocalConfiguration()!=null) ? getlocalConfiguration().CONTINUOUS_SCROLL_PAGE_TERM_AUTO : LibConfiguration.CONTINUOUS_SCROLL_PAGE_TERM_AUTO;
	}
	/**
	 * get for CONTINUOUS_SCROLL_TYPE
	 */
	public int get_CONTINUOUS_SCROLL_TYPE() {
		// An int setting, resolved with the same local-then-global rule as the boolean and float
		// ones.
		return (getlocalConfiguration()!=null) ? getlocalConfiguration().CONTINUOUS_SCROLL_TYPE : LibConfiguration.CONTINUOUS_SCROLL_TYPE;
	}
	
	/**
	 * get for CONTINUOUS_SCROLL_SENSITIVITY
	 */
	public float get_CONTINUOUS_SCROLL_SENSITIVITY() {
		return (getlocalConfiguration()!=null) ? getlocalConfiguration().CONTINUOUS_SCROLL_SENSITIVITY : LibConfiguration.CONTINUOUS_SCROLL_SENSITIVITY;
	}	
	
	/**
	 * get for CONTINUOUS_SCROLL_SEAMLESS
	 */
	public boolean get_CONTINUOUS_SCROLL_SEAMLESS() {
		return (getlocalConfiguration()!=null) ? getlocalConfiguration().CONTINUOUS_SCROLL_SEAMLESS : LibConfiguration.CONTINUOUS_SCROLL_SEAMLESS;
	}
	/**
	 * get for CONTINUOUS_SCROLL_SEAMLESS_BLOCK_PAGE_OVERSCROL_WITH_CASE_VERTICAL
	 */
	public boolean get_CONTINUOUS_SCROLL_SEAMLESS_BLOCK_PAGE_OVERSCROL_WITH_CASE_VERTICAL() {
		return (getlocalConfiguration()!=null) ? getlocalConfiguration().CONTINUOUS_SCROLL_SEAMLESS_BLOCK_PAGE_OVERSCROL_WITH_CASE_VERTICAL : LibConfiguration.CONTINUOUS_SCROLL_SEAMLESS_BLOCK_PAGE_OVERSCROL_WITH_CASE_VERTICAL;
	}
	/**
	 * get for PRE_RENDER_STATE_PAGE_BACKGROUND_WHITE
	 */
	public int get_PRE_RENDER_STATE_PAGE_BACKGROUND_WHITE() {
		// This reads a class-level field of LocalConfiguration, not the instance's own field, so
		// all local configurations share this value. The instance only decides between that shared
		// value and LibConfiguration.
		return (getlocalConfiguration()!=null) ? LocalConfiguration.PRE_RENDER_STATE_PAGE_BACKGROUND_WHITE : LibConfiguration.PRE_RENDER_STATE_PAGE_BACKGROUND_WHITE;
	}
	/**
	 * get for PINCH_TO_ZOOM
	 */
	public boolean get_PINCH_TO_ZOOM() {
		return (getlocalConfiguration()!=null) ? getlocalConfiguration().PINCH_TO_ZOOM : LibConfiguration.PINCH_TO_ZOOM;
	}	
	
	
	/**
	 * get for USE_BANNER_VIEW
	 */
	public boolean get_USE_BANNER_VIEW() {
		return (getlocalConfiguration()!=null) ? getlocalConfiguration().USE_BANNER_VIEW : LibConfiguration.USE_BANNER_VIEW;
	}
	
	/**
	 * get for DEFAULT_BACKGROUND_COLOR_R
	 */
	public int get_DEFAULT_BACKGROUND_COLOR_R() {
		// Like the green and blue channels, this reads LocalConfiguration's class-level field, so
		// every viewer with a local configuration sees the same colour.
		return (getlocalConfiguration()!=null) ? LocalConfiguration.DEFAULT_BACKGROUND_COLOR_R : LibConfiguration.DEFAULT_BACKGROUND_COLOR_R;
	}
	
	/**
	 * get for DEFAULT_BACKGROUND_COLOR_G
	 */
	public int get_DEFAULT_BACKGROUND_COLOR_G() {
		return (getlocalConfiguration()!=null) ? LocalConfiguration.DEFAULT_BACKGROUND_COLOR_G : LibConfiguration.DEFAULT_BACKGROUND_COLOR_G;
	}
	
	/**
	 * get for DEFAULT_BACKGROUND_COLOR_B
	 */
	public int get_DEFAULT_BACKGROUND_COLOR_B() {
		return (getlocalConfiguration()!=null) ? LocalConfiguration.DEFAULT_BACKGROUND_COLOR_B : LibConfiguration.DEFAULT_BACKGROUND_COLOR_B;
	}
	
	/**
	 * get for DOUBLE_PAGE_VIEWING
	 */
	public boolean get_DOUBLE_PAGE_VIEWING() {
		// Whether double-page viewing is on and whether it is offered at all are kept as separate
		// settings, each resolved independently.
		return (getlocalConfiguration()!=null) ? getlocalConfiguration().DOUBLE_PAGE_VIEWING : LibConfiguration.DOUBLE_PAGE_VIEWING;
	}
	
	/**
	 * get for DOUBLE_PAGE_COVER_EXISTS
	 */
	public boolean get_DOUBLE_PAGE_COVER_EXISTS() {
		return (getlocalConfiguration()!=null) ? getlocalConfiguration().DOUBLE_PAGE_COVER_EXISTS : LibConfiguration.DOUBLE_PAGE_COVER_EXISTS;
	}
	
	public boolean get_USE_DOUBLE_PAGE_VIEWING() {
		return (getlocalConfiguration()!=null) ? getlocalConfiguration().USE_DOUBLE_PAGE_VIEWING : LibConfiguration.USE_DOUBLE_PAGE_VIEWING;
	}
	
	
	public int get_ZOOM_MIN_DEFAULT_METHOD() {
		return (getlocalConfiguration()!=null)
						? getlocalConfiguration().ZOOM_MIN_DEFAULT_METHOD : LibConfiguration.ZOOM_MIN_DEFAULT_METHOD;
	}
	
	
	/**
	 * get for localConfiguration
	 */
	public LocalConfiguration getlocalConfiguration() {
		// # 개별설정 사용 환경 체크
		if (!LibConfiguration.USE_MULTIPLE_CONFIGURATION) return null;
								
		// Returns null, not the stored field, whenever the flag is off. That null is what sends
		// getters to the global values and makes setters write only globally.
		return localConfiguration;
	}

	/**
	 * set color value for DEFAULT_BACKGROUND_COLOR_RGB
	 */
	public void setDefaultBackgroundColor24(int value, boolean isDefaultForAll) {
		// Splits the packed colour with DrawUtil and applies each channel through its own setter.
		// isDefaultForAll is passed to all three, so the red, green and blue values always end up
		// in the same places.
		set_DEFAULT_BACKGROUND_COLOR_R(DrawUtil.getRed(value), isDefaultForAll);
		set_DEFAULT_BACKGROUND_COLOR_G(DrawUtil.getGreen(value), isDefaultForAll);
		set_DEFAULT_BACKGROUND_COLOR_B(DrawUtil.getBlue(value), isDefaultForAll);
	}
	
	/**
	 * set for localConfiguration
	 */
	public void setLocalConfiguration(LocalConfiguration localConfig) {
		// # 개별설정 사용 환경 체크
		if (!LibConfiguration.USE_MULTIPLE_CONFIGURATION) return;
		
		// Replaces any existing local configuration. Passing null makes this instance fall back to
		// the global values from then on.
		localConfiguration = localConfig;
	}
	
	/**
	 * set for CONTINUOUS_SCROLL_DISABLE_WITH_COLUMNFITTING
	 */
	public void set_CONTINUOUS_SCROLL_DISABLE_WITH_COLUMNFITTING(boolean value, boolean isDefaultForAll) {
		// The local value is written first; the next line then decides whether the global value
		// also changes.
		if (getlocalConfiguration()!=null)	getlocalConfiguration().CONTINUOUS_SCROLL_DISABLE_WITH_COLUMNFITTING = value;
		// The global default is written when no local configuration is active or when the caller
		// asks for it. Example: local active and isDefaultForAll false changes only this viewer;
		// true changes both; flag off changes only LibConfiguration, whatever the argument.
		if (getlocalConfiguration()==null || isDefaultForAll)	LibConfiguration.CONTINUOUS_SCROLL_DISABLE_WITH_COLUMNFITTING = value;		
	}

	/**
	 * set for CONTINUOUS_SCROLL_PAGE_TERM
	 */
	public void set_CONTINUOUS_SCROLL_PAGE_TERM(float value, boolean isDefaultForAll) {
		if (getlocalConfiguration()!=null)	getlocalConfiguration().CONTINUOUS_SCROLL_PAGE_TERM = value;
		if (getlocalConfiguration()==null || isDefaultForAll)	LibConfiguration.CONTINUOUS_SCROLL_PAGE_TERM = value;
	}
	/**
	 * set for CONTINUOUS_SCROLL_PAGE_TERM_AUTO
	 */
	public void set_CONTINUOUS_SCROLL_PAGE_TERM_AUTO(boolean value, boolean isDefaultForAll) {
		if (getlocalConfiguration()!=null)	getlocalConfiguration().CONTINUOUS_SCROLL_PAGE_TERM_AUTO = value;
		if (getlocalConfiguration()==null || isDefaultForAll)	LibConfiguration.CONTINUOUS_SCROLL_PAGE_TERM_AUTO = value;
	}

	/**
	 * set for CONTINUOUS_SCROLL_TYPE
	 */
	public void set_CONTINUOUS_SCROLL_TYPE(int value, boolean isDefaultForAll) {
		if (getlocalConfiguration()!=null)	getlocalConfiguration().CONTINUOUS_SCROLL_TYPE = value;
		if (getlocalConfiguration()==null || isDefaultForAll)	LibConfiguration.CONTINUOUS_SCROLL_TYPE = value;
	}
	
	/**
	 * set for CONTINUOUS_SCROLL_SENSITIVITY
	 */
	public void set_CONTINUOUS_SCROLL_SENSITIVITY(float value, boolean isDefaultForAll) {
		if (getlocalConfiguration()!=null)	getlocalConfiguration().CONTINUOUS_SCROLL_SENSITIVITY = value;
		if (getlocalConfiguration()==null || isDefaultForAll)	LibConfiguration.CONTINUOUS_SCROLL_SENSITIVITY = value;
	}
	
	/**
	 * set for CONTINUOUS_SCROLL_SEAMLESS
	 */
	public void set_CONTINUOUS_SCROLL_SEAMLESS(boolean value, boolean isDefaultForAll) {
		if (getlocalConfiguration()!=null)	getlocalConfiguration().CONTINUOUS_SCROLL_SEAMLESS = value;
		if (getlocalConfiguration()==null || isDefaultForAll)	LibConfiguration.CONTINUOUS_SCROLL_SEAMLESS = value;
	}
	/**
	 * set for CONTINUOUS_SCROLL_SEAMLESS_BLOCK_PAGE_OVERSCROL_WITH_CASE_VERTICAL
	 */
	public void set_CONTINUOUS_SCROLL_SEAMLESS_BLOCK_PAGE_OVERSCROL_WITH_CASE_VERTICAL(boolean value, boolean isDefaultForAll) {
		if (getlocalConfiguration()!=null)	getlocalConfiguration().CONTINUOUS_SCROLL_SEAMLESS_BLOCK_PAGE_OVERSCROL_WITH_CASE_VERTICAL = value;
		if (getlocalConfiguration()==null || isDefaultForAll)	LibConfiguration.CONTINUOUS_SCROLL_SEAMLESS_BLOCK_PAGE_OVERSCROL_WITH_CASE_VERTICAL = value;
	}
	
	/**
	 * set for PRE_RENDER_STATE_PAGE_BACKGROUND_WHITE
	 */
	public void set_PRE_RENDER_STATE_PAGE_BACKGROUND_WHITE(int value, boolean isDefaultForAll) {
		// With a local configuration active, this writes LocalConfiguration's class-level field,
		// so the new value reaches every local configuration, not just this instance's.
		if (getlocalConfiguration()!=null)	LocalConfiguration.PRE_RENDER_STATE_PAGE_BACKGROUND_WHITE = value;
		if (getlocalConfiguration()==null || isDefaultForAll)	LibConfiguration.PRE_RENDER_STATE_PAGE_BACKGROUND_WHITE = value;
	}
	
	/**
	 * set for PINCH_TO_ZOOM
	 */
	public void set_PINCH_TO_ZOOM(boolean value, boolean isDefaultForAll) {
		if (getlocalConfiguration()!=null)	getlocalConfiguration().PINCH_TO_ZOOM = value;
		if (getlocalConfiguration()==null || isDefaultForAll)	LibConfiguration.PINCH_TO_ZOOM = value;
	}
	
	
	/**
	 * set for USE_BANNER_VIEW
	 */
	public void set_USE_BANNER_VIEW(boolean value, boolean isDefaultForAll) {
		if (getlocalConfiguration()!=null)	getlocalConfiguration().USE_BANNER_VIEW = value;
		if (getlocalConfiguration()==null || isDefaultForAll)	LibConfiguration.USE_BANNER_VIEW = value;
	}

	/**
	 * set for DEFAULT_BACKGROUND_COLOR_R
	 */
	public void set_DEFAULT_BACKGROUND_COLOR_R(int value, boolean isDefaultForAll) {
		// Same class-level write as the other colour channels; setDefaultBackgroundColor24 calls
		// this with the red part of its value.
		if (getlocalConfiguration()!=null)	LocalConfiguration.DEFAULT_BACKGROUND_COLOR_R = value;
		if (getlocalConfiguration()==null || isDefaultForAll)	LibConfiguration.DEFAULT_BACKGROUND_COLOR_R = value;
	}

	/**
	 * set for DEFAULT_BACKGROUND_COLOR_G
	 */
	public void set_DEFAULT_BACKGROUND_COLOR_G(int value, boolean isDefaultForAll) {
		if (getlocalConfiguration()!=null)	LocalConfiguration.DEFAULT_BACKGROUND_COLOR_G = value;
		if (getlocalConfiguration()==null || isDefaultForAll)	LibConfiguration.DEFAULT_BACKGROUND_COLOR_G = value;
	}

	/**
	 * set for DEFAULT_BACKGROUND_COLOR_B
	 */
	public void set_DEFAULT_BACKGROUND_COLOR_B(int value, boolean isDefaultForAll) {
		if (getlocalConfiguration()!=null)	LocalConfiguration.DEFAULT_BACKGROUND_COLOR_B = value;
		if (getlocalConfiguration()==null || isDefaultForAll)	LibConfiguration.DEFAULT_BACKGROUND_COLOR_B = value;
	}
	
	/**
	 * set for DOUBLE_PAGE_VIEWING
	 */
	public void set_DOUBLE_PAGE_VIEWING(boolean value, boolean isDefaultForAll) {
		if (getlocalConfiguration()!=null)	getlocalConfiguration().DOUBLE_PAGE_VIEWING = value;
		if (getlocalConfiguration()==null || isDefaultForAll)	LibConfiguration.DOUBLE_PAGE_VIEWING = value;
	}

	/**
	 * set for DOUBLE_PAGE_COVER_EXISTS
	 */
	public void set_DOUBLE_PAGE_COVER_EXISTS(boolean value, boolean isDefaultForAll) {
		if (getlocalConfiguration()!=null)	getlocalConfiguration().DOUBLE_PAGE_COVER_EXISTS = value;
		if (getlocalConfiguration()==null || isDefaultForAll)	LibConfiguration.DOUBLE_PAGE_COVER_EXISTS = value;
	}
	
	
	public void set_USE_DOUBLE_PAGE_VIEWING(boolean value, boolean isDefaultForAll) {
		// Follows the same two-step rule as every other setter: local write if active, then a
		// global write if there is no local configuration or isDefaultForAll is set.
		if (getlocalConfiguration()!=null)	getlocalConfiguration().USE_DOUBLE_PAGE_VIEWING = value;
		if (getlocalConfiguration()==null || isDefaultForAll)	LibConfiguration.USE_DOUBLE_PAGE_VIEWING = value;
	}
	
	
	public void set_ZOOM_MIN_DEFAULT_METHOD(int value, boolean isDefaultForAll) {
		// With isDefaultForAll false and a local configuration active,
		// LibConfiguration.ZOOM_MIN_DEFAULT_METHOD keeps its old value, so viewers that read the
		// global value are unaffected.
		if (getlocalConfiguration()!=null)	getlocalConfiguration().ZOOM_MIN_DEFAULT_METHOD = value;
		if (getlocalConfiguration()==null || isDefaultForAll)	LibConfiguration.ZOOM_MIN_DEFAULT_METHOD = value;
	}
	
	
}
