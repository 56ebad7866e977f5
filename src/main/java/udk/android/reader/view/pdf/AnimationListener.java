/*
 * Callback run when a view movement animation ends, with the kind of movement in the event.
 */
package udk.android.reader.view.pdf;

public interface AnimationListener {
	void onAnimationEnded(AnimationEvent event);
}
