/*
 * Builds and swaps the toolbar that sits on top of a PDFView, choosing which tool commands it
 * shows from LibConfiguration flags and the view's state. The preset methods (annotation, quiz,
 * demo) and the per-tool uiAnnotationCreate methods each assemble a command list or a submenu and
 * pass it to one of the uiFor overloads. Each uiFor removes the current toolbar through uiDisable,
 * attaches a fresh AdvancedToolbar and then aligns its top margin with the view's inner padding.
 * The toolbar field is the only shared state: it is null whenever no toolbar is attached, and the
 * query and show methods check it before acting.
 */
package udk.android.reader.view.pdf.menu;

import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.annotation.InkAnnotation;
import udk.android.reader.view.pdf.PDFView;
import udk.android.reader.view.pdf.draw.SPenSupport;
import com.draledex.commonlib.util.AssignChecker;
import udk.android.util.vo.menu.ToolMenuCommand;
import udk.android.util.vo.menu.ToolSubMenuSpec;

/**
 * Manages the toolbar shown on top of a PDFView.
 */
public class ToolbarService
{
	/**
	 * Host view; toolbars are added to and removed from its children.
	 */
	private PDFView pdfView;
	/**
	 * The toolbar now attached, or null after uiDisable removed it or before the first uiFor call.
	 */
	private AdvancedToolbar toolbar;
	
	public ToolbarService(PDFView pdfView)
	{
		this.pdfView = pdfView;
	}
	
	/**
	 * Stores the toolbar and adds it as a child of pdfView, horizontally centred at its natural
	 * size.
	 */
	private void attachToolbar(AdvancedToolbar toolbar)
	{
		this.toolbar = toolbar;
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		
		 //if context menu layer exists, add toolbar under context menu for clicking
		int pdfViewChildCount = pdfView.getChildCount();
		// Only the first ContextMenuLayer counts. Adding the toolbar at that layer's index shifts
		// the layer up by one, so the layer draws after the toolbar and gets touches before it.
		for(int i = 0; i < pdfViewChildCount; i++)
		{
			View child = pdfView.getChildAt(i);
			
			if(child instanceof ContextMenuLayer)
			{
				pdfView.addView(this.toolbar, i, params);
				return;
			}
		}
		
		// With no ContextMenuLayer present, the toolbar goes on top of every existing child.
		pdfView.addView(this.toolbar, params);
	}
	/**
	 * check if toolbar exists
	 */
	public boolean isEnabled()
	{
		// True only while a toolbar is both stored and still a child of pdfView, so a toolbar
		// removed by other code counts as disabled.
		return toolbar != null && pdfView.indexOfChild(toolbar) >= 0;
	}
	/**
	 * is some sub menu activated
	 */
	public boolean isSubMenuActivated()
	{
		return (toolbar != null)?toolbar.isSubMenuActivated():false;
	}
	/**
	 * deactivate matched submenu
	 */
	public void deactivateSubMenu()
	{
		// The field is used without a null check, so callers must first confirm a toolbar is
		// attached, for example through isSubMenuActivated.
		toolbar.deactivateSubMenu();
	}
	/**
	 * remove toolbar and set null to toolbar field
	 */
	public void uiDisable()
	{
		// The field is cleared only when the toolbar is actually a child. A stored toolbar that is
		// no longer attached stays in the field and is replaced by the next attachToolbar.
		if(toolbar != null && pdfView.indexOfChild(toolbar) >= 0)
		{
			pdfView.removeView(toolbar);
			toolbar = null;
		}
	}
	
