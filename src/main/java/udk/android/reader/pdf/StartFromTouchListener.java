/*
 * Touch listener that passes the start-from choice to its parent class.
 */
package udk.android.reader.pdf;

final class StartFromTouchListener extends ChoiceTouchListener {
	StartFromTouchListener(TextSearchService service, StartFromChoice choice) { super(choice); }
}
