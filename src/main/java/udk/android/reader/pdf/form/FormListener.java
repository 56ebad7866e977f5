/*
 * Receives form reset and submit actions and field value updates, each with a FormEvent.
 */
package udk.android.reader.pdf.form;

public interface FormListener {

    void onActionFormReset(FormEvent e);

    void onActionFormSubmit(FormEvent e);

    void onFieldValueUpdated(FormEvent e);
}
