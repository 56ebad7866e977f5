/*
 * A callback that does its work on one target of type T.
 */
package udk.android.util;

public interface Workable<T> {

	void work(T target);
}