	/**
	 * replace the toolbar with one built from the given commands, keeping the currently open submenu if still present
	 * @param commands commands to show
	 */
	public void uiFor(List<ToolMenuCommand> commands)
	{
		// The tag must be read before uiDisable, because uiDisable sets the toolbar field to null.
		String currentSubMenuTag = null;
		if(toolbar != null)
		{
		  currentSubMenuTag = toolbar.getCurrentSubMenuTag();
		}
		
		uiDisable();
		
		ToolSubMenuSpec currentSubMenu = null;
		if(AssignChecker.isAssigned(currentSubMenuTag))
		{
			// The first command whose submenu has the saved tag supplies the submenu to reopen.
			// Commands without submenus are skipped, and with no match the new toolbar opens with
			// no submenu.
			for(ToolMenuCommand command : commands)
			{
				if(command.getSubmenus() != null && command.getSubmenus().getTag().equals(currentSubMenuTag))
				{
					currentSubMenu = command.getSubmenus();
					break;
				}
			}
		}
		
		// Uses false for the last constructor argument, while the explicit-submenu overload uses
		// true.
		attachToolbar(new AdvancedToolbar(pdfView, pdfView.getContext(), commands, currentSubMenu, false));
		//adjust top margin
		uiTopMargin(pdfView.getInnerPaddingTop(), false);
	}
	
	/**
	 * replace the toolbar with one built from the given commands and submenu
	 * @param commands commands to show
	 * @param submenu submenu to show
	 */
	public void uiFor(List<ToolMenuCommand> commands, ToolSubMenuSpec submenu)
	{
		// Unlike the single-argument overload, no submenu state carries over from the old toolbar.
		uiDisable();
		
		attachToolbar(new AdvancedToolbar(pdfView, pdfView.getContext(), commands, submenu, true));
		//adjust top margin
		uiTopMargin(pdfView.getInnerPaddingTop(), false);
	}
	
