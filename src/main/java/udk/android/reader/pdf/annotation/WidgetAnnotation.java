package udk.android.reader.pdf.annotation;

/**
 * 양식 필드의 위젯 주석
 */
public interface WidgetAnnotation {
}
