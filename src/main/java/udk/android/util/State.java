/*
 * A single public mutable boolean field, false until it is set.
 */
package udk.android.util;

public class State {

	public boolean booleanState;
}
