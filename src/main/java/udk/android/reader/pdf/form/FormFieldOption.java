package udk.android.reader.pdf.form;

/**
 * 선택 필드의 항목: 보이는 글과 내보내는 값
 */
public class FormFieldOption {

    private String string;
    private String value;

    public FormFieldOption(String string, String value) {
        this.string = string;
        this.value = value;
    }

    public String getString() {
        return string;
    }

    public String getValue() {
        return value;
    }
}
