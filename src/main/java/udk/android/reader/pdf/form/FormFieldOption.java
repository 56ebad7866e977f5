package udk.android.reader.pdf.form;

/**
 * 고르는 필드의 보기 하나: 보이는 글과 내보내는 값
 */
public class FormFieldOption {

	private final String string, value;

	public FormFieldOption(String string, String value) {
		this.string = string;
		this.value = value;
	}

	public String getString() { return string; }
	public String getValue() { return value; }
}
