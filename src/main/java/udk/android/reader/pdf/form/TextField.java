package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * Text form field that can report whether it is a password field by testing its field flags.
 */
public class TextField extends FormField {

    public TextField(PDF pdf, int index, String title, int flag, String value) {
        super(pdf, index, title, flag, value);
    }

    public boolean isPassword() {
        // True when the fieldFlagPassword bit inherited from FormField is set in getFlag(); any
        // other flag bits are ignored.
        return (getFlag() & fieldFlagPassword) != 0;
    }

    @Override
    public String getTypeName() {
        return "text";
    }
}
