/*
 * Decides, for each markup annotation, whether it is shown on screen.
 */
package udk.android.reader.pdf.annotation;

public interface MarkupAnnotationScreenFilter {
	boolean isDisplayed(MarkupAnnotation annotation);
}
