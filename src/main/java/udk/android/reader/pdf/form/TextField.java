package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * 글 필드
 */
public class TextField extends FormField {
	public TextField(PDF pdf, int index, String title, int flag, String value) { super(pdf, index, title, flag, value); }

	/**
	 * 암호 필드 (/Ff 비트 14)
	 */
	public boolean isPassword() { return (getFlag() & (1 << 13)) != 0; }

	@Override
	public String getTypeName() { return "Text"; }
}
