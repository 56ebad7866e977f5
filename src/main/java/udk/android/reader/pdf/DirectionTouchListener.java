/*
 * Opens the direction choice when its icon is released; the service argument is not kept.
 */
package udk.android.reader.pdf;

final class DirectionTouchListener extends ChoiceTouchListener {
	DirectionTouchListener(TextSearchService service, DirectionChoice choice) { super(choice); }
}
