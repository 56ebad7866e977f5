package udk.android.reader.pdf.form;

import udk.android.util.KeyValuePair;

/**
 * 선택 필드의 항목: 보이는 글 (key) 과 내보내는 값
 */
public class FormFieldOption extends KeyValuePair<String, String> {

    public FormFieldOption(String string, String value) {
        super(string, value);
    }

    public String getString() {
        return getKey();
    }
}
