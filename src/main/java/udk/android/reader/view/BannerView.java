package udk.android.reader.view;

import android.graphics.Rect;
import android.view.View;

/**
 * 배너뷰.
 */
public class BannerView {
	
	/**
	 * 배너뷰.
	 */
	public BannerView() {
		super();
		this.bannerView = null;
		this.callback = null;
	}
	
	/**
	 * 배너뷰.
	 */
	public BannerView(View bannerView, BannerGetHeightCallback callback) {
		super();
		setBannerView(bannerView);
		setCallback(callback);
	}
	
	/**
	 * 배너뷰.
	 */
	private View bannerView;
	
	/**
	 * 배너뷰를 반환한다.
	 * @return 배너 뷰
	 */
	public View getBannerView() {
		return bannerView;
	}
	
	/**
	 * 콜백.
	 */
	private BannerGetHeightCallback callback;
	
	/**
	 * 배너뷰 길이를 반환한다.
	 * @param width 넓이
	 * @return 길이
	 */
	public int getBannerViewHeight(int width) {
		// The height is requested from the callback only on the first call and cached. Later calls
		// ignore width, and the callback must be set before that first call.
		if (bannerRect == null) {
			bannerRect = new Rect();
			bannerRect.right = width;
			bannerRect.bottom = callback.getBannerViewHeight(width);
		}
		return bannerRect.height();
	}
	
	/**
	 * 콜백을 반환한다.
	 * @return 콜백
	 */
	public BannerGetHeightCallback getCallback() {
		return callback;
	}
	
	/**
	 * 배너뷰를 보여주어야 하는지 결정한다.
	 * @param pdfView 측정 중인 배너 뷰
	 * @return 사용 여부
	 */
	public boolean isUseBannerView(View pdfView) {
		if (bannerView == null) {
			return false;
		}
		if (pdfView != null) {
			// With a view given, this is true only when it is the same instance as the banner
			// view.
			return pdfView == bannerView;
		} else {
			return true;
		}
	}
	
	/**
	 * 배너뷰 크기를 저장해준다.
	 */
	private Rect bannerRect;
	
	/**
	 * 배너뷰를 설정한다.
	 * @param bannerView 배너뷰
	 */
	public void setBannerView(View bannerView) {
		this.bannerView = bannerView;
	}
	
	/**
	 * 컬백을 설정한다.
	 * @param callback 컬백
	 */
	public void setCallback(BannerGetHeightCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * 배너뷰 높이를 구하는 콜백.
	 */
	public interface BannerGetHeightCallback {
		int getBannerViewHeight(int width);
	}
}
