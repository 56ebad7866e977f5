package udk.android.reader.pdf.form;

public interface FormListener {
	void onActionFormReset(FormEvent event);
	void onActionFormSubmit(FormEvent event);
	void onFieldValueUpdated(FormEvent event);
}
