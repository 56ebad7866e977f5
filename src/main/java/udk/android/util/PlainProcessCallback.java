/*
 * A result callback with no success value: onSuccess, or onFailure with the Throwable.
 */
package udk.android.util;

public interface PlainProcessCallback {

	void onSuccess();

	void onFailure(Throwable failure);
}
