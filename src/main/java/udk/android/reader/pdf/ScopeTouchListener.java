/*
 * Touch listener that passes the scope choice to its parent class.
 */
package udk.android.reader.pdf;

final class ScopeTouchListener extends ChoiceTouchListener {
	ScopeTouchListener(TextSearchService service, ScopeChoice choice) { super(choice); }
}
