/*
 * Builds a vertical toolbar with two rows, each in its own HorizontalScrollView. The command row
 * is filled once in the constructor, unless submenuOnly is set. The submenu row is rebuilt on
 * every activateSubMenu call. Tapping a button runs its action first and then, if the command
 * carries a submenu, puts that submenu's buttons in the second row. The field current records the
 * submenu being shown, and isSubMenuActivated and getCurrentSubMenuTag read it.
 */
package udk.android.reader.view.pdf.menu;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

import udk.android.reader.view.pdf.PDFView;
import udk.android.util.vo.menu.ToolMenuCommand;
import udk.android.util.vo.menu.ToolSubMenuSpec;

/**
 * PDFView 위의 도구막대: 윗줄은 명령 단추, 아랫줄은 켜진 하위 메뉴의 단추 (줄마다 옆으로 밀어 모두 닿는다).
 * 명령을 누르면 그 일을 하고, 하위 메뉴가 있으면 그것을 켠다. submenuOnly 면 하위 메뉴 줄만 보인다.
 */
class AdvancedToolbar extends LinearLayout {

	private final LinearLayout commandRow, submenuRow;
	/**
	 * Null means no submenu is active. It is set even when the spec's command list is null, so
	 * isSubMenuActivated can be true while the row is empty.
	 */
	private ToolSubMenuSpec current;

	AdvancedToolbar(PDFView pdfView, Context context, List<ToolMenuCommand> commands, ToolSubMenuSpec submenu, boolean submenuOnly) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(0xE0303030);
		commandRow = new LinearLayout(context);
		submenuRow = new LinearLayout(context);
		addView(scroll(commandRow));
		addView(scroll(submenuRow));
		if(submenuOnly == false) {
			for(ToolMenuCommand c : commands) commandRow.addView(button(c));
		}
		// The initial submenu may be null; the submenu row then stays empty.
		activateSubMenu(submenu);
	}

	private HorizontalScrollView scroll(LinearLayout row) {
		HorizontalScrollView s = new HorizontalScrollView(getContext());
		s.addView(row);
		return s;
	}

	private Button button(final ToolMenuCommand command) {
		Button b = new Button(getContext());
		b.setText(command.getTitle());
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action runs before the submenu is swapped, so an action that reads the
				// current submenu still sees the old one.
				if(command.getAction() != null) command.getAction().run();
				if(command.getSubmenus() != null) activateSubMenu(command.getSubmenus());
			}
		});
		return b;
	}

	private void activateSubMenu(ToolSubMenuSpec submenu) {
		current = submenu;
		// Old buttons are cleared first so that switching submenus replaces the row instead of
		// adding to it.
		submenuRow.removeAllViews();
		if(submenu == null || submenu.getCommands() == null) return;
		for(ToolMenuCommand c : submenu.getCommands()) submenuRow.addView(button(c));
	}

	boolean isSubMenuActivated() { return current != null; }

	void deactivateSubMenu() { activateSubMenu(null); }

	String getCurrentSubMenuTag() { return current == null ? null : current.getTag(); }
}
