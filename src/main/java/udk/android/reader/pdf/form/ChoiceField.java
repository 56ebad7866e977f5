package udk.android.reader.pdf.form;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.PDF;

/**
 * 고르는 필드 (목록): 보기들
 */
public class ChoiceField extends FormField {

	private final List<FormFieldOption> options = new ArrayList<FormFieldOption>();

	public ChoiceField(PDF pdf, int index, String title, int flag, String value) { super(pdf, index, title, flag, value); }

	public List<FormFieldOption> getOptions() { return options; }

	@Override
	public String getTypeName() { return "Choice"; }
}
