/*
 * Builds one styled line from MenuCommands in which each title runs its own action when tapped.
 * The spans only receive taps when the text is shown with a movement method such as
 * LinkMovementMethod.
 */
package udk.android.util.vo.menu;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import java.util.List;

public class MenuCommandSpan {

	/** 제목들을 delimiter 로 이어, 각 제목을 누르면 그 action 이 실행되는 글(제목은 colorActivated, 구분자는 colorDeactivated). */
	public static CharSequence build(List<MenuCommand> commands, String delimiter, int colorDeactivated, final int colorActivated) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		for (int i = 0; i < commands.size(); i++) {
			// Delimiters go only between titles: A, B and C with " | " give "A | B | C", and an
			// empty list gives empty text.
			if (i > 0) {
				int start = text.length();
				text.append(delimiter);
				text.setSpan(new ForegroundColorSpan(colorDeactivated), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			final MenuCommand command = commands.get(i);
			int start = text.length();
			text.append(command.getTitle());
			text.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					command.getAction().run();
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					// Only the color is set, so the span doesn't get ClickableSpan's default
					// underline.
					ds.setColor(colorActivated);
				}
			}, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return text;
	}
}
