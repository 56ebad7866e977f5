package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * Push-button field that differs from ButtonField only in its type name, so a test for instanceof
 * ButtonField also matches it.
 */
public class PushButtonField extends ButtonField {

    public PushButtonField(PDF pdf, int index, String title, int flag, String value) {
        super(pdf, index, title, flag, value);
    }

    @Override
    public String getTypeName() {
        return "pushbutton";
    }
}
