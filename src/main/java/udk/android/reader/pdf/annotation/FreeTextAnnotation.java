/*
 * Text box drawn by dragging like other closed figures, with a font size that defaults to 12.
 * getTextBounds estimates the screen area the contents need. exportToXFDF reworks the base element
 * so the text colour goes into a default-appearance string and the fill colour into color.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.RectF;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;

/**
 * 글상자: 글자색은 argb (/DA), 바탕색은 inner (/C)
 */
public class FreeTextAnnotation extends ClosedFigureAnnotation {

	private float fontSize = 12f;

	public FreeTextAnnotation(PDF pdf, int page, double[] pgPts) { super(pdf, page, pgPts); }

	@Override
	public String getTypeName() { return "FreeText"; }

	public float getFontSize() { return fontSize; }
	public void setFontSize(float fontSize) { this.fontSize = fontSize; }

	public boolean isHorizontalExpandable() { return false; }
	public boolean isVerticalExpandable() { return true; }
	public boolean isBoundsDecreasableForTextFit() { return false; }

	/**
	 * 글이 차지할 화면 사각형: 상자 폭 안에서 줄 수만큼의 높이 (fit 이면 글에 맞게 줄인다)
	 */
	public RectF getTextBounds(float zoom, boolean fit) {
		RectF a = area(zoom);
		String text = getContents() == null ? "" : getContents();
		float lineH = fontSize * 1.2f * zoom, charW = fontSize * 0.6f * zoom;
		// charW is floored at 1 and perLine at 1, so there is no division by zero; width 100, size
		// 12, zoom 1 give charW 7.2 and 13 characters per line.
		int perLine = Math.max(1, (int) (a.width() / Math.max(charW, 1)));
		int lines = 0;
		// Limit -1 keeps trailing empty lines, and each line takes at least one row; a
		// 30-character line at 13 per line takes (30+12)/13 = 3 rows.
		for(String l : text.split("\n", -1)) lines += Math.max(1, (l.length() + perLine - 1) / perLine);
		float h = lines * lineH;
		return new RectF(a.left, a.top, a.right, fit ? a.top + h : Math.max(a.bottom, a.top + h));
	}

	@Override
	public void exportToXFDF(AnnotationService as, Element e) {
		super.exportToXFDF(as, e);
		int c = getArgb();
		Element da = e.getOwnerDocument().createElement("defaultappearance");
		// Each colour byte becomes a 0 to 1 fraction, so a red byte of 255 is written as 1.0.
		da.setTextContent(((c >> 16) & 255) / 255f + " " + ((c >> 8) & 255) / 255f + " " + (c & 255) / 255f + " rg /Helv " + fontSize + " Tf");
		e.appendChild(da);
		e.removeAttribute("interior-color");
		if(hasInnerArgb()) e.setAttribute("color", hex(getInnerArgb()));
		else e.removeAttribute("color");
	}
}
