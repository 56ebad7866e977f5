/*
 * Click listener that passes the start-from choice to its parent class.
 */
package udk.android.reader.pdf;

final class StartFromTextClickListener extends ChoiceTextClickListener {
	StartFromTextClickListener(TextSearchService service, StartFromChoice choice) { super(choice); }
}
