/*
 * A ProcessCallback that can also report an abort, carrying a value of type A.
 */
package udk.android.util;

public interface AbortableProcessCallback<S, F, A> extends ProcessCallback<S, F> {

	void onAbort(A abort);
}
