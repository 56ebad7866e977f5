package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

/**
 * 미디어 화면 (/Screen): 재생할 파일은 PDF 가 문서에 넣는다
 */
public class ScreenAnnotation extends MediaAnnotation {

	public ScreenAnnotation(PDF pdf, int page, double[] pgPts, String mediaPath, String mime) { super(pdf, page, pgPts); }

	@Override
	public String getTypeName() { return "Screen"; }
}
