package com.mitabex.epub;

import android.graphics.drawable.Drawable;

import com.mitabex.epub.model.attr.PageProgressionDirection;
import com.mitabex.epub.model.attr.RenditionSpread;
import com.mitabex.util.NamoUtil;

/**
 * Epub Settings
 * <p/>
 * All viewer settings are kept in this class.
 */
public class EpubSettings {

    /* Option */


    /**
     * Defines the path of the custom style sheet. If null, no custom style sheet is applied.
     */
    public String customCssPath = null;
    /**
     * Defines the inline style sheet. If null, no inline style sheet is applied.
     */
    public String customInlineCss = null;

    /**
     * Defines default value of page-progression-direction in Spine
     */
    public PageProgressionDirection defaultPageProgressionDirection = PageProgressionDirection.LTR;

    /**
     * Defines default value of rendition:spread in reflowable contents
     */
    public RenditionSpread defaultReflowableRenditionSpread = RenditionSpread.LANDSCAPE;

    /**
     * Defines default value of rendition:spread in pre-paginated contents
     */
    public RenditionSpread defaultPrePaginatedRenditionSpread = RenditionSpread.LANDSCAPE;



    /**
     * Defines if the cover page is ignored.
     */
    public boolean isIgnoreCoverPage = false;

    /**
     * The interface for page padding.
     */
    public interface Padding {
        int getTop();
        int getBottom();
        int getInner();
        int getOuter();
    }

    /**
     * The implementation of Padding with zero padding.
     */
    public static class DefaultPadding implements Padding {

        @Override
        public int getTop() {
            return 0;
        }

        @Override
        public int getBottom() {
            return 0;
        }

        @Override
        public int getInner() {
            return 0;
        }

        @Override
        public int getOuter() {
            return 0;
        }
    }

    /**
     * Returns the amount of padding used for the viewer page.
     */
    public Padding padding = new DefaultPadding();

    /**
     * Style settings for paged contents.
     */
    public static final class Style implements Cloneable {

        public static final String DEFAULT_FONT_FAMILY = "none";
        public static final float DEFAULT_FONT_SIZE = 1.0f;
        public static final float DEFAULT_LINE_HEIGHT = 1;

        /**
         * Returns the font family of the content.
         */
        public String fontFamily;
        /**
         * Returns the font size scale of the content.
         * 1.0 means 100%.
         */
        public float fontSize;
        /**
         * Returns the line height of the content.
         */
        public float lineHeight;

        public Style() {
            fontFamily = DEFAULT_FONT_FAMILY;
            fontSize = DEFAULT_FONT_SIZE;
            lineHeight = DEFAULT_LINE_HEIGHT;
        }

