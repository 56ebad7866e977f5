/*
 * A generic result callback: onSuccess with an S value, or onFailure with an F.
 */
package udk.android.util;

public interface ProcessCallback<S, F> {

	void onSuccess(S result);

	void onFailure(F failure);
}
