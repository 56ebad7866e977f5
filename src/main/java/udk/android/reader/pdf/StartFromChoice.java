/*
 * Start-from option chooser that also holds the direction field, label and options, next to its
 * own copies of the start-from ones, all in package-visible fields. show from the base class still
 * lists only the start-from options. itemListener hands this whole choice to a
 * StartFromItemListener in place of the base listener that writes the text.
 */
package udk.android.reader.pdf;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.List;

/**
 * StartFrom 선택 (선택에 따라 방향도 바뀐다: StartFromItemListener)
 */
final class StartFromChoice extends SearchOptionChoice {
	EditText startFromText;
	String startFromLabel;
	List<String> startFromOptions;
	EditText directionText;
	String directionLabel;
	List<String> directionOptions;

	StartFromChoice(TextSearchService service, EditText startFromText, String startFromLabel, Context context, List<String> startFromOptions, EditText directionText, String directionLabel, List<String> directionOptions) {
		super(service, startFromText, startFromLabel, context, startFromOptions);
		this.startFromText = startFromText;
		this.startFromLabel = startFromLabel;
		this.startFromOptions = startFromOptions;
		this.directionText = directionText;
		this.directionLabel = directionLabel;
		this.directionOptions = directionOptions;
	}

	@Override
	DialogInterface.OnClickListener itemListener() {
		return new StartFromItemListener(this);
	}
}
