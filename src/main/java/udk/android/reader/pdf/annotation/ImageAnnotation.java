/*
 * Image stamp drawn by dragging a rectangle, with border width and fill colour turned off. The
 * bitmap is set directly or decoded from a file path. XFDF export asks the AnnotationService for
 * an appearance string.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;

/**
 * 그림 도장 (/Stamp): 그림은 파일 경로나 Bitmap 으로 받는다
 */
public class ImageAnnotation extends ClosedFigureAnnotation {

	private Bitmap src;

	public ImageAnnotation(PDF pdf, int page, double[] pgPts) { super(pdf, page, pgPts); }

	@Override
	public String getTypeName() { return "Stamp"; }

	@Override
	public boolean isBorderWidthUsable() { return false; }

	@Override
	public boolean isInnerColorUsable() { return false; }

	public Bitmap getSrc() { return src; }
	public void setSrc(Bitmap src) { this.src = src; }
	public void setSrcPath(String path) { this.src = BitmapFactory.decodeFile(path); }

	@Override
	protected void exportDetailToXFDF(AnnotationService as, Element e) {
		String appearance = as.getImageAnnotationToXFDF(this);
		// If the service gives no appearance, no appearance element is written.
		if(appearance == null) return;
		Element a = e.getOwnerDocument().createElement("appearance");
		a.setTextContent(appearance);
		e.appendChild(a);
	}
}
