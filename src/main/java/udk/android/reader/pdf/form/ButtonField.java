package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * 단추 필드 (확인란은 이것 그대로). 켜지지 않은 값은 비어 있다.
 */
public class ButtonField extends FormField {
	public ButtonField(PDF pdf, int index, String title, int flag, String value) { super(pdf, index, title, flag, value); }

	@Override
	public String getTypeName() { return "Button"; }
}
