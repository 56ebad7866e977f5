/*
 * Attached-file record that also keeps the annotation it came from, set after construction through
 * setFromAnnotation.
 */
package udk.android.reader.pdf.fileattachment;

import udk.android.reader.pdf.annotation.Annotation;

/**
 * 파일 첨부 주석에 붙은 파일
 */
public class AnnotationAttachedFile extends AttachedFile {

    private Annotation fromAnnotation;

    public void setFromAnnotation(Annotation fromAnnotation) { this.fromAnnotation = fromAnnotation; }
}
