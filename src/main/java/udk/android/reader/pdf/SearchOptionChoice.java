/*
 * Shows one search option's strings in a list dialog, and when an item is picked writes the label,
 * a space and that option into the bound text field. The open dialog is stored in the shared
 * service's choiceDialog field. The click handler dismisses it through that field, so show must
 * run before any item click. Subclasses can replace itemListener to change what a pick does.
 */
package udk.android.reader.pdf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.List;

/**
 * 검색 대화상자의 옵션 선택 (Scope, Direction, StartFrom 공통): 목록을 보이고 고른 것을 "label option" 으로 적는다.
 */
abstract class SearchOptionChoice {
	final TextSearchService service;
	private final EditText text;
	private final String label;
	private final Context context;
	private final List<String> options;

	SearchOptionChoice(TextSearchService service, EditText text, String label, Context context, List<String> options) {
		this.service = service;
		this.text = text;
		this.label = label;
		this.context = context;
		this.options = options;
	}

	void show() {
		service.choiceDialog = new AlertDialog.Builder(context).setItems(options.toArray(new String[options.size()]), itemListener()).show();
	}

	DialogInterface.OnClickListener itemListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With label "Scope" and option "All" the field reads "Scope All"; which is the
				// index into options, in the same order as the dialog items.
				text.setText(label + " " + options.get(which));
				service.choiceDialog.dismiss();
			}
		};
	}
}
