/*
 * Builds a vertical panel with an optional menu strip of confirm and reply links, an EditText
 * holding the annotation's contents, and a list of replies that fills the rest. The input starts
 * read-only; a click on it, or empty contents at construction, makes it focusable and raises the
 * soft keyboard. Saving writes to the annotation service only when the text differs from the
 * stored contents, then returns to read-only. Each switch between editing states rebuilds the menu
 * text, and the confirm command saves and then runs the onClose callback if one is set.
 */
package udk.android.reader.view.pdf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.Reply;
import udk.android.reader.res.Message;
import udk.android.reader.view.pdf.menu.LinkMovementMethodEx;
import com.draledex.commonlib.util.AssignChecker;
import udk.android.util.SystemUtil;
import udk.android.util.vo.menu.MenuCommand;
import udk.android.util.vo.menu.MenuCommandSpan;

/**
 * <pre>
 * 주석 내용 보기 화면
 * </pre>
 */
public class AnnotationContentsView extends LinearLayout {
	PDF pdf;
	Annotation annotation;
	AnnotationReplyListView replyList;
	private TextView menuText;
	private EditText input;
	private boolean showMenu;
	private boolean lightMode;
	private Drawable defaultBackground;
	/**
	 * Read when confirm is clicked, not when the menu is built; if it is null, confirm only saves.
	 */
	private Runnable onClose;

