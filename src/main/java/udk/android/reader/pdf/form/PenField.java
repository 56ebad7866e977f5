package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * 펜으로 쓰는 필드 (값은 그림)
 */
public class PenField extends FormField {
	public PenField(PDF pdf, int index, String title, int flag, String value) { super(pdf, index, title, flag, value); }

	@Override
	public String getTypeName() { return "Pen"; }
}