	/**
	 * ui for amazon demo
	 */
	public void uiForAmazonDemo()
	{
		// Builds the three-command demo toolbar in a fixed order: simple image drawing if enabled,
		// then save-as, then share.
		List<ToolMenuCommand> commands = new ArrayList<ToolMenuCommand>();
		
		if(LibConfiguration.USE_ANNOTATION_CREATE_IMAGE_DRAW)
		{
			commands.add(ToolMenuCommandFactory.forAnnotationCreateImageDrawSimple(pdfView));
		}
		
		commands.add(ToolMenuCommandFactory.forFileSaveAs(pdfView));
		
		commands.add(ToolMenuCommandFactory.forFileShare(pdfView));
		
		uiFor(commands);
	}
	/**detail ui for annotating
	 */
	public void uiForAnnotation()
	{
		// Each command is added only when its USE_ feature flag and matching TOOLBAR_STATE_ flag
		// are both on. The list order below is the order the buttons appear.
		List<ToolMenuCommand> commands = new ArrayList<ToolMenuCommand>();
		
		// Read once and reused by every note-creating command, so all creation tools are left out
		// when the view forbids adding notes. Edit, list, scrap and sign commands do not depend on
		// it.
		boolean okToAddNotes = pdfView.okToAddNotes();
		
		if(LibConfiguration.TOOLBAR_STATE_ENABLE_EDIT)
		{
			commands.add(ToolMenuCommandFactory.forAnnotationToolbarEdit(pdfView, true));
		}
		
		if(LibConfiguration.USE_ANNOTATION 
				&& LibConfiguration.USE_ANNOTATION_LIST_ON_TOOLBAR
				&& LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_LIST
				&& pdfView.getOnAnnotationList() != null)
		{
			commands.add(ToolMenuCommandFactory.forAnnotationList(pdfView));
		}
		
		// Both scrap commands also need API level 14 or higher.
		if(LibConfiguration.USE_SCRAP && Build.VERSION.SDK_INT >= 14)
		{
			if(LibConfiguration.TOOLBAR_STATE_ENABLE_SCRAP_RIGHTANGLED)
			{
				commands.add(ToolMenuCommandFactory.forScrapRightangle(pdfView));
			}
			
			if(LibConfiguration.TOOLBAR_STATE_ENABLE_SCRAP_FREE)
			{
				commands.add(ToolMenuCommandFactory.forScrapFree(pdfView));
			}
		}
		
		if(LibConfiguration.USE_SIGNATURE_TOOLKIT && LibConfiguration.TOOLBAR_STATE_ENABLE_SIGN)
		{
			commands.add(ToolMenuCommandFactory.forSign(pdfView));
		}

		// Audio recording additionally needs a bottom toolbar and API level 10 or higher.
		if(okToAddNotes && pdfView.hasBottomToolbar() && LibConfiguration.USE_ANNOTATION_CREATE_AUDIO_RECORD && Build.VERSION.SDK_INT >= 10
				&& LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_AUDIO_RECORD)
		{
			commands.add(ToolMenuCommandFactory.forAnnotationCreateAudioRecord(pdfView));
		}
		
		if(okToAddNotes && LibConfiguration.USE_ANNOTATION_CREATE_FILEATTACHMENT
				&& LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_FILEATTACHMENT)
		{
			commands.add(ToolMenuCommandFactory.forAnnotationCreateFileAttachment(pdfView));
		}
		
		if(okToAddNotes && LibConfiguration.USE_ANNOTATION_CREATE_NOTE
				&& LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_NOTE)
		{
			commands.add(TMCFAnnotationCreateNote.create(pdfView, false));
		}
		
		if(okToAddNotes && LibConfiguration.USE_ANNOTATION_CREATE_FREEHAND
				&& LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_FREEHAND)
		{
			commands.add(TMCFAnnotationCreateFreehand.create(pdfView, false));
		}
		
		if(okToAddNotes && LibConfiguration.USE_ANNOTATION_CREATE_IMAGE_DRAW)
		{
			 if(LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE_DRAW)
			 {
				 commands.add(ToolMenuCommandFactory.forAnnotationCreateImageDraw(pdfView));
			 }
			 
			 if(LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE_SPEN_DRAW)
			 {
				 // The S Pen drawing command is added only when SPenSupport reports the pen is
				 // available.
				 if(SPenSupport.avail())
				 {
					 commands.add(ToolMenuCommandFactory.forAnnotationCreateImageSpenDraw(pdfView));
				 }
			 }
		}
		
		if(okToAddNotes && LibConfiguration.USE_ANNOTATION_TYPEWRITER
				&& LibConfiguration.USE_ANNOTATION_CREATE_TYPEWRITER
				&& LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_TYPEWRITER)
		{
			commands.add(ToolMenuCommandFactory.forAnnotationCreateTypeWriter(pdfView));
		}
		
		if(okToAddNotes && LibConfiguration.USE_ANNOTATION_CREATE_TEXTBOX
				&& LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_TEXTBOX)
		{
			commands.add(TMCFAnnotationCreateTextBox.create(pdfView, false));
		}
		
		if(okToAddNotes && LibConfiguration.USE_ANNOTATION_CREATE_IMAGE
				&& LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_IMAGE)
		{
			commands.add(ToolMenuCommandFactory.forAnnotationCreateImage(pdfView));
		}
		
		// Highlight, strike-out and underline each have a single-use command and a continuous
		// command, enabled separately under one shared USE_ flag.
		if(okToAddNotes && LibConfiguration.USE_ANNOTATION_CREATE_HIGHLIGHT)
		{
			if(LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_HIGHLIGHT)
			{
				commands.add(TMCFAnnotationCreateHighlight.create(pdfView, false));
			}
			if(LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_HIGHLIGHT_CONTINUOUS)
			{
				commands.add(ToolMenuCommandFactory.forAnnotationCreateHighlightContinuously(pdfView));
			}
		}
		
		if(okToAddNotes && LibConfiguration.USE_ANNOTATION_CREATE_STRIKEOUT)
		{
			if(LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_STRIKEOUT)
			{
				commands.add(TMCFAnnotationCreateStrikeOut.create(pdfView, false));
			}
			if(LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_STRIKEOUT_CONTINUOUS)
			{
				commands.add(ToolMenuCommandFactory.forAnnotationCreateStrikeOutContinuously(pdfView));
			}
		}
		
		if(okToAddNotes && LibConfiguration.USE_ANNOTATION_CREATE_UNDERLINE)
		{
			if(LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_UNDERLINE)
			{
				commands.add(TMCFAnnotationCreateUnderline.create(pdfView, false));
			}
			if(LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_UNDERLINE_CONTINUOUS)
			{
				commands.add(ToolMenuCommandFactory.forAnnotationCreateUnderlineContinuously(pdfView));
			}
		}
		
		if(okToAddNotes && LibConfiguration.USE_ANNOTATION_CREATE_RECTANGLE
				&& LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_RECTANGLE)
		{
			commands.add(TMCFAnnotationCreateRectangle.create(pdfView, false));
		}
		
		if(okToAddNotes && LibConfiguration.USE_ANNOTATION_CREATE_OVAL
				&& LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_OVAL)
		{
			commands.add(TMCFAnnotationCreateOval.create(pdfView, false));
		}
		
		// Line and arrow share the USE_ANNOTATION_CREATE_LINE flag.
		if(okToAddNotes && LibConfiguration.USE_ANNOTATION_CREATE_LINE)
		{
			if(LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_LINE)
			{
				commands.add(TMCFAnnotationCreateLine.create(pdfView, false));
			}
			if(LibConfiguration.TOOLBAR_STATE_ENABLE_ANNOTATION_ARROW)
			{
				commands.add(TMCFAnnotationCreateArrow.create(pdfView, false));
			}
		}
		
		uiFor(commands);
	}
	/**
	 * detail ui for quiz
	 */
	public void uiForQuiz(Runnable onIncorrectGrade)
	{
		List<ToolMenuCommand> commands = new ArrayList<ToolMenuCommand>();
		
		// Grade and degrade commands appear only for an edupdf document that has a quiz.
		if(pdfView.getPDF().isEdupdf() && pdfView.getQuizService().hasQuiz())
		{
			// A null callback selects the view-based grade command. Otherwise the callback
			// overload, which takes only the context and the callback, is used.
			commands.add((onIncorrectGrade == null)?ToolMenuCommandFactory.forQuizGrade(pdfView):
				ToolMenuCommandFactory.forQuizGrade(pdfView.getContext(), onIncorrectGrade));
			commands.add(ToolMenuCommandFactory.forQuizDegrade(pdfView));
		}
		
		// Unlike uiForAnnotation, these tools ignore okToAddNotes and the TOOLBAR_STATE_ flags.
		if(LibConfiguration.USE_ANNOTATION_CREATE_IMAGE_DRAW)
		{
			commands.add(ToolMenuCommandFactory.forAnnotationCreateImageDraw(pdfView));
		}
		if(LibConfiguration.USE_ANNOTATION_CREATE_TEXTBOX)
		{
			commands.add(TMCFAnnotationCreateTextBox.create(pdfView, false));
		}
		if(LibConfiguration.USE_ANNOTATION_CREATE_HIGHLIGHT)
		{
			commands.add(TMCFAnnotationCreateHighlight.create(pdfView, false));
		}
		if(LibConfiguration.USE_ANNOTATION_CREATE_STRIKEOUT)
		{
			commands.add(TMCFAnnotationCreateStrikeOut.create(pdfView, false));
		}
		if(LibConfiguration.USE_ANNOTATION_CREATE_UNDERLINE)
		{
			commands.add(TMCFAnnotationCreateUnderline.create(pdfView, false));
		}
		
		uiFor(commands);
	}
	
