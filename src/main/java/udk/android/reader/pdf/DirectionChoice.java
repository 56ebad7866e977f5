/*
 * A SearchOptionChoice for the search direction; it adds nothing of its own and passes every
 * argument to the superclass.
 */
package udk.android.reader.pdf;

import android.content.Context;
import android.widget.EditText;

import java.util.List;

/**
 * Direction 선택
 */
final class DirectionChoice extends SearchOptionChoice {
	DirectionChoice(TextSearchService service, EditText text, String label, Context context, List<String> options) {
		super(service, text, label, context, options);
	}
}
