/*
 * Label click listener that passes the whole-word check box to its parent class.
 */
package udk.android.reader.pdf;

import android.widget.CheckBox;

final class WholeWordLabelClickListener extends CheckLabelClickListener {
	WholeWordLabelClickListener(TextSearchService service, CheckBox check) { super(check); }
}
