package udk.android.reader.pdf.form;

import android.graphics.Bitmap;

/**
 * 펜 필드 값이 되는, 페이지 위에 그린 그림
 */
public interface PageOverlayBitmapProvider {
	Bitmap getOverlayBitmap(int page);
}
