package udk.android.reader.pdf.form;

import java.util.List;

import udk.android.reader.pdf.PDF;

/**
 * Combo-box field that differs from ChoiceField only in its type name, so a test for instanceof
 * ChoiceField is also true for combos.
 */
public class ComboField extends ChoiceField {

    public ComboField(PDF pdf, int index, String title, int flag, String value, List<FormFieldOption> options) {
        super(pdf, index, title, flag, value, options);
    }

    @Override
    public String getTypeName() {
        return "combo";
    }
}
