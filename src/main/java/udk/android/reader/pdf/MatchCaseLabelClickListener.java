/*
 * Toggles the match-case checkbox when its label is tapped; the service argument is not kept.
 */
package udk.android.reader.pdf;

import android.widget.CheckBox;

final class MatchCaseLabelClickListener extends CheckLabelClickListener {
	MatchCaseLabelClickListener(TextSearchService service, CheckBox check) { super(check); }
}
