package udk.android.reader.pdf.form;

import udk.android.reader.pdf.annotation.WidgetAnnotation;

/**
 * 양식 필드에 딸린 위젯 주석
 */
public interface FormFieldWidget extends WidgetAnnotation {
    FormField getField();
}
