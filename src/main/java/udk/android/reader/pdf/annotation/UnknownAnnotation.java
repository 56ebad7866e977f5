/*
 * Stands in for any annotation kind that has no class of its own, keeping the type name it was
 * built with and returning it unchanged from getTypeName.
 */
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

/**
 * 이 라이브러리가 다루지 않는 종류의 주석
 */
public class UnknownAnnotation extends Annotation {

	private final String typeName;

	public UnknownAnnotation(PDF pdf, int page, double[] pgPts, String typeName) {
		super(pdf, page, pgPts);
		this.typeName = typeName;
	}

	@Override
	public String getTypeName() { return typeName; }
}
