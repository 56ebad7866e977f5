package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * 펼쳐 고르는 필드
 */
public class ComboField extends ChoiceField {
	public ComboField(PDF pdf, int index, String title, int flag, String value) { super(pdf, index, title, flag, value); }

	@Override
	public String getTypeName() { return "Combo"; }
}
