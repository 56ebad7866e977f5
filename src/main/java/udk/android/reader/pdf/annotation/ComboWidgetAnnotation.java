/*
 * Widget for a drop-down form field, with type Widget, and it cannot be removed. Besides the fixed
 * field it holds a list of line targets and the point being dragged. The list is returned by
 * reference, so callers fill it directly.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.form.FormField;
import udk.android.reader.pdf.form.FormFieldWidget;
import udk.android.reader.pdf.selection.RectangleSelection;

/**
 * 펼쳐 고르는 필드의 위젯. 퀴즈의 선 잇기에서는 보기마다 이을 곳 (lineDests) 이 있고, 끄는 중인 끝점을 지닌다.
 */
public class ComboWidgetAnnotation extends Annotation implements FormFieldWidget {

	private final FormField field;
	/**
	 * Created empty and never replaced; only its contents change.
	 */
	private final List<RectangleSelection> lineDests = new ArrayList<RectangleSelection>();
	private PointF lineDragging;

	public ComboWidgetAnnotation(PDF pdf, int page, double[] pgPts, FormField field) {
		super(pdf, page, pgPts);
		this.field = field;
	}

	@Override
	public String getTypeName() { return "Widget"; }

	@Override
	public boolean isRemovable() { return false; }

	@Override
	public FormField getField() { return field; }

	public List<RectangleSelection> getLineDests() { return lineDests; }
	public void setLineDragging(PointF p) { this.lineDragging = p; }
}
