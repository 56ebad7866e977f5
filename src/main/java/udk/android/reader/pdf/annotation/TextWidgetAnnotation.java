/*
 * Widget for a text form field, laid out like a free-text box but with type Widget, and it cannot
 * be removed. It adds a text colour that defaults to opaque black. It also has an optional
 * formatter that decides whether negative values are drawn in red.
 */
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.form.FormField;
import udk.android.reader.pdf.form.FormFieldWidget;

/**
 * 글 필드의 위젯. 글자색은 textArgb, 서식이 있으면 formatter.
 */
public class TextWidgetAnnotation extends FreeTextAnnotation implements FormFieldWidget {

	private final FormField field;
	private TextFormatter formatter;
	private int textArgb = 0xFF000000;

	public TextWidgetAnnotation(PDF pdf, int page, double[] pgPts, FormField field) {
		super(pdf, page, pgPts);
		this.field = field;
	}

	@Override
	public String getTypeName() { return "Widget"; }

	@Override
	public boolean isRemovable() { return false; }

	@Override
	public FormField getField() { return field; }

	public boolean hasContentsFormatter() { return formatter != null; }
	public TextFormatter getFormatter() { return formatter; }
	public void setFormatter(TextFormatter formatter) { this.formatter = formatter; }

	/**
	 * 서식이 음수를 빨간 글로 쓰고 지금 값이 음수인가
	 */
	public boolean isRedTextInFormatteContents() {
		// A value counts as negative when, after trimming, it starts with a minus sign; " -12"
		// counts but "(12)" does not.
		return formatter != null && formatter.useRedText() && field.getValue() != null && field.getValue().trim().startsWith("-");
	}

	public int getTextArgb() { return textArgb; }
	public void setTextArgb(int textArgb) { this.textArgb = textArgb; }
}
