/*
 * Shared names between the Java side and the script running in the web view. The CB_ names
 * identify callbacks that the script reports back, and the FUNC_ names identify script functions
 * to invoke. The two annotated methods are the only entry points the script can call.
 */
package com.mitabex.epub;

import android.webkit.JavascriptInterface;

interface EpubBridge {
	String CB_ON_CFI_PAGES_CALCULATED = "onCfiPagesCalculated";
	String CB_ON_STYLE_CHANGED = "onStyleChanged";
	String CB_ON_THEME_CHANGED = "onThemeChanged";
	String CB_ON_TEXT_CHANGED = "onTextChanged";
	String CB_ON_LOADED = "onLoaded";
	String CB_ON_PAGE_CHANGED = "onPageChanged";
	String CB_ON_API_CALLED = "onApiCalled";
	String CB_ON_HIT_TESTED = "onHitTested";
	String CB_ON_SELECTION_CHANGED = "onSelectionChanged";
	String CB_ON_SELECTION_CLEARED = "onSelectionCleared";
	String CB_ON_SEARCHED = "onSearched";
	String CB_ON_FRAGMENT_PAGES_CALCULATED = "onFragmentPagesCalculated";
	String CB_ON_MEDIA_OVERLAY_STATE_CHANGED = "onMediaOverlayStateChanged";
	String CB_ON_TTS_CHANGED = "onTTSChanged";
	String CB_ON_ANNOTATION_CALCUALTED = "onAnnotationCalculated";
	String CB_ON_VIDEO_STATE_CHANGED = "onVideoStateChanged";
	
	/**
	 * Only this name is dotted, so it names a member of a script object rather than a global
	 * function.
	 */
	String FUNC_EXECUTE_FUNCTION = "namo.executeFunction";
	String FUNC_CALCULATE_CFI_PAGES = "calculateCfiPages";
	String FUNC_CHANGE_STYLE = "changeStyle";
	String FUNC_CHANGE_THEME = "changeTheme";
	String FUNC_CHANGE_PAGE = "changePage";
	String FUNC_HIT_TEST = "hitTest";
	String FUNC_START_SELECTION = "startSelection";
	String FUNC_CHANGE_SELECTION_BOUNDS = "changeSelectionBounds";
	String FUNC_CONFIRM_SELECTION = "confirmSelection";
	String FUNC_SEARCH = "search";
	String FUNC_CALCULATE_FRAGMENT_PAGES = "calculateFragmentPages";
	String FUNC_PLAY_MEDIA = "playMedia";
	String FUNC_PLAY_MEDIA_OVERLAY = "playMediaOverlay";
	String FUNC_PAUSE_MEDIA_OVERLAY = "pauseMediaOverlay";
	String FUNC_START_TTS = "startTTS";
	String FUNC_SET_TTS_DATA = "setTTSData";
	String FUNC_NEXT_TTS = "nextTTS";
	String FUNC_PAUSE_TTS = "pauseTTS";
	String FUNC_STOP_TTS = "stopTTS";
	String FUNC_CALCULATE_ANNOTATIONS = "calculateAnnotations";
	String FUNC_PAUSE_MEDIA = "pauseMedia";
	String FUNC_INSERT_STYLE = "insertStyle";
	String FUNC_FINISH_LOAD = "finishLoad";
	String FUNC_SET_INPUT_TEXT = "setInputText";
	
	/**
	 * Methods exposed to script through this annotation run on a background thread, so
	 * implementations must hand any view work to the UI thread.
	 */
	@JavascriptInterface
	void onCallback(String argument);
	
	@JavascriptInterface
	void onCheckScript(boolean hasScript, long extra);
}
