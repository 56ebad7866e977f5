package udk.android.reader.view.pdf;

import udk.android.reader.env.LibConfiguration;
import udk.android.util.DrawUtil;

/**
 * 모든 PDFView 에 쓰이는 설정. PDFView 를 만들기 전에 넣는다.
 */
public class GlobalConfigurationService {
	static final int FITTING_MODE_HORIZONTAL = 1;
	static final int FITTING_MODE_VERTICAL = 2;
	static final int FITTING_MODE_IMAGE_FULL = 3; // 3 과 4 는 페이지 전체가 보이게 맞춘다

	private static GlobalConfigurationService instance;

	int fittingMode = FITTING_MODE_IMAGE_FULL;

	public static synchronized GlobalConfigurationService getInstance() {
		if(instance == null) instance = new GlobalConfigurationService();
		return instance;
	}

	/**
	 * 페이지 맞춤: 1 가로, 2 세로, 3 이미지 전체, 4 페이지 전체
	 */
	public void setFittingMode(int mode) { this.fittingMode = mode; }

	public void setDefaultBackgroundColor24(int rgb) {
		LibConfiguration.DEFAULT_BACKGROUND_COLOR_R = DrawUtil.getRed(rgb);
		LibConfiguration.DEFAULT_BACKGROUND_COLOR_G = DrawUtil.getGreen(rgb);
		LibConfiguration.DEFAULT_BACKGROUND_COLOR_B = DrawUtil.getBlue(rgb);
	}

	public void setLinkHighlight(boolean highlight) { LibConfiguration.LINK_HIGHLIGHT = highlight; }

	public void setUseDefaultLinkAction(boolean use) { LibConfiguration.USE_DEFAULT_LINK_ACTION = use; }

	public void setContinuousScrollMode(int type) { LibConfiguration.CONTINUOUS_SCROLL_TYPE = type; }

	// 이 PDFView 에는 텍스트 복사 메뉴, 전자책 모드, 스마트 내비게이션, 멀티미디어 처리가 없어 아래 설정은 하는 일이 없다.

	public void setUseDefaultTextFunctionCopy(boolean use) {}

	public void setEbookMode(boolean ebookMode) {}

	public void setSmartNavigation(boolean smartNavigation) {}

	public void enableAdvancedMultimediaHandle(boolean enable) {}
}