	public AnnotationContentsView(Context context, PDF pdf, Annotation annotation, boolean lightMode, boolean showMenu) {
		super(context);

		this.pdf = pdf;
		this.annotation = annotation;
		this.showMenu = showMenu;
		this.lightMode = lightMode;

		// Replies are looked up once here and handed to the adapter; later replies reach the list
		// only through replyList.add in the reply dialog.
		final List<Reply> replies = pdf.getAnnotationService().instantLookupAnnotationReplies(annotation);

		if (lightMode)
			setBackgroundColor(LibConfiguration.COLOR_32_BACKGROUND_LIGHT);

		int b = SystemUtil.dipToPixel(context, 5);
		setPadding(b, b, b, b);
		setOrientation(VERTICAL);

		if (showMenu) {
			LinearLayout ll = new LinearLayout(context);
			{
				ll.setGravity(Gravity.CENTER);
				ll.setOrientation(HORIZONTAL);
				addView(ll, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0));

				View s = new View(context);
				ll.addView(s, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 1, 1));

				menuText = new TextView(context);
				menuText.setMovementMethod(LinkMovementMethodEx.getInstance());
				menuText.setPadding(b, 0, b, 0);
				menuText.setTextScaleX(0.8f);
				menuText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, LibConfiguration.SIZE_DIP_MAIN_MENU_TEXT);
				menuText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				ll.addView(menuText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
			}

		}

		input = new EditText(context);
		{
			input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			// Kept only in light mode, because disableEditing clears the background in that mode
			// and focusInput puts this drawable back.
			if (lightMode)
				defaultBackground = input.getBackground();

			// Must run after menuText is created above, since it calls updateMenu, which uses
			// menuText whenever showMenu is true.
			disableEditing();

			// An annotation with no contents opens straight into editing.
			if (AssignChecker.isEmpty(annotation.getContents()))
				focusInput();

			input.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					focusInput();
				}
			});

			input.setHint(Message.PLEASE_INPUT_CONTENTS);
			input.setText(annotation.getContents());
			input.setGravity(Gravity.TOP);
			if (lightMode)
				input.setTextColor(LibConfiguration.COLOR_32_TEXT_IN_LIGHT);

			// 입력창 높이 고정, 나머지 영역은 댓글 리스트가 차지
			addView(input, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0));
		}

		// CASE. 댓글 리스트뷰 추가
		replyList = new AnnotationReplyListView(context, null, new AnnotationReplyListAdapter(pdf, annotation, replies));
		// Weight 1 against the input's weight 0 gives the reply list all leftover height.
		addView(replyList, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));

		updateMenu();
	}

	/**
	 * The isFocusable check makes repeated clicks on an already editable field do nothing; the
	 * keyboard is shown 100 ms after requestFocus.
	 */
	private void focusInput() {

		if (!input.isFocusable()) {
			if (lightMode)
				input.setBackgroundDrawable(defaultBackground);
			input.setFocusable(true);
			input.setFocusableInTouchMode(true);
			input.requestFocus();
			input.postDelayed(new Runnable() {
				@Override
				public void run() {
					SystemUtil.showSoftInput(input, null);
				}
			}, 100);

			updateMenu();
		}
	}

	/**
	 * The field stays clickable, so a later click still reaches the listener set in the
	 * constructor and re-enables editing.
	 */
	final void disableEditing() {

		if (lightMode)
			input.setBackgroundDrawable(null);
		input.setFocusable(false);
		input.setFocusableInTouchMode(false);
		SystemUtil.hideSoftInput(input, null);

		updateMenu();
	}

	private void updateMenu() {

		// menuText is never created without the menu, so this return also avoids touching a null
		// view.
		if (!showMenu)
			return;

		final AnnotationContentsView self = this;

		List<MenuCommand> commands = new ArrayList<MenuCommand>();

		commands.add(new MenuCommand(Message.CONFIRM, new Runnable() {
			@Override
			public void run() {
				self.createSaveAction().run();
				if (self.onClose != null)
					self.onClose.run();
			}
		}));

		commands.add(new MenuCommand(Message.REPLY, createReplyAction()));

		// Commands are joined with the "  .  " separator and drawn with the deactivated and
		// activated link colours.
		CharSequence text = MenuCommandSpan.build(commands, "  .  ", LibConfiguration.COLOR_32_MENU_DEACTIVATED, LibConfiguration.COLOR_32_MENU_ACTIVATED);

		menuText.setText(text, TextView.BufferType.SPANNABLE);
	}

	private Runnable createSaveAction() {

		final AnnotationContentsView self = this;

		return new Runnable() {
			@Override
			public void run() {
				AnnotationService as = pdf.getAnnotationService();
				String newContents = input.getText().toString();
				// A null or empty stored value is compared as "", so for example a null annotation
				// with an empty input is not rewritten.
				String oldContents = AssignChecker.isEmpty(annotation.getContents()) ? "" : annotation.getContents();
				if (!newContents.equals(oldContents)) {
					as.updateAnnotationContents(annotation, newContents, !newContents.equals(annotation.getContents()), true); // CASE. 주석 내용 업데이트 처리
				}
				// Runs whether or not anything was saved, so confirm always ends editing.
				self.disableEditing();
			}
		};
	}

	private Runnable createReplyAction() {
		return new Runnable() {
			@Override
			public void run() {

				// A separate EditText for the dialog; it shadows the contents field inside this
				// runnable.
				final EditText input = new EditText(getContext());
				input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				input.setHint(Message.PLEASE_INPUT_CONTENTS);

				AlertDialog dialog = new AlertDialog.Builder(getContext()) //
						.setTitle(Message.INPUT_REPLY) //
						.setIcon(0)
						.setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {

								String replyText = input.getText().toString();
								// Empty text only closes the dialog; a non-empty reply is added to
								// the list only if the service returns one.
								if (AssignChecker.isEmpty(replyText)) {
									dialog.dismiss();

								} else {
									AnnotationService as = pdf.getAnnotationService();
									Reply reply = as.addAnnotationReply(annotation, replyText, true);
									if (reply != null)
										replyList.add(reply);
								}
							}
						}) //
						.setNegativeButton(Message.CANCEL, null) //
						.create();

				dialog.setView(input, SystemUtil.dipToPixel(getContext(), 5), 0, SystemUtil.dipToPixel(getContext(), 5), 0);

				dialog.show();

				// Delayed like focusInput so the dialog is shown before the keyboard is requested.
				input.postDelayed(new Runnable() {
					@Override
					public void run() {
						SystemUtil.showSoftInput(input, null);
					}
				}, 100);
			}
		};
	}

	public Runnable getOnClose() {
		return onClose;
	}

	public void reply() {
		createReplyAction().run();
	}

	public void setOnClose(Runnable onClose) {
		this.onClose = onClose;

		// The rebuild is posted to the view's message queue rather than run in place.
		post(new Runnable() {
			@Override
			public void run() {
				updateMenu();
			}
		});
	}

	/**
	 * Same save as the confirm command, but onClose is not run.
	 */
	public void updateContents() {
		createSaveAction().run();
	}
}
