/*
 * Opens the direction choice when its text is tapped; the service argument is not kept.
 */
package udk.android.reader.pdf;

final class DirectionTextClickListener extends ChoiceTextClickListener {
	DirectionTextClickListener(TextSearchService service, DirectionChoice choice) { super(choice); }
}
