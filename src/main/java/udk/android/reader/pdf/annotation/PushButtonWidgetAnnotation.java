/*
 * Push-button widget: passes a null export value to its parent and adds a settable image file path
 * for the button face.
 */
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.form.FormField;

/**
 * 누름 단추의 위젯: 단추 그림으로 쓸 파일
 */
public class PushButtonWidgetAnnotation extends ButtonWidgetAnnotation {

	private String imageIconPath;

	public PushButtonWidgetAnnotation(PDF pdf, int page, double[] pgPts, FormField field) { super(pdf, page, pgPts, field, null); }

	public String getImageIconPath() { return imageIconPath; }
	public void setImageIconPath(String path) { this.imageIconPath = path; }
}
