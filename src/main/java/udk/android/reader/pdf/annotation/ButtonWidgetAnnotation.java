/*
 * Widget tied to a form button field, with type Widget, and it cannot be removed. The field and
 * export value are fixed at construction, while the on/off state can be changed.
 */
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.form.FormField;
import udk.android.reader.pdf.form.FormFieldWidget;

/**
 * 단추 필드의 위젯: state 1 켜짐 0 꺼짐, exportValue 는 켜진 상태의 이름
 */
public class ButtonWidgetAnnotation extends Annotation implements FormFieldWidget {

	private final FormField field;
	private final String exportValue;
	/**
	 * Starts at 0, so a new widget is off until setState is called.
	 */
	private int state;

	public ButtonWidgetAnnotation(PDF pdf, int page, double[] pgPts, FormField field, String exportValue) {
		super(pdf, page, pgPts);
		this.field = field;
		this.exportValue = exportValue;
	}

	@Override
	public String getTypeName() { return "Widget"; }

	@Override
	public boolean isRemovable() { return false; }

	@Override
	public FormField getField() { return field; }

	public String getExportValue() { return exportValue; }
	public int getState() { return state; }
	public void setState(int state) { this.state = state; }
}
