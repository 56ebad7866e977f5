/*
 * Click listener that passes the scope choice to its parent class.
 */
package udk.android.reader.pdf;

final class ScopeTextClickListener extends ChoiceTextClickListener {
	ScopeTextClickListener(TextSearchService service, ScopeChoice choice) { super(choice); }
}
