/*
 * Maps one PageAnnotations to another, for example to drop entries from it.
 */
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PageAnnotations;

public interface AnnotationLookupFilter {
	PageAnnotations filter(PageAnnotations pageAnnotations);
}