	/**
	 * change top margin of toolbar
	 * @param topMargin
	 * @param animate if true, animate change of top margin 
	 */
	public void uiTopMargin(int topMargin, boolean animate)
	{
		// Does nothing when no toolbar is stored.
		if(toolbar == null)
		{
			return;
		}
		
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)toolbar.getLayoutParams();
		// delta is the old margin minus the new one. Example: moving from 0 to 48 gives -48.
		int delta = params.topMargin - topMargin;
		params.topMargin = topMargin;
		//adjust toolbar size
		toolbar.requestLayout();
		
		// Animation runs only in PDF view mode.
		if(animate && pdfView.getViewMode() == PDFView.ViewMode.PDF)
		{
			// The translation goes from delta to 0 on Y, relative to the new layout position. With
			// delta -48 and a new margin of 48, the toolbar starts drawn at 0, its old spot, and
			// slides down to 48 over 300 ms.
			TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, delta, Animation.ABSOLUTE, 0.0f);
			animation.setDuration(300);
			
			toolbar.startAnimation(animation);
		}
	}
	/**
	 * show or hide toolbar without animation
	 */
	public void show(final boolean visible)
	{
		// Does nothing unless a toolbar is attached.
		if(!isEnabled())
			return;
		
		// The toolbar is captured in a local so the posted runnable changes this instance even if
		// the field is replaced or cleared before it runs.
		final AdvancedToolbar target = toolbar;
		// The change is queued on the toolbar's message queue rather than applied at once. Hiding
		// uses GONE, so the toolbar takes no layout space.
		target.post(new Runnable()
		{
			@Override
			public void run()
			{
				target.setVisibility(visible?View.VISIBLE:View.GONE);
			}
		});
	}

	/**
	 * Each uiAnnotationCreate method returns silently when no document is opened. Otherwise it
	 * builds its tool's command with true and shows only that command's submenu.
	 */
	public void uiAnnotationCreateArrow(PDFView view)
	{
		if(!view.isOpened())
		{
			return;
		}

		uiForCommandSubmenus(TMCFAnnotationCreateArrow.create(view, true));
	}
	/**
	 * Builds a toolbar with an empty command list, so the given command's submenu is the only
	 * content.
	 */
	private void uiForCommandSubmenus(ToolMenuCommand command)
	{
		final ToolSubMenuSpec subMenu = command.getSubmenus();
		uiFor(new ArrayList<ToolMenuCommand>(), subMenu);
	}
	
	public void uiAnnotationCreateFreehand(final PDFView view)
	{
		if(!view.isOpened())
		{
			return;
		}
	
		// While a freehand annotation is already being drawn, that session must end before the
		// freehand toolbar is rebuilt.
		if(view.isNowCreatingAnnotationFreehand())
		{
			final InkAnnotation annotation = view.getAnnotationService().getNowCreatingFreehand();
			if(annotation != null && annotation.canUndo())
			{
				// When there are strokes to undo, ending is confirmed with the user. The toolbar
				// is rebuilt only inside the callback, and the early return stops an immediate
				// rebuild.
				view.addAnnotationFreehandEndConfirm(annotation, new Runnable()
				{
					@Override
					public void run()
					{
						uiForCommandSubmenus(TMCFAnnotationCreateFreehand.create(view, true));
					}
				});
				return;
			}
			else
			{
				// A freehand session with nothing to undo is cancelled, and control falls through
				// to build the toolbar right away.
				view.addAnnotationFreehandEndCancel();
			}
		}
		
		uiForCommandSubmenus(TMCFAnnotationCreateFreehand.create(view, true));
	}
	
	public void uiAnnotationCreateHighlight(PDFView view)
	{
		if(!view.isOpened())
		{
			return;
		}

		uiForCommandSubmenus(TMCFAnnotationCreateHighlight.create(view, true));
	}
	
	public void uiAnnotationCreateLine(PDFView view)
	{
		if(!view.isOpened())
		{
			return;
		}

		uiForCommandSubmenus(TMCFAnnotationCreateLine.create(view, true));
	}
	
	public void uiAnnotationCreateNote(PDFView view)
	{
		if(!view.isOpened())
		{
			return;
		}

		uiForCommandSubmenus(TMCFAnnotationCreateNote.create(view, true));
	}
	
	public void uiAnnotationCreateOval(PDFView view)
	{
		if(!view.isOpened())
		{
			return;
		}

		uiForCommandSubmenus(TMCFAnnotationCreateOval.create(view, true));
	}
	
	public void uiAnnotationCreateRectangle(PDFView view)
	{
		if(!view.isOpened())
		{
			return;
		}

		uiForCommandSubmenus(TMCFAnnotationCreateRectangle.create(view, true));
	}
	
	public void uiAnnotationCreateStrikeOut(PDFView view)
	{
		if(!view.isOpened())
		{
			return;
		}

		uiForCommandSubmenus(TMCFAnnotationCreateStrikeOut.create(view, true));
	}
	
	public void uiAnnotationCreateTextBox(PDFView view)
	{
		if(!view.isOpened())
		{
			return;
		}

		uiForCommandSubmenus(TMCFAnnotationCreateTextBox.create(view, true));
	}
	
	public void uiAnnotationCreateUnderline(PDFView view)
	{
		if(!view.isOpened())
		{
			return;
		}

		uiForCommandSubmenus(TMCFAnnotationCreateUnderline.create(view, true));
	}
	

}
