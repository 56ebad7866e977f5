package udk.android.reader.pdf.form;

import android.graphics.Bitmap;

/**
 * 페이지 위에 겹쳐 그린 (손글씨) 비트맵을 준다.
 */
public interface PageOverlayBitmapProvider {

    Bitmap getOverlayBitmap(int page);
}
