package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * 문서 양식의 뿌리: 맨 위 필드들이 그 자식이다
 */
public class AcroForm extends FormField {
	public AcroForm(PDF pdf) { super(pdf, -1, null, 0, null); }

	@Override
	public String getTypeName() { return "AcroForm"; }
}
