/*
 * Draggable quiz sticker that keeps its starting rectangle so that reset can put it back there.
 */
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

/**
 * 퀴즈에서 끌어 놓는 스티커 (EZPDF_DRAGNDROP.TYPE = Drag)
 */
public class StickerAnnotation extends MarkupAnnotation {

	private double[] initialPgPts;
	private final String typeName;

	public StickerAnnotation(PDF pdf, int page, double[] pgPts, String typeName) {
		super(pdf, page, pgPts);
		// Keeps the array reference passed in, so any later change to that array also moves the
		// reset point.
		this.initialPgPts = pgPts;
		this.typeName = typeName;
	}

	@Override
	public String getTypeName() { return typeName; }

	public int getQuizDragndropAnimationAutoReset() {
		String v = quizValue("EZPDF_DRAGNDROP.ANIMATION.AUTORESET");
		// A missing value means 0; a value that is not a number throws NumberFormatException.
		return v == null ? 0 : Integer.parseInt(v.trim());
	}

	/**
	 * 처음 자리로 돌아간다
	 */
	public void reset() { setPgPts(initialPgPts); }
}
