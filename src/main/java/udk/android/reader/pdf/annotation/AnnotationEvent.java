/*
 * Payload for listener callbacks: the current annotation, the previous one, and a list.
 */
package udk.android.reader.pdf.annotation;

import java.util.List;

public class AnnotationEvent {
	public Annotation current;
	public Annotation prev;
	public List<Annotation> currents;
}
