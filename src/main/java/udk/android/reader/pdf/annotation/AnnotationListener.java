/*
 * Callbacks for annotation changes, taps and selection, each given an AnnotationEvent. Selection
 * is reported in two steps: a changing callback that can refuse the change, and a changed
 * callback.
 */
package udk.android.reader.pdf.annotation;

import android.view.MotionEvent;

public interface AnnotationListener {
	void onAnnotationAdded(AnnotationEvent event);
	void onAnnotationRemoved(AnnotationEvent event);
	void onAnnotationUpdated(AnnotationEvent event);
	void onAnnotationAppearenceChanged(AnnotationEvent event);
	void onAnnotationFlattened(AnnotationEvent event);
	void onAnnotationImported(AnnotationEvent event);
	void onAnnotationLookuped(AnnotationEvent event);
	void onAnnotationTapped(AnnotationEvent event, MotionEvent motionEvent);
	/**
	 * Takes no event, unlike the others, since it concerns every annotation at once.
	 */
	void onAnnotationsAllInvalidated();
	void onPredrawnAnnotationBitmapInvalidated(AnnotationEvent event);
	/**
	 * true 면 선택을 바꾸지 않는다 (거부)
	 */
	boolean onSelectedAnnotationChanging(AnnotationEvent event);
	void onSelectedAnnotationChanged(AnnotationEvent event);
}
