/*
 * List-box form field that carries its selectable options next to the value FormField keeps. The
 * constructor and setOptions store the given list as is, and getOptions returns that same object,
 * so edits made through it change this field; the list may be null.
 */
package udk.android.reader.pdf.form;

import java.util.List;

import udk.android.reader.pdf.PDF;

/**
 * 선택 필드 (목록 상자). 콤보 상자는 ComboField.
 */
public class ChoiceField extends FormField {

    private List<FormFieldOption> options;

    public ChoiceField(PDF pdf, int index, String title, int flag, String value, List<FormFieldOption> options) {
        super(pdf, index, title, flag, value);
        this.options = options;
    }

    public List<FormFieldOption> getOptions() {
        return options;
    }

    public void setOptions(List<FormFieldOption> options) {
        this.options = options;
    }

    @Override
    public String getTypeName() {
        return "choice";
    }
}