        @Override
        public Object clone() {
            Style ret = new Style();
            ret.fontFamily = fontFamily;
            ret.fontSize = fontSize;
            ret.lineHeight = lineHeight;
            return ret;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof Style)) return false;
            Style style = (Style) obj;
            return NamoUtil.equals(fontFamily, style.fontFamily) && fontSize == style.fontSize && lineHeight == style.lineHeight;
        }
    }

    /**
     * Returns the initial style of the content.
     */
    public Style initialStyle = new Style();

    /**
     * The type of the viewer frame.
     */
    public enum FrameType {
        /**
         * The whole area of the viewer frame.
         */
        FULL,
        /**
         * The left side of the viewer frame, when the content is spread.
         */
        LEFT,
        /**
         * The right side of the viewer frame, when the content is spread.
         */
        RIGHT,
    }

    /**
     * The direction of the selection handle.
     */
    public enum ViewDirection {
        LTR,
        RTL,
        VERTICAL,
    }

    /**
     * The interface for theme.
     */
    public interface Theme {
        /**
         * Returns the id of the theme.
         */
        int getId();
        /**
         * The color string for the text color css rule, or "none" if the text color is not set.
         */
        String getTextColorString();
        /**
         * Returns the color of the text selection and highlight.
         */
        int getSelectionColor();
        /**
         * Returns background color of the outside of drawn frames.
         */
        int getBackgroundOutsideFrameColor();
        /**
         * Returns background color of the inside of frame.
         */
        int getBackgroundInsideFrameColor();
        /**
         * Returns background color of the inside of frame when the content is pre-paginated.
         * @see #getBackgroundInsideFrameColor()
         */
        int getPrePaginatedBackgroundInsideFrameColor();
        /**
         * A drawable to draw in a frame
         * @param type Specify the direction of frame: left, right, or full.
         * @return The drawable instance, or null if no drawable is set.
         */
        Drawable getFrameDrawable(FrameType type);
        /**
         * A drawable to draw in a divider of the frames
         * @param type Specify the type of frame to get the drawable.
         * @return The drawable instance, or null if no drawable is set.
         */
        Drawable getDividerDrawable(FrameType type);
        /**
         * Returns the note shape in drawable format, or null if no drawable is set.
         */
        Drawable getNoteDrawable();
        /**
         * A drawable for text selection handle.
         * @param direction Specify the direction of the handle.
         * @return The drawable instance, or null if no drawable is set.
         */
        Drawable getStartHandleDrawable(ViewDirection direction);
        /**
         * A drawable for text selection handle.
         * @param direction Specify the direction of the handle.
         * @return The drawable instance, or null if no drawable is set.
         * @see #getStartHandleDrawable(com.mitabex.epub.EpubSettings.ViewDirection)
         */
        Drawable getEndHandleDrawable(ViewDirection direction);
        /**
         * Returns the color of the cfi marker.
         */
        int getCfiColor();
    }

    public static class DefaultTheme implements Theme {

        @Override
        public int getId() {
            return 0;
        }

        @Override
        public String getTextColorString() {
            return "none";
        }

        @Override
        public int getSelectionColor() {
            return 0x66666666;
        }

        @Override
        public int getBackgroundOutsideFrameColor() {
            return 0xFF000000;
        }

        @Override
        public int getBackgroundInsideFrameColor() {
            return 0xFFFFFFFF;
        }

        @Override
        public int getPrePaginatedBackgroundInsideFrameColor() {
            return 0xFFFFFFFF;
        }

        @Override
        public int getCfiColor() {
            return 0x66666666;
        }

        @Override
        public Drawable getFrameDrawable(FrameType type) {
            return null;
        }

        @Override
        public Drawable getDividerDrawable(FrameType type) {
            return null;
        }

        @Override
        public Drawable getNoteDrawable() {
            return null;
        }

        @Override
        public Drawable getStartHandleDrawable(ViewDirection direction) {
            return null;
        }

        @Override
        public Drawable getEndHandleDrawable(ViewDirection direction) {
            return null;
        }
    }

    /**
     * Theme object for your app.
     */
    public Theme initialTheme = new DefaultTheme();

    /**
     * Returns the maximum number of search result items.
     */
    public int searchResultLimitCount = 1000;

    /**
     * Returns the length of the previous text of the search result item.
     */
    public int searchResultPrevTextLength = 10;

    /**
     * Returns the length of the next text of the search result item.
     */
    public int searchResultNextTextLength = 10;

    public enum LoadingMode {
        SHOW_CURRENT,
        SHOW_THUMBNAIL,
        BLANK,
    }

    public LoadingMode loadingMode = LoadingMode.SHOW_CURRENT;

    public enum ThumbnailMode {
        ON,
        ON_DEMAND,
        OFF,
    }

    /**
     * The mode of thumbnail, defaults to {@link ThumbnailMode#OFF}.
     * @see #thumbnailMaxWidth
     * @see #thumbnailMaxHeight
     */
    public ThumbnailMode thumbnailMode = ThumbnailMode.OFF;

    /**
     * The maximum width of the thumbnail.
     */
    public int thumbnailMaxWidth = 0;

    /**
     * Same description as {@link #thumbnailMaxWidth}.
     */
    public int thumbnailMaxHeight = 0;

    /**
     * Defines if the viewer generates thumbnails for encrypted contents.
     */
    public boolean useEncryptedThumbnail = false;

    /**
     * The maximum width of the encrypted thumbnail.
     */
    public int encryptedThumbnailMaxWidth = 0;

    /**
     * Same description as {@link #encryptedThumbnailMaxWidth}.
     */
    public int encryptedThumbnailMaxHeight = 0;

    /**
     * The thickness of annotation underline. The default is 2.
     */
    public int annotationUnderlineThickness = 2;

    /**
     * The thickness of annotation strike. The default is 1.
     */
    public int annotationStrikeThickness = 1;

    /**
     * Defines if the viewer use media overlay files when the content includes media overlay.
     */
    public boolean useMediaOverlay = false;

    /**
     * Defines if the authored media overlay style is used.
     */
    public boolean useMediaOverlayAuthoredStyle = true;

    /**
     * Defines the active class name if {@link #useMediaOverlay} is true.
     */
    public String customMediaOverlayActiveClass = "namoepublibrary_active_class"; // must follow css3 rule

    /**
     * Defines the playback active class name if {@link #useMediaOverlay} is true.
     */
    public String customMediaOverlayPlaybackActiveClass = null; // must follow css3 rule

    /* Performance optimization */

    /**
     * Indicates whether to use the cache.
     */
    public boolean useCache = true;

    /**
     * Zoom mode when drawing full content.
     */
    public enum ScaleMode {
        /**
         * No geometric transition, i.e. scale and translate.
         */
        OFF,
        /**
         * Transition is applied only if the content is reflowable.
         */
        ONLY_REFLOWABLE,
        /**
         * Transition is applied only if the content is pre-paginated.
         */
        ONLY_PRE_PAGINATED,
        /**
         * Transition is applied whatever the content type is.
         */
        ALL,
    }
    public ScaleMode scaleMode = ScaleMode.ALL;

    /**
     * The default value for the rate of the scale on double tap.
     */
    public float doubleTapScale = 2.0f;

    /**
     * Defines if the view is scaled to the maximum on double tap.
     * If it is true, {@link #doubleTapScale} value is ignored.
     */
    public boolean isDoubleTapScaleToMax = false;

    /**
     * The maximum scale for all viewer pages.
     */
    public float maxScale = 3.0f;

    /**
     * If true, the video is autoplayed when the view is loaded.
     */
    public boolean useVideoAutoplay = true;

    /**
     * If true, the audio is autoplayed when the view is loaded.
     */
    public boolean useAudioAutoplay = true;

    /**
     * Defines if media playback in the WebView requires a user gesture.
     */
    public boolean mediaPlaybackRequiresUserGesture = false;

    /**
     * The loading delay.
     */
    public int loadingDelay = 50;

    /**
     * The loading delay when the loading mode is
     * {@link LoadingMode#SHOW_THUMBNAIL}.
     */
    public int thumbnailLoadingDelay = 100;

    /**
     * The page loading delay.
     */
    public int pageLoadingDelay = 50;

    public boolean synchronizeProvider = true;

    /**
     * 서버에 파일 추가 시에 HTML 컨텐트 여부 결정을 MIME Type이 아닌 확장자 기준으로 한다
     */
    public boolean getHtmlContentTypeByFileExtension = false;

    /**
     * 접속 기록 남기기 위해서 사용
     */
    public boolean isConnectionChart = false;

    /**
     *  서버에 파일 추가 시에 IPTC 헤더 정보를 삽입하기 위해서 사용, default 는 비활성화
     */
    public String sbUserInfo = null;
    public String sbCompanyInfo = null;
    public String sbRegionInfo = null;

    public int viewerWidth = 0;
    public int viewerHeight = 0;
}
