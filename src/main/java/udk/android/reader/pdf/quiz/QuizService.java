/*
 * Builds a model of quiz groups and items from PDF form fields whose titles carry the quiz prefix,
 * and caches it per document-state uid in lookupQuiz, which every grading, solving and lookup
 * method calls first. Grading compares field values with the export value of each item's question
 * button and stores a result on the item. It then attaches QuizDrawingInfo to the affected widget
 * annotations and reports them in one appearance-changed event through the annotation service.
 * Items that share a question-group key form a chain, which isCorrect, isTryed, solve and the
 * grading helpers follow recursively. The class also opens and closes toggle layers by setting
 * annotation alpha, and it holds one dragged line-quiz widget between dragStart and dragEnd. Its
 * ui* methods do the work on a worker thread and then post a callback to the main looper.
 */
package udk.android.reader.pdf.quiz;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationEvent;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.ButtonWidgetAnnotation;
import udk.android.reader.pdf.annotation.CheckWidgetAnnotation;
import udk.android.reader.pdf.annotation.ComboWidgetAnnotation;
import udk.android.reader.pdf.annotation.QuizDrawingInfo;
import udk.android.reader.pdf.annotation.RadioWidgetAnnotation;
import udk.android.reader.pdf.form.ButtonField;
import udk.android.reader.pdf.form.ComboField;
import udk.android.reader.pdf.form.FormField;
import udk.android.reader.pdf.form.FormFieldOption;
import udk.android.reader.pdf.form.FormFieldWidget;
import udk.android.reader.pdf.form.FormService;
import udk.android.reader.pdf.form.RadioField;
import udk.android.reader.pdf.form.TextField;
import udk.android.reader.pdf.quiz.QuizItem.QuizResult;
import udk.android.reader.pdf.quiz.QuizItem.QuizType;
import udk.android.reader.pdf.selection.RectangleSelection;
import udk.android.reader.res.Message;
import udk.android.tts.TTSService;
import com.draledex.commonlib.util.AssignChecker;
import udk.android.util.LogUtil;
import com.draledex.commonlib.util.RegexUtil;
import udk.android.util.ThreadUtil;

/**
 * Holds mutable state for one PDF: the cached quiz model, the cached draggable list and the
 * current drag.
 */
public class QuizService {
	
	public static final String QUIZ_URI_PREFIX = "ezpdftest:";

	/**
	 * isQuiz treats any field whose title starts with this prefix as quiz data; the rest of the
	 * title is the item name plus one of the suffixes below.
	 */
	public static final String QUIZ_FIELDTITLE_PREFIX = "EZPDFTEST_";
	/**
	 * These title endings classify a quiz field. A question is a button whose export value holds
	 * the correct answer. An answer may also be written ".A.<anything>" when an item has several
	 * answer fields. The other two mark the group area and the group score, and a score counts
	 * only on a text field.
	 */
	public static final String QUIZ_FIELDTITLE_QUESTION_SUFFIX = ".Q";
	public static final String QUIZ_FIELDTITLE_ANSWER_SUFFIX = ".A";
	public static final String QUIZ_FIELDTITLE_AREA_SUFFIX = ".AREA";
	public static final String QUIZ_FIELDTITLE_SCORE_SUFFIX = ".SCORE";
	
	/**
	 * v2 item titles also begin with QUIZ_FIELDTITLE_PREFIX, so they pass isQuiz too. For them,
	 * the text after this prefix, minus its suffix, is both the item name and the group name.
	 */
	public static final String QUIZ_V2_FIELDTITLE_ITEM_PREFIX = "EZPDFTEST_QA_";
	
	/**
	 * Separates several correct answers inside one export value. Every split call escapes it with
	 * a backslash because ^ is a regex anchor. Example: "red^blue" splits into "red" and "blue".
	 */
	public static final String QUIZ_MULTIANSWER_DELIMITER = "^";
	
	/**
	 * lookupQuiz reads these keys from a question field's data: the item type name and the name of
	 * the question chain the item joins.
	 */
	public static final String QUIZ_KEY_TYPE = "EZPDFTEST_TYPE";
	public static final String QUIZ_KEY_GROUP = "EZPDFTEST_GROUP";

	/**
	 * The per-item score and deduction come from the question field; the other keys come from the
	 * group's score field. A zero perfect score makes collectGroupAnnotations sum item scores
	 * instead.
	 */
	public static final String QUIZ_KEY_SCORE_FOR_ITEM = "EZPDFTEST_SCORE";
	public static final String QUIZ_KEY_DEDUCTION_FOR_ITEM = "EZPDFTEST_DEDUCTION";
	public static final String QUIZ_KEY_SCORE_FOR_PERFECT = "EZPDFTEST_PERFECT_SCORE";
	public static final String QUIZ_KEY_SCORE_OPTION_HAS_INDEPENDENT_SCORE = "EZPDFTEST_QUESTION_HAS_SCORE";
	public static final String QUIZ_KEY_SCORE_FORMAT = "EZPDFTEST_SCORE_FORMAT";
	
	/**
	 * Answer-matching options, read per question. lookupQuiz defaults ignore-order to false and
	 * ignore-case to true.
	 */
	public static final String QUIZ_KEY_ANSWER_OPTION_IGNORE_ORDER = "EZPDFTEST_ANSWER_IGNORE_ORDER";
	public static final String QUIZ_KEY_ANSWER_OPTION_IGNORE_CASE = "EZPDFTEST_ANSWER_IGNORE_CASE";
	
	/**
	 * Whether grading draws the correct answer on the answer widgets; lookupQuiz defaults it to
	 * true.
	 */
	public static final String QUIZ_KEY_ANSWER_GRADETIME_SHOW_CORRECT = "EZPDFTEST_SHOW_CORRECT_ANSWER";
	
	
	/**
	 * Keys and values that annotations carry to mark toggle layers (knowledge tap, clicker, word
	 * block, TTS) and their initial state.
	 */
	public static final String QUIZ_TOGGLELAYER_CHECK_KEY = "EZPDF_TOGGLELAYER.ACTION";
	public static final String QUIZ_TOGGLELAYER_TTS_CHECK_KEY = "EZPDF_TOGGLELAYER.TTS";
	public static final String QUIZ_TOGGLELAYER_TTS_CHECK_VALUE = "Yes";
	public static final String QUIZ_TOGGLELAYER_KNOWLEDGETAP_CHECK_VALUE = "Toggle";
	public static final String QUIZ_TOGGLELAYER_CLICKER_CHECK_VALUE = "Clicker";
	public static final String QUIZ_TOGGLELAYER_WORDBLOCK_CHECK_VALUE = "Puzzle";
	
	public static final String QUIZ_TOGGLELAYER_INITIALHIDDEN_CHECK_KEY = "EZPDF_TOGGLELAYER.INITIALHIDDEN";
	public static final String QUIZ_TOGGLELAYER_DISABLED_CHECK_KEY = "EZPDF_TOGGLELAYER.Disabled";
	
	/**
	 * Members of a toggle layer that share a group name react together in onQuizToggleLayerTapped.
	 * How they react depends on the group type, the independent flag and the reset-group number.
	 */
	public static final String QUIZ_TOGGLELAYER_GROUP_CHECK_KEY = "EZPDF_TOGGLELAYER.GROUP";
	public static final String QUIZ_TOGGLELAYER_GROUPTYPE_CHECK_KEY = "EZPDF_TOGGLELAYER.GROUPTYPE";
	/**
	 * Compared with the annotation's group type. In-unison members follow each other's state. In a
	 * mutually exclusive group, opening one member closes the others.
	 */
	public static final String QUIZ_TOGGLELAYER_GROUPTYPE_INUNISON_CHECK_VALUE = "InUnison";
	public static final String QUIZ_TOGLLELAYER_GROUPTYPE_MUTUALLYEXCLUSIVE_CHECK_VALUE = "MutuallyExclusive";
	
	public static final String QUIZ_TOGGLELAYER_GROUPINDEPENDENT_CHECK_KEY = "EZPDF_TOGGLELAYER.INDEPENDENT";
	public static final String QUIZ_TOGGLELAYER_RESET_GROUP = "EZPDF_TOGGLELAYER.RESETGROUP";

	public static final String QUIZ_TOGGLELAYER_ANIMATION = "EZPDF_TOGGLELAYER.ANIMATION";
	public static final String QUIZ_TOGGLELAYER_COMPLETE_ANIMATION = "EZPDF_DRAGNDROP.COMPLETE_ANIMATION";
	
	
	
	/**
	 * Name and key of the page piece info that isViewerOptionCheckOnClick reads on page 0.
	 */
	public static final String QUIZ_VIEWEROPTION_INFONAME = "ezPDFPlayer";
	public static final String QUIZ_VIEWEROPTION_CHECKONCLICK_CHECK_KEY = "QA.CheckOnClick";

	
	
	
	
	/**
	 * Property keys, values and defaults that describe drag-and-drop objects: their type (path,
	 * drag or drop), the links between them, their transform, fit, alignment and path drawing.
	 */
	public static final String QUIZ_DRAGNDROP_TYPE_CHECK_KEY = "EZPDF_DRAGNDROP.TYPE";
	public static final String QUIZ_DRAGNDROP_TYPE_PATH_CHECK_VALUE = "Path";
	public static final String QUIZ_DRAGNDROP_TYPE_DRAG_CHECK_VALUE = "Drag";
	public static final String QUIZ_DRAGNDROP_TYPE_DROP_CHECK_VALUE = "Drop";
	
	public static final String QUIZ_KEY_DRAGNDROP_DRAGOBJ_DRAGNDROP_PATH_ID = "EZPDF_DRAGNDROP.PATH";
	public static final String QUIZ_KEY_DRAGNDROP_DRAGOBJ_DRAGNDROP_TARGET_ID = "EZPDF_DRAGNDROP.TARGET";
	public static final String QUIZ_KEY_DRAGNDROP_DRAGOBJ_DRAGNDROP_SOURCE_ID = "EZPDF_DRAGNDROP.SOURCE";
	
	public static final String QUIZ_KEY_DRAGNDROP_ID = "EZPDF_DRAGNDROP.ID";

	public static final String QUIZ_DRAGNDROP_SCALE_KEY = "EZPDF_DRAGNDROP.SCALE";
	public static final String QUIZ_DRAGNDROP_ROTATE_KEY = "EZPDF_DRAGNDROP.ROTATE";
	public static final String QUIZ_DRAGNDROP_CAPACITY_KEY = "EZPDF_DRAGNDROP.CAPACITY";
	public static final String QUIZ_DRAGNDROP_DROPBOX_CAPACITY_KEY = "EZPDF_DRAGNDROP.CAPACITY";
	public static final String QUIZ_DRAGNDROP_DIRECTION_KEY = "EZPDF_DRAGNDROP.DIR";
	public static final String QUIZ_DRAGNDROP_ALPHA_KEY = "EZPDF_DRAGNDROP.ALPHA";
	public static final String QUIZ_DRAGNDROP_FLIP_X_CHECKKEY = "EZPDF_DRAGNDROP.FLIPX";
	public static final String QUIZ_DRAGNDROP_FLIP_Y_CHECKKEY = "EZPDF_DRAGNDROP.FLIPY";
	
	public static final String QUIZ_DRAGNDROP_FIT_TYPE_CHECKKEY = "EZPDF_DRAGNDROP.FIT";
	public static final String QUIZ_DRAGNDROP_FIT_TYPE_VALUE_NONE = "None";
	public static final String QUIZ_DRAGNDROP_FIT_TYPE_VALUE_FIT = "Fit";
	public static final String QUIZ_DRAGNDROP_FIT_TYPE_VALUE_FIT_H = "FitH";
	public static final String QUIZ_DRAGNDROP_FIT_TYPE_VALUE_FIT_V = "FitV";
	public static final String QUIZ_DRAGNDROP_FIT_DEFAULTVALUE = QUIZ_DRAGNDROP_FIT_TYPE_VALUE_NONE;
	
	public static final String QUIZ_DRAGNDROP_COMPLETE_ANIMATION_OBJECT_REF_CHECKKEY = "EZPDF_DRAGNDROP.COMPLETE_ANIMATION";

	
	public static final String QUIZ_DRAGNDROP_PATH_DRAW_CHECKKEY = "EZPDF_DRAGNDROP.PATH_DRAW";
	public static final String QUIZ_DRAGNDROP_PATH_COLOR_CHECKKEY = "EZPDF_DRAGNDROP.PATH_COLOR";
	public static final String QUIZ_DRAGNDROP_PATH_ALPHA_CHECKKEY = "EZPDF_DRAGNDROP.PATH_ALPHA";
	public static final String QUIZ_DRAGNDROP_PATH_WIDTH_CHECKKEY = "EZPDF_DRAGNDROP.PATH_WIDTH";
	
	public static final String QUIZ_DRAGNDROP_FAIL_ANIMATION_KEY = "EZPDF_DRAGNDROP.FAIL_ANIMATION";
	
	public static final String QUIZ_DRAGNDROP_ROTATABLE_CHECKKEY = "EZPDF_DRAGNDROP.ROTATABLE";
	public static final String QUIZ_DRAGNDROP_HOTSPOT_CHECKKEY = "EZPDF_DRAGNDROP.HOTSPOT";
	
	
	public static final String QUIZ_DRAGNDROP_ALIGN_CHECKKEY = "EZPDF_DRAGNDROP.ALIGN";

	public static final String QUIZ_DRAGNDROP_ALIGN_VALUE_NONE = "None";
	public static final String QUIZ_DRAGNDROP_ALIGN_VALUE_RANDOM = "Random";
	public static final String QUIZ_DRAGNDROP_ALIGN_VALUE_CENTER = "Center";
	public static final String QUIZ_DRAGNDROP_ALIGN_VALUE_LEFT = "Left";
	public static final String QUIZ_DRAGNDROP_ALIGN_VALUE_RIGHT = "Right";
	public static final String QUIZ_DRAGNDROP_ALIGN_VALUE_TOP = "Top";
	public static final String QUIZ_DRAGNDROP_ALIGN_VALUE_BOTTOM = "Bottom";

	public static final String QUIZ_DRAGNDROP_ALIGN_DEFAULTVALUE = QUIZ_DRAGNDROP_ALIGN_VALUE_CENTER;



	
	/**
	 * Keys for drag-and-drop animations: the type, the frame resource, start and end offsets,
	 * scale, rotation and alpha, timing and playback rules.
	 */
	public static final String QUIZ_DRAGNDROP_PLAY_ANIMATION_OBJECT_REF_CHECKKEY = "EZPDF_DRAGNDROP.PLAY_ANIMATION";

	public static final String QUIZ_DRAGNDROP_ANIMATION_KEY = "EZPDF_DRAGNDROP.ANIMATION";
	
	public static final String QUIZ_DRAGNDROP_ANIMATION_TYPE_CHECKKEY = "EZPDF_DRAGNDROP.ANIMATION.TYPE";
	
	public static final String QUIZ_DRAGNDROP_ANIMATION_FRAME_RESOURCE_KEY = "EZPDF_DRAGNDROP";
	
	public static final String QUIZ_DRAGNDROP_ANIMATION_START_X_KEY = "EZPDF_DRAGNDROP.ANIMATION.DX0";
	public static final String QUIZ_DRAGNDROP_ANIMATION_START_Y_KEY = "EZPDF_DRAGNDROP.ANIMATION.DY0";
	public static final String QUIZ_DRAGNDROP_ANIMATION_START_SCALE_KEY = "EZPDF_DRAGNDROP.ANIMATION.S0";
	public static final String QUIZ_DRAGNDROP_ANIMATION_START_ROTATE_KEY = "EZPDF_DRAGNDROP.ANIMATION.R0";
	public static final String QUIZ_DRAGNDROP_ANIMATION_START_ALPHA_KEY = "EZPDF_DRAGNDROP.ANIMATION.A0";
	
	public static final String QUIZ_DRAGNDROP_ANIMATION_END_X_KEY = "EZPDF_DRAGNDROP.ANIMATION.DX1";
	public static final String QUIZ_DRAGNDROP_ANIMATION_END_Y_KEY = "EZPDF_DRAGNDROP.ANIMATION.DY1";
	public static final String QUIZ_DRAGNDROP_ANIMATION_END_SCALE_KEY = "EZPDF_DRAGNDROP.ANIMATION.S1";
	public static final String QUIZ_DRAGNDROP_ANIMATION_END_ROTATE_KEY = "EZPDF_DRAGNDROP.ANIMATION.R1";
	public static final String QUIZ_DRAGNDROP_ANIMATION_END_ALPHA_KEY = "EZPDF_DRAGNDROP.ANIMATION.A1";
	
	
	public static final String QUIZ_KEY_DRAGNDROP_ANIMATION_DELAY = "EZPDF_DRAGNDROP.ANIMATION.DELAY";
	public static final String QUIZ_KEY_DRAGNDROP_ANIMATION_FRAMES = "EZPDF_DRAGNDROP.ANIMATION.FRAMES";

	/**
	 * Fallback frame count and delay for frame animations.
	 */
	public static final int QUIZ_DEFALUTVALUE_DRAGNDROP_ANIMATION_FRAMES = 6;
	public static final int QUIZ_DEFALUTVALUE_DRAGNDROP_ANIMATION_DELAY = 100;



	
	public static final String QUIZ_DRAGNDROP_ANIMATION_USEPATH_CHECKKEY = "EZPDF_DRAGNDROP.ANIMATION.USEPATH";
	
	public static final String QUIZ_DRAGNDROP_ANIMATION_REPEAT_CHECKKEY = "EZPDF_DRAGNDROP.ANIMATION.REPEAT";
	public static final String QUIZ_DRAGNDROP_ANIMATION_INITIAL_HIDDEN_CHECKKEY = "EZPDF_DRAGNDROP.ANIMATION.INITIAL_HIDDEN";
	public static final String QUIZ_DRAGNDROP_ANIMATION_FINAL_HIDDEN_CHECKKEY = "EZPDF_DRAGNDROP.ANIMATION.FINAL_HIDDEN";
	public static final String QUIZ_DRAGNDROP_ANIMATION_AUTOPLAY_CHECKKEY = "EZPDF_DRAGNDROP.ANIMATION.AUTOPLAY";
	public static final String QUIZ_DRAGNDROP_ANIMATION_AUTORESET_CHECKKEY = "EZPDF_DRAGNDROP.ANIMATION.AUTORESET";
	public static final String QUIZ_DRAGNDROP_ANIMATION_ONEWAY_CHECKKEY = "EZPDF_DRAGNDROP.ANIMATION.ONEWAY";
	

	/**
	 * Animation type codes stored under QUIZ_DRAGNDROP_ANIMATION_TYPE_CHECKKEY; the default is
	 * none.
	 */
	public static final int QUIZ_DRAGNDROP_ANIMATION_TYPE_VALUE_NONE = 0;
	public static final int QUIZ_DRAGNDROP_ANIMATION_TYPE_VALUE_SIMPLE = 1;
	public static final int QUIZ_DRAGNDROP_ANIMATION_TYPE_VALUE_FRAME = 2;
	public static final int QUIZ_DRAGNDROP_ANIMATION_TYPE_DEFAULTVALUE = QUIZ_DRAGNDROP_ANIMATION_TYPE_VALUE_NONE;

	/**
	 * Defaults used when a drag-and-drop object lacks the matching key.
	 */
	public static final boolean QUIZ_DRAGNDROP_FLIP_X_DEFAULTVALUE = false;
	public static final boolean QUIZ_DRAGNDROP_FLIP_Y_DEFAULTVALUE = false;
	public static final boolean QUIZ_DRAGNDROP_ROTATABLE_DEFAULTVALUE = false;
	public static final int QUIZ_DRAGNDROP_ROTATE_DEFAULTVALUE = 0;
	public static final int QUIZ_DRAGNDROP_HOTSPOT_DEFAULTVALUE = -1;
	public static final int QUIZ_DRAGNDROP_DIRECTION_DEFAULTVALUE = 0;
	public static final int QUIZ_DRAGNDROP_SCALE_DEFAULTVALUE = 100;
	public static final int QUIZ_DRAGNDROP_ALPHA_DEFAULTVALUE = 100;

	public static final int QUIZ_DRAGNDROP_PATH_COLOR_DEFAULTVALUE = 0;
	public static final int QUIZ_DRAGNDROP_PATH_ALPHA_DEFAULTVALUE = 80;
	public static final int QUIZ_DRAGNDROP_PATH_WIDTH_DEFAULTVALUE = 5;
	public static final boolean QUIZ_DRAGNDROP_PATH_DRAW_DEFAULTVALUE = false;

	public static final boolean QUIZ_DRAGNDROP_ANIMATION_ONEWAY_DEFAULTVALUE = false;
	
	/**
	 * Codes for when an animation starts and resets on its own, tied to page open or visible and
	 * to page close or invisible.
	 */
	public static final int QUIZ_DRAGNDROP_ANIMATION_AUTOPLAY_VALUE_NONE = 0;
	public static final int QUIZ_DRAGNDROP_ANIMATION_AUTOPLAY_VALUE_PAGEOPEN = 1;
	public static final int QUIZ_DRAGNDROP_ANIMATION_AUTOPLAY_VALUE_PAGEVISIBLE = 2;
	public static final int QUIZ_DRAGNDROP_ANIMATION_AUTOPLAY_DEFAULTVALUE = QUIZ_DRAGNDROP_ANIMATION_AUTOPLAY_VALUE_NONE;
	
	public static final int QUIZ_DRAGNDROP_ANIMATION_AUTORESET_VALUE_NONE = 0;
	public static final int QUIZ_DRAGNDROP_ANIMATION_AUTORESET_VALUE_PAGECLOSE = 1;
	public static final int QUIZ_DRAGNDROP_ANIMATION_AUTORESET_VALUE_PAGEINVISIBLE = 2;
	public static final int QUIZ_DRAGNDROP_ANIMATION_AUTORESET_DEFAULTVALUE = QUIZ_DRAGNDROP_ANIMATION_AUTORESET_VALUE_NONE;
	
	public static final int QUIZ_DRAGNDROP_ANIMATION_REPEAT_VALUE_INFINITY = 0;
	public static final int QUIZ_DRAGNDROP_ANIMATION_REPEAT_DEFAULTVALUE = QUIZ_DRAGNDROP_ANIMATION_REPEAT_VALUE_INFINITY;
	public static final boolean QUIZ_DRAGNDROP_ANIMATION_INITIAL_HIDDEN_DEFAULTVALUE = false;
	public static final boolean QUIZ_DRAGNDROP_ANIMATION_FINAL_HIDDEN_DEFAULTVALUE = false;
	
	
	public static final int QUIZ_DRAGNDROP_ANIMATION_SCALE_DEFAULTVALUE = 100;
	public static final int QUIZ_DRAGNDROP_ANIMATION_ROTATE_DEFAULTVALUE = 0;
	public static final int QUIZ_DRAGNDROP_ANIMATION_ALPHA_DEFAULTVALUE = 100;

	public static final boolean QUIZ_DRAGNDROP_ANIMATION_USEPATH_DEFAULTVALUE = false;
	
	
	
	public static final int QUIZ_DRAGNDROP_CAPACITY_DEFAULTVALUE_INFINITY = 0;
	public static final int QUIZ_DRAGNDROP_DROPBOX_CAPACITY_DEFAULTVALUE_INFINITY = 0;

	/**
	 * Toggle-layer state codes that isIgnoreQuizToggleLayerState tests.
	 */
	public static final int QUIZ_TOGGLELAYER_STATE_NONE = 0;
	public static final int QUIZ_TOGGLELAYER_STATE_STOP = 1;
	public static final int QUIZ_TOGGLELAYER_STATE_PLAY = 2;
	public static final int QUIZ_TOGGLELAYER_STATE_RESET = 3;

	/**
	 * lookupQuiz matches these type names against QUIZ_KEY_TYPE. Check, MultiText, Line and
	 * SpotDifference are compared directly. For any other value, the class of the answer field
	 * decides the type.
	 */
	public static final String QUIZ_TYPE_VALUE_CHECK = "Check";
	public static final String QUIZ_TYPE_VALUE_MULTITEXT = "MultiText";
	public static final String QUIZ_TYPE_VALUE_RADIO = "Radio";
	public static final String QUIZ_TYPE_VALUE_COMBO = "Combo";
	public static final String QUIZ_TYPE_VALUE_LINE = "Line";
	public static final String QUIZ_TYPE_VALUE_TEXT = "Text";
	public static final String QUIZ_TYPE_VALUE_SPOTDIFFERENCE = "SpotDifference";
	
	/**
	 * The document the quizzes are read from; its form service is kept in formService at
	 * construction.
	 */
	private PDF pdf;
	FormService formService;
	
	/**
	 * The uid of the document state that quizGroups was built for. lookupQuiz reuses the cache
	 * only while the pdf reports the same uid.
	 */
	private String uid;
	private List<QuizGroup> quizGroups;

	/**
	 * The annotation held between dragStart and dragEnd; null when no drag is active.
	 */
	private Annotation dragging;
	/**
	 * Draggable annotations for the page named in dragablesKey. getDragables reuses them while the
	 * key matches.
	 */
	private List<Annotation> dragables;
	private String dragablesKey;
	/**
	 * One speech engine per service: each init shuts the previous engine down.
	 */
	private final TTSService ttsService = new TTSService();
	
	/**
	 * Keeps the pdf and its form service; no quiz lookup happens until a method needs it.
	 */
	public QuizService(PDF pdf) {
		this.pdf = pdf;
		this.formService = pdf.getFormService();
	}
	
	
	/**
	 * Grades every item of the group, marking questions and answers. Then, when the group has a
	 * score definition, it writes the score text into each widget of the score field. It returns
	 * every annotation whose drawing changed, so the caller can fire one event.
	 */
	private List<Annotation> collectGroupAnnotations (QuizGroup quizGroup) {
		
		List<Annotation> changeds = new ArrayList<Annotation>();
		
		for (int i = 0, associateQuestionSize = quizGroup.getItemCount(); i < associateQuestionSize; i++) {
			
			QuizItem quizItem = quizGroup.getItem(i);
			
			List<Annotation> annotations = gradeItemAnnotations(quizItem, true);
			
			if (AssignChecker.isAssigned(annotations)) {
				changeds.addAll(annotations);
			}
			
		}
		
		QuizGroupScore groupScore = quizGroup.getGroupScore();
		
		if (groupScore != null) {
			
			
			double perfectScore = groupScore.getPerfectScore();
			
			int groupItemSize = quizGroup.getItemCount();
			
			// A perfect score of 0 means each item is worth its own score (or 1 when it has none),
			// and the perfect score becomes their sum. Otherwise the perfect score is shared
			// equally. Example: a perfect score of 100 over 4 items gives 25 per item.
			boolean scoreForItemStyle = perfectScore == 0;
			
			double scoreSingle = perfectScore;

			if (scoreForItemStyle) {
				scoreSingle = 1d;
			} else {
				scoreSingle = perfectScore / groupItemSize;
			}
			
			int correct = 0;
			double correctScore = 0d;
			
			int wrong = 0;
			double wrongScore = 0d;
			
			// Only the first item of each question chain counts, so a chain scores as one
			// question. groupItemSize still counts every item; it divided the perfect score above
			// and it fills <T>.
			for (int i = 0; i < groupItemSize; i++) {
				
				QuizItem quizItem = quizGroup.getItem(i);
				
				if (!quizItem.isFirstItemQuestionGroup()) {
					continue;
				}
				
				// An item score of 0 falls back to the per-item share. A wrong item adds its
				// deduction to the wrong total instead of adding a score.
				double itemScore = quizItem.getItemScore();
				
				if (itemScore == 0) {
					itemScore = scoreSingle;
				}
				
				if (quizItem.getResult() == QuizItem.QuizResult.CORRECT) {
					correct++;
					correctScore += itemScore;
				} else {
					wrong++;
					wrongScore += quizItem.getItemDeduction();
				}
				
				if (scoreForItemStyle) {
					perfectScore += itemScore;
				}
			}
			
			// Percentage of the perfect score earned by correct items only; deductions lower <S>
			// but not this ratio. Example: 3 of 4 correct at 25 each, with a deduction of 5, gives
			// 75 for <R>, 70 for <S> and 5 for <SW>.
			double pro = ((correctScore / perfectScore) * 100);
			
			String format = groupScore.getFormat();
			
			String resultText = "";
			
			// The placeholders are replaced in sequence. <S> cannot match inside <SC> or <SW>
			// because its closing bracket must follow the S directly. Numbers are cast to int, so
			// 62.5 shows as 62.
			if (AssignChecker.isAssigned(format)) {
				
				resultText = format
								.replace("<P>", (int) perfectScore + "")
								.replace("<S>", (int) (correctScore - wrongScore) + "")
								.replace("<SC>", (int) correctScore + "")
								.replace("<SW>", (int) wrongScore + "")
								.replace("<C>", correct + "")
								.replace("<W>", wrong + "")
								.replace("<T>", groupItemSize + "")
								.replace("<R>", (int) pro + "")
									;
				
			} else {
				
				// Without a format the raw doubles are joined, for example "75.0/100.0(75.0%)".
				resultText = "" + correctScore + "/" + perfectScore + "(" + pro + "%)";
				
			}
			
			// The score text goes into each score widget's contents and into one new
			// QuizDrawingInfo that all of them share.
			FormField scoreField = groupScore.getScore();
			
			if (scoreField != null) {
				
				List<Annotation> scoreAnnotations = this.formService.getFieldAnnotations(scoreField);
				
				if (AssignChecker.isAssigned(scoreAnnotations)) {
					
					QuizDrawingInfo drawingInfo = new QuizDrawingInfo();
					
					drawingInfo.setText(resultText);
					
					for (Annotation scoreAnnotation : scoreAnnotations) {
						scoreAnnotation.setContents(resultText);
						scoreAnnotation.setQuizDrawingInfo(drawingInfo);
					}
					
					changeds.addAll(scoreAnnotations);
					
				}
				
			}
			
		}
		
		return changeds;
		
	}
	
	/**
	 * Resets the item and its chained next items to NOT_READY and removes the drawing info from
	 * their question and answer widgets, then returns those widgets. It is used both to clear
	 * marks and as the reset step before regrading.
	 */
	private List<Annotation> collectItemAnnotations(QuizItem quizItem) {
		
		List<Annotation> changeds = new ArrayList<Annotation>();
		
		quizItem.setResult(QuizResult.NOT_READY);
		
		ButtonField questionField = quizItem.getQuestion();
		
		if (AssignChecker.isAssigned(questionField)) {
			
			List<Annotation> annotations = this.formService.getFieldAnnotations(questionField);
			
			if (AssignChecker.isAssigned(annotations)) {
				
				changeds.addAll(annotations);
				
			}
			
		}
		
		List<FormField> answerFields = quizItem.getAnswers();
		
		for (FormField field : answerFields) {
			
			List<Annotation> annotations = this.formService.getFieldAnnotations(field);
			
			if (AssignChecker.isAssigned(annotations)) {
				changeds.addAll(annotations);
			}
			
		}
		
		// This loop clears only this item's widgets; the recursive call below clears the chained
		// items.
		for (Annotation annot : changeds) {
			annot.setQuizDrawingInfo(null);
		}
		
		if (quizItem.hasNextQuestionGroupItem()) {
			
			List<Annotation> annots = collectItemAnnotations(quizItem.getNextQuestionGroup());
			
			if (!annots.isEmpty()) {
				changeds.addAll(annots);
			}
			
		}
		
		return changeds;
	}


	/**
	 * Grades the item and, recursively, its chained next items. With collect set, the first item
	 * of the chain gets a correct or incorrect mark on its question widgets. When the item's
	 * show-correct option applies, the correct options or texts are drawn on the answer widgets as
	 * well. Returns every annotation that got new drawing info.
	 */
	private List<Annotation> gradeItemAnnotations(QuizItem quizItem, boolean collect) {
		
		// Called only to reset results and drawing info along the whole chain. Its returned list
		// is not used; the annotations this method returns come from the steps below.
		QuizService.this.collectItemAnnotations(quizItem);
		
		List<Annotation> changeds = new ArrayList<Annotation>();
		
		ButtonField questionField = quizItem.getQuestion();
		
		if (AssignChecker.isEmpty(questionField)) {
			return changeds;
		}
		
		// Passing true makes the verdict also depend on every item after this one in the chain.
		boolean isCorrect = isCorrect(quizItem, true);
		
		QuizItem.QuizResult result = isCorrect ? QuizItem.QuizResult.CORRECT: QuizItem.QuizResult.WRONG;
		
		quizItem.setResult(result);
		
		// Only the head of the chain draws the mark, so a chain shows one verdict on its first
		// question.
		if (collect && quizItem.isFirstItemQuestionGroup()) {
			
			List<Annotation> annotations = this.formService.getFieldAnnotations(questionField);
			
			if (AssignChecker.isAssigned(annotations)) {
				
				QuizDrawingInfo drawingInfo = new QuizDrawingInfo();
				
				if (isCorrect) {
					drawingInfo.setCorrect(true);
				} else {
					drawingInfo.setIncorrct(true);
				}
				
				for (Annotation annot : annotations) {
					annot.setQuizDrawingInfo(drawingInfo);
				}
				
				changeds.addAll(annotations);
				
			}
			
		}
		
		boolean gradetimeShowCorrectAnswer = quizItem.isGradetimeShowCorrect();
		
		// With QUIZ_SHOW_ANSWER_FOR_ONLY_INCORRECT set, answers are shown only when this item on
		// its own is wrong; the false flag leaves the chain out.
		gradetimeShowCorrectAnswer = gradetimeShowCorrectAnswer && (!LibConfiguration.QUIZ_SHOW_ANSWER_FOR_ONLY_INCORRECT || !isCorrect(quizItem, false));
		
		if (gradetimeShowCorrectAnswer) {
			
			QuizItem.QuizType quizType = quizItem.getItemType();
			
			// For check and radio items, the widgets whose export value is correct get a
			// correct-option flag. The helpers return null for other types or an empty correct
			// value, and then nothing is drawn.
			if (quizType == QuizType.MULTI_CHECK || quizType == QuizType.SINGLE_RADIO) {
				
				List<ButtonWidgetAnnotation> correctAnswers = null;
				
				if (quizType == QuizType.MULTI_CHECK) {
					
					correctAnswers = getCorrectForMultiCheckQuiz(quizItem);
					
				} else if (quizType == QuizType.SINGLE_RADIO) {
					
					correctAnswers = getCorrectForSingleRadioQuiz(quizItem);
					
				}
				
				if (AssignChecker.isAssigned(correctAnswers)) {
					
					for (ButtonWidgetAnnotation correctAnswer : correctAnswers) {
						
						QuizDrawingInfo drawingInfo = new QuizDrawingInfo();
						
						drawingInfo.setCorrectOption(true);
						
						correctAnswer.setQuizDrawingInfo(drawingInfo);
						
						changeds.add(correctAnswer);
						
					}
					
				}
				
				
			} else if (quizType == QuizType.LINE) {
							
				// A line item keeps its answer in one combo field, and the index of the correct
				// option is drawn. Example: with options a, b and c and correct value b, the index
				// is 1. With no match it stays -1 and nothing is drawn.
				ComboField comboField = (ComboField) quizItem.getSingleAnswer();
				
				String rightExportValue = this.getQuizCorrectAnswerInfo(quizItem);
				
				int rightIndex = -1;
				
				{
					
					List<FormFieldOption> options = comboField.getOptions();
					
					for (int i = 0; i < options.size(); i++) {
						if (options.get(i).getValue().equals(rightExportValue)) {
							rightIndex = i;
							break;
						}
					}
					
					
				}
				
				if (rightIndex >= 0) {
					
					List<Annotation> annotations = this.formService.getFieldAnnotations(comboField);
					
					if (AssignChecker.isAssigned(annotations)) {
						
						for (Annotation annotation : annotations) {
							
							QuizDrawingInfo drawingInfo = new QuizDrawingInfo();
							
							drawingInfo.setIndex(rightIndex);
							
							annotation.setQuizDrawingInfo(drawingInfo);
							
							changeds.add(annotation);
						}
						
					}
					
				}
				
				
			} else {
							
				// Other types get the correct text. The i-th part of the ^-split correct value
				// goes to every widget of the i-th answer field. Example: "cat^dog" puts "cat" on
				// field 0 and "dog" on field 1; a single-answer item takes the whole value.
				String answerText = getQuizCorrectAnswerInfo(quizItem);
				
				String[] answerTextParts = answerText.split("\\" + QuizService.QUIZ_MULTIANSWER_DELIMITER);
									
				List<FormField> answerList = quizItem.getAnswers();
				
				for (int i = 0; i < answerList.size(); i++) {
					
					FormField answerField = answerList.get(i);
					
					List<Annotation> annotations = this.formService.getFieldAnnotations(answerField);
									
					if (AssignChecker.isAssigned(annotations)) {
						
						for (Annotation annotation : annotations) {
							
							QuizDrawingInfo drawingInfo = new QuizDrawingInfo();
							
							drawingInfo.setText(answerTextParts[i]);
							
							annotation.setQuizDrawingInfo(drawingInfo);
							
							changeds.add(annotation);
						}
						
					}
					
				}
				
				
				
			}
			
		}
		
		// The chain is graded with the same collect flag, and its annotations are appended.
		if (quizItem.hasNextQuestionGroupItem()) {
			
			List<Annotation> annots = gradeItemAnnotations(quizItem.getNextQuestionGroup(), collect);
			
			if (!AssignChecker.isEmpty(annots)) {
				changeds.addAll(annots);
			}
			
		}
		
		return changeds;
		
	}


	/**
	 * Opens or closes a toggle layer by setting its alpha, and returns whether the state changed.
	 * Asking for the current state does nothing and returns false.
	 */
	private boolean setToggleLayerState(Context context, final Annotation annotation, boolean openToggleLayer) {
		
		if (annotation.isQuizToggleLayerOnState() == openToggleLayer) {
			return false;
		}
		
		boolean initialHidden = annotation.isQuizToggleLayerInitialHidden();
		
		int alpha = 0;
		
		// Opening shows a layer that starts hidden and hides one that starts visible. Example: a
		// layer that is not initially hidden gets alpha 0 when opened and 255 when closed.
		if (initialHidden) {
			alpha = openToggleLayer ? 255 : 0;
		} else {
			alpha = openToggleLayer ? 0 : 255; 
		}
		
		// With QUIZ_SAVE_TOGGLELAYER_STATE set, the alpha goes through the annotation service's
		// updateAnnotationTransparency. Otherwise only the alpha of the annotation object is set.
		if (LibConfiguration.QUIZ_SAVE_TOGGLELAYER_STATE) {
			
			this.pdf.getAnnotationService().updateAnnotationTransparency(context, annotation, alpha);
			
		} else {
			
			annotation.setAlpha(alpha);
			
		}
		
		
		if (openToggleLayer) {
			//do nothing
		} else {
			
			// Closing a TTS-target layer that has contents speaks them, with a new speech engine on
			// each call (the service's previous one is shut down).
			if (annotation.isQuizTTSTarget()) {
				
				if (AssignChecker.isAssigned(annotation.getContents())) {
					
					// reads the layer's contents aloud once the TTS engine is ready
					ttsService.init(context, Locale.getDefault(), new Runnable() {
						
						@Override
						public void run () {
							
							ttsService.speak(annotation.getContents());
							
						}
						
					});
					
					
				}
				
			}
			
			
		}
		
		// The on-state flag is recorded last; the next call compares against it.
		annotation.setQuizToggleLayerOnState(openToggleLayer);
		
		return true;
		
	}
	
	/**
	 * An annotation qualifies only when it is visible, marked group-independent, currently off,
	 * and has no reset-group number above 0. onQuizToggleLayerTapped uses this to tell whether an
	 * independent member is still closed.
	 */
	private static boolean isAutoToggleTarget(Annotation annot) {
		
		if (annot.getQuizToggleLayerResetGroup() > 0) {
			return false;
		}
		
		if (!annot.isVisible()) {
			return false;
		}
		
		if (!annot.isQuizToggleLayerGroupIndependent()) {
			return false;
		}
		
		if (annot.isQuizToggleLayerOnState()) {
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Clears the marks and results of every item and blanks the text of the score widgets,
	 * returning the affected annotations. Field values are left as they are; resetGrade and
	 * uiInstantUnmarkGrade clear those themselves.
	 */
	private List<Annotation> clearGroupAnnotations (QuizGroup quizGroup) {
		
		List<Annotation> changeds = new ArrayList<Annotation>();
		
		for (int i = 0, associateQuestionSize = quizGroup.getItemCount(); i < associateQuestionSize; i++) {
			
			QuizItem quizItem = quizGroup.getItem(i);
			
			List<Annotation> annotations = collectItemAnnotations(quizItem);
			
			if (AssignChecker.isAssigned(annotations)) {
				changeds.addAll(annotations);
			}
			
		}
		
		QuizGroupScore groupScore = quizGroup.getGroupScore();
		
		if (groupScore != null) {
			
			FormField scoreField = groupScore.getScore();
			
			if (scoreField != null) {
				
				List<Annotation> scoreAnnotations = this.formService.getFieldAnnotations(scoreField);
				
				if (AssignChecker.isAssigned(scoreAnnotations)) {
					
					for (Annotation scoreAnnotation : scoreAnnotations) {
						scoreAnnotation.setContents("");
						scoreAnnotation.setQuizDrawingInfo(null);
					}
					
					changeds.addAll(scoreAnnotations);
					
				}
				
			}
			
			
		}
		
		return changeds;
		
	}
	
	
	/**
	 * Opens every clicker and/or knowledge-tap toggle layer on the page, or closes them when reset
	 * is set. Returns only the layers whose state actually changed, or null when the page has no
	 * annotations.
	 */
	public List<Annotation> changeStateQuizToggleLayer(Context context, int page, boolean useKnowledgetap, boolean useClicker, boolean reset) {
		
		AnnotationService annotationService = this.pdf.getAnnotationService();
		
		// Looking up the page's annotations first fills the cache that is read below.
		if (!annotationService.isAnnotationsLookupProcessed(page)) {
			annotationService.lookupAnnotations(page);
		}

		List<Annotation> annotations = annotationService.getAnnotationsFromCached(page);
		
		if (AssignChecker.isEmpty(annotations)) {
			return null;
		}
		
		List<Annotation> targets = new ArrayList<Annotation>();
		
		for (Annotation annotation : annotations) {
			
			boolean target = false;
			
			if (useClicker && annotation.isQuizToggleLayerClicker()) {
				target = true;
			}
			if (useKnowledgetap && annotation.isQuizToggleLayerKnowledgeTap()) {
				target = true;
			}
			
			// A layer that matches both flags is still switched only once.
			if (target) {
				
				boolean state = false;
				
				if (reset) {
					state = setToggleLayerState(context, annotation, false);
				} else {
					state = setToggleLayerState(context, annotation, true);
				}
				
				if (state) {
					targets.add(annotation);
				}
				
			}
			
		}
		
		return targets;
	}
	
	/**
	 * Returns true when the requested state is already in effect: STOP on a closed layer or PLAY
	 * on an open one. RESET, NONE and unknown codes are never ignored.
	 */
	public boolean isIgnoreQuizToggleLayerState (Annotation annotation, int state) {
		
		switch (state) {
			
			case QUIZ_TOGGLELAYER_STATE_RESET: {
				return false;
			}
		
			case QUIZ_TOGGLELAYER_STATE_STOP: {
				return !annotation.isQuizToggleLayerOnState();
			}
	
			case QUIZ_TOGGLELAYER_STATE_PLAY: {
				return annotation.isQuizToggleLayerOnState();
			}
			
		}
		
		return false;
	}

	/**
	 * Ends a drag at view point (x, y). For a line-quiz combo widget, the first line destination
	 * that is hit passes its index to the combo as the selected option; a drop outside every
	 * destination leaves the value unchanged. The line preview is then cleared, and the drag state
	 * is cleared in every case.
	 */
	public void dragEnd(float x, float y, float scale) {
		
		if (this.dragging == null) {
			return;
		}
		
		if (this.dragging instanceof ComboWidgetAnnotation) {

			ComboWidgetAnnotation comboWidgetAnnotation = (ComboWidgetAnnotation) this.dragging;
			
			List<RectangleSelection> lineDests = comboWidgetAnnotation.getLineDests();
			
			if (AssignChecker.isAssigned(lineDests)) {
				
				for (int i = 0; i < lineDests.size(); i++) {
					
					RectangleSelection lineDest = lineDests.get(i);
					
					if (lineDest.hitTest(x, y, scale)) {
						
						this.formService.update((ComboField) comboWidgetAnnotation.getField(), i);
						break;
						
					}
					
				}
				
			}
			
			comboWidgetAnnotation.setLineDragging(null);
			
		}
		
		this.dragging = null;
		
	}
	
	/**
	 * Moves the line preview of the dragged combo widget; other annotations ignore moves.
	 */
	public void dragMove(float scale, float dx,
			float dy) {
		
		if (this.dragging == null) {
			return;
		}
		
		if (this.dragging instanceof ComboWidgetAnnotation) {
			
			ComboWidgetAnnotation comboWidgetAnnotation = (ComboWidgetAnnotation) this.dragging;
			
			// Offsets are divided by scale to turn view pixels into page units. Example: dx 30 at
			// scale 1.5 stores 20.
			comboWidgetAnnotation.setLineDragging(new PointF(dx / scale, dy / scale));
		}
		
		
	}
	
	
	/**
	 * Any annotation can be held, but only a ComboWidgetAnnotation reacts in dragMove and dragEnd.
	 */
	public void dragStart(Annotation annot) {
		this.dragging = annot;
	}


	/**
	 * Returns null for non-check items or an empty correct value. A check widget counts as correct
	 * when its export value is one of the whole tokens of the '^'-joined correct string.
	 */
	public List<ButtonWidgetAnnotation> getCorrectForMultiCheckQuiz (QuizItem quizItem) {
		
		String rightExportValues = getQuizCorrectAnswerInfo(quizItem);
		
		if (quizItem.getItemType() != QuizType.MULTI_CHECK || AssignChecker.isEmpty(rightExportValues)) {
			return null;
		}
		
		List<ButtonWidgetAnnotation> result = new ArrayList<ButtonWidgetAnnotation>();
		
		List<FormField> answers = quizItem.getAnswers();
		
		for (FormField answer : answers) {
			
			List<Annotation> annotations = this.formService.getFieldAnnotations(answer);
			
			if (AssignChecker.isAssigned(annotations)) {
				
				for (Annotation annotation : annotations) {
					
					if (annotation instanceof CheckWidgetAnnotation) {
						
						CheckWidgetAnnotation checkWidgetAnnotation = (CheckWidgetAnnotation) annotation;
						
						if (Arrays.asList(rightExportValues.split("\\" + QuizService.QUIZ_MULTIANSWER_DELIMITER)).contains(checkWidgetAnnotation.getExportValue())) {
							result.add(checkWidgetAnnotation);
						}
						
					}
					
				}
				
			}
			
		}
		
		return result;
		
	}
	
	/**
	 * Returns the radio widgets of the item's single answer whose export value equals the correct
	 * value. Returns null for items that are not radio items or when the correct value is empty.
	 */
	public List<ButtonWidgetAnnotation> getCorrectForSingleRadioQuiz (QuizItem quizItem) {
		
		String rightExportValue = getQuizCorrectAnswerInfo(quizItem);
		
		if (quizItem.getItemType() != QuizType.SINGLE_RADIO || AssignChecker.isEmpty(rightExportValue)) {
			return null;
		}
		
		FormField answer = quizItem.getSingleAnswer();
		
		List<Annotation> annotations = this.formService.getFieldAnnotations(answer);
		
		List<ButtonWidgetAnnotation> retList = new ArrayList<ButtonWidgetAnnotation>();
		
		if (AssignChecker.isAssigned(annotations)) {
			
			for (Annotation annotation : annotations) {
				
				if (annotation instanceof RadioWidgetAnnotation) {
					
					RadioWidgetAnnotation radioAnnotation = (RadioWidgetAnnotation) annotation;
					
					if (rightExportValue.equals(radioAnnotation.getExportValue())) {
						retList.add(radioAnnotation);
					}
					
				}
				
			}
			
		}
		
		return retList;
		
	}


	/**
	 * Returns the line-quiz answer widgets on the page, or null when dragging is off in
	 * LibConfiguration or no quiz exists. The list is cached against the page and the hash code of
	 * the group list.
	 */
	public List<Annotation> getDragables(int page) {
		
		if (!LibConfiguration.QUIZ_DRAGGABLE) {
			return null;
		}
		
		List<QuizGroup> quizGroups = lookupQuiz();
		
		if (AssignChecker.isEmpty(quizGroups)) {
			return null;
		}
		
		// Example key: a hash of 12345 on page 3 gives "12345@3".
		String dragablesKey = quizGroups.hashCode() + "@" + page;
		
		if (dragablesKey.equals(this.dragablesKey) && this.dragables != null) {
			return this.dragables;
		}
		
		List<Annotation> result = new ArrayList<Annotation>();
		
		for (QuizGroup quizGroup : quizGroups) {
			
			for (int i = 0; i < quizGroup.getItemCount(); i++) {
				
				QuizItem quizItem = quizGroup.getItem(i);
				
				// Only LINE items are collected, since dragEnd sets their answer by hit-testing
				// line destinations.
				if (QuizType.LINE == quizItem.getItemType()) {
					
					List<Annotation> annotations = this.formService.getFieldAnnotationsInPage(quizItem.getSingleAnswer(), page);
					
					result.addAll(annotations);
					
				}
				
			}
			
		}
		
		this.dragables = result;
		this.dragablesKey = quizGroups.hashCode() + "@" + page;
		
		return result;
	}

	public Annotation getDragging() {
		return this.dragging;
	}
	
	
	/**
	 * Lists the distinct contents of the clicker toggle layers in the named group on the page, in
	 * the order first seen.
	 */
	public List<String> getQuizClickerGroupContents (int page, String groupName) {
		
		List<String> contents = new ArrayList<String>();
		
		AnnotationService annotationService = this.pdf.getAnnotationService();
		
		if (! annotationService.isAnnotationsLookupProcessed(page)) {
			annotationService.lookupAnnotations(page);
		}

		List<Annotation> annotations = annotationService.getAnnotationsFromCached(page);
		
		if (AssignChecker.isAssigned(annotations)) {
			
			for (Annotation annotation : annotations) {
				
				if (annotation.isQuizToggleLayerClicker() && annotation.getQuizToggleLayerGroupName().equals(groupName)) {
					
					annotationService.lookupAnnotationDetail(annotation);
					
					String content = annotation.getContents();
					
					// The same text from several layers is listed once.
					if (!contents.contains(content)) {
						contents.add(content);
					}
					
				}
				
			}
			
		}
		
		return contents;
		
	}
	
	
	/**
	 * Lists each distinct toggle-layer group name used by clicker annotations on the page, in the
	 * order first seen.
	 */
	public List<String> getQuizClickerGroups (int page) {
		
		List<String> groups = new ArrayList<String>();
		
		AnnotationService annotationService = this.pdf.getAnnotationService();
		
		if (! annotationService.isAnnotationsLookupProcessed(page)) {
			annotationService.lookupAnnotations(page);
		}

		List<Annotation> annotations = annotationService.getAnnotationsFromCached(page);
		
		if (AssignChecker.isAssigned(annotations)) {
			
			for (Annotation annotation : annotations) {
				
				if (annotation.isQuizToggleLayerClicker()) {
					
					String groupName = annotation.getQuizToggleLayerGroupName();
					
					if (!groups.contains(groupName)) {
						groups.add(groupName);
					}
					
				}
				
			}
			
		}
		
		return groups;
		
	}
	
	/**
	 * The correct answer is the export value of the question button; returns null when the item
	 * has no question field.
	 */
	public String getQuizCorrectAnswerInfo(QuizItem quizItem) {
		
		ButtonField questionField = quizItem.getQuestion();
		
		if (AssignChecker.isEmpty(questionField)) {
			return null;
		}
		
		return pdf.getSingleAnnotButtonFieldExportValue(questionField);
		
	}
	
	/**
	 * v2 titles use the whole item name as group name. Other titles use the item name up to its
	 * first '.', or the whole item name when it has none. Example: "EZPDFTEST_G1.Q1.A.2" gives item "G1.Q1" and
	 * group "G1".
	 */
	public String getQuizGroupName(FormField field) {
		
		if (v2IsQuizItem(field)) {
			
			return v2GetQuizItemName(field);
			
		}
		
		String itemName = getQuizItemName (field);
		
		int dotPt = itemName.indexOf('.');
		
		String groupName = dotPt < 0 ? itemName : itemName.substring(0, dotPt);
		
		return groupName;

	}
	
	/**
	 * Strips the quiz prefix and the suffix to get the item name. Example: the prefix followed by
	 * "G1.Q1.Q", and the prefix followed by "G1.Q1.A.2", both give "G1.Q1".
	 */
	public String getQuizItemName(FormField field) {
		
		String title = field.getTitle();
		
		// replace removes every occurrence of the prefix, not only the leading one.
		title = title.replace(QuizService.QUIZ_FIELDTITLE_PREFIX, "");
		title = title.replaceAll("\\.[QA]$", "");
		// The ".A.<n>" form needs its own step because it does not end in Q or A.
		title = title.replaceAll("\\.A\\..+$", "");
		
		return title;
		
	}
	
	/**
	 * Finds the question for an answer by replacing everything from the first ".A" onward with
	 * ".Q". Example: the prefix plus "G1.Q1.A.2" looks up the prefix plus "G1.Q1.Q".
	 */
	public FormField getQuizQuestionFromAnswer(FormField answerField) {
		
		String answerTitle = answerField.getTitle();
		
		int i = answerTitle.indexOf(QUIZ_FIELDTITLE_ANSWER_SUFFIX);
		
		// 10 is the length of QUIZ_FIELDTITLE_PREFIX. A missing ".A" (index -1), or one that
		// starts inside the prefix, returns null.
		if (i < 10) {
			return null;
		}
		
		String questionTitle = answerTitle.subSequence(0, i) + QUIZ_FIELDTITLE_QUESTION_SUFFIX;
		
		FormField acroForm = this.formService.getAcroForm();
		
		FormField questionField = acroForm.findByTitle(questionTitle);
		
		return questionField;
		
	}
	
	
	
	
	
	/**
	 * Returns the other toggle layers on the annotation's page that share its group name; refNo is
	 * compared to leave out the annotation itself. Returns null when the annotation has no group.
	 */
	public List<Annotation> getToggleLayerGroupOtherMembers(Annotation annotation) {
		
		int page = annotation.getPage();
		
		String group = annotation.getQuizToggleLayerGroupName();
		
		if (AssignChecker.isEmpty(group)) {
			return null;
		}
		
		List<Annotation> others = new ArrayList<Annotation>();
		
		AnnotationService annotationService = this.pdf.getAnnotationService();
		
		if (! annotationService.isAnnotationsLookupProcessed(page)) {
			annotationService.lookupAnnotations(page);
		}

		List<Annotation> annotations = annotationService.getAnnotationsFromCached(page);
		
		for (Annotation x : annotations) {
			
			if (x.getRefNo() == annotation.getRefNo()) {
				continue;
			}
			
			if (x.isQuizToggleLayer() && group.equals(x.getQuizToggleLayerGroupName())) {
				others.add(x);
			}
		}
		
		return others;
		
	}
	
	
	/**
	 * Builds a plain-text tally per group and in total. Each item is judged on its own (the false
	 * flag leaves chains out), and chained items count as separate items. Example for one group:
	 * "Group G1\n\n3 / 4\n\nTotal 3 / 4".
	 */
	public String grade() {
		
		StringBuffer sb = new StringBuffer();
		
		int totalItemLen = 0;
		int totalCorrectLen = 0;
		
		List<QuizGroup> groups = lookupQuiz();
		
		for (QuizGroup quizGroup : groups) {
			
			String groupName = quizGroup.getGroupName();
			
			int itemLen = quizGroup.getItemCount();
			
			int correctLen = 0;
			
			for (int i = 0; i < itemLen; i++) {
				
				QuizItem quizItem = quizGroup.getItem(i);
				
				if (isCorrect(quizItem,false)) {
					correctLen++;
				}
				
			}
			
			sb.append("Group " + groupName + "\n\n");
			sb.append( correctLen + " / " + itemLen + "\n\n");
			
			totalItemLen += itemLen;
			totalCorrectLen += correctLen;
			
		}
		
		sb.append("Total " + totalCorrectLen + " / " + totalItemLen);
		
		return sb.toString();
	}
	

	/**
	 * True when lookupQuiz yields quiz groups; the first call builds the cache.
	 */
	public boolean hasQuiz() {
		return AssignChecker.isAssigned(lookupQuiz());
	}
	

	/**
	 * True when any question or answer field of any item has a widget on the page.
	 */
	public boolean hasQuiz(int page) {

		List<QuizGroup> quizGroups = lookupQuiz();
		
		if (AssignChecker.isEmpty(quizGroups)) {
			return false;
		}
		
		for (QuizGroup quizGroup : quizGroups) {
			
			for (int i = 0, associateQuestionSize = quizGroup.getItemCount(); i < associateQuestionSize; i++) {
				
				QuizItem quizItem = quizGroup.getItem(i);
				
				ButtonField questionField = quizItem.getQuestion();
				
				if (AssignChecker.isAssigned(questionField)) {
					if (AssignChecker.isAssigned(this.formService.getFieldAnnotationsInPage(questionField,page))) {
						return true;
					}
				}
				
				List<FormField> answerFields = quizItem.getAnswers();
				
				for (FormField answerField : answerFields) {
					
					if (AssignChecker.isAssigned(formService.getFieldAnnotationsInPage(answerField,page))) {
						return true;
					}
					
				}
				
			}
			
		}
		
		return false;
		
	}


	/**
	 * True when the page has at least one clicker toggle layer.
	 */
	public boolean hasQuizClicker(int page) {
		
		AnnotationService annotationService = this.pdf.getAnnotationService();
		
		if (! annotationService.isAnnotationsLookupProcessed(page)) {
			annotationService.lookupAnnotations(page);
		}

		List<Annotation> annotations = annotationService.getAnnotationsFromCached(page);
		
		if (AssignChecker.isAssigned(annotations)) {
			
			for (Annotation annotation : annotations) {
				if (annotation.isQuizToggleLayerClicker()) {
					return true;
				}
			}
			
		}
		
		return false;
		
	}



	/**
	 * Builds a temporary group for a drag-and-drop check. Items come first from every cached group
	 * whose area field has the same group name as the drop field. If none are found, they come
	 * from the items named by the dragged fields, trying the legacy name first and then the v2
	 * name. The score definition is copied only when exactly one source group contributed.
	 */
	public QuizGroup instantLookupQuizGroup (String quizGroupName, Annotation dropAnnotation, List<FormField> draggers) {
		
		List<QuizGroup> quizGroupList = lookupQuiz();
		
		// The matching below uses field titles, not the name passed in.
		QuizGroup quizGroup = new QuizGroup(quizGroupName);
		
		if (AssignChecker.isEmpty(quizGroupList)) {
			return quizGroup;
		}
		
		List<QuizGroup> quizGroupListFound = new ArrayList<QuizGroup>();
		
		// A drop target that is not a form widget goes straight to the dragger search.
		if (dropAnnotation instanceof FormFieldWidget) {
			
			FormFieldWidget dropWidget = (FormFieldWidget) dropAnnotation;
			
			FormField dropField = dropWidget.getField();
			
			String qgn = this.getQuizGroupName(dropField);
			
			for (QuizGroup qg : quizGroupList) {
				
				FormField groupArea = qg.getGroupArea();
				
				if (AssignChecker.isAssigned(groupArea)) {
					
					if (qgn.equals(this.getQuizGroupName(groupArea))) {
						
						for (int i = 0; i < qg.getItemCount(); i++) {
							quizGroup.addItem(qg.getItem(i));
						}

						quizGroupListFound.add(qg);
						
					}
					
				}
				
			}
			
		} 
		
		
		if ( quizGroup.getItemCount() == 0 ) {
			
			for (FormField dragField : draggers) {
				
				for (QuizGroup qg : quizGroupList) {
					
					QuizItem item = qg.find(getQuizItemName(dragField));
					
					if (item == null) {
						item = qg.find(v2GetQuizItemName(dragField));
					}
					
					// The contains check keeps an item from being added twice when several
					// draggers belong to it.
					if (item != null && !quizGroup.contains(item)) {
						quizGroup.addItem(item);
						
						if (!quizGroupListFound.contains(qg)) {
							quizGroupListFound.add(qg);
						}
						
					}
					
				}
				
			}
			
		}
			
		if (quizGroupListFound.size() == 1) {
			quizGroup.setGroupScore(
					quizGroupListFound.get(0).getGroupScore()
					);
		}
		
		return quizGroup;
		
	}
	
	
	
	/**
	 * Grades the temporary group, updating item results and drawing info; no appearance event is
	 * fired here.
	 */
	public void instantMarkGrade (String quizGroupName, Annotation dropAnnotation, List<FormField> draggers) {
		QuizGroup quizGroup = instantLookupQuizGroup(quizGroupName, dropAnnotation, draggers);
		collectGroupAnnotations(quizGroup);
	}

	/**
	 * Clears the marks of the temporary group and returns the affected annotations for the caller
	 * to refresh; field values stay.
	 */
	public List<Annotation> instantUnmarkGrade (Annotation drop, List<FormField> draggers) {
		QuizGroup quizGroup = instantLookupQuizGroup("", drop, draggers);
		return clearGroupAnnotations(quizGroup);
	}
	
	
	
	
	/**
	 * The true flag adds every chained next item to the verdict.
	 */
	public boolean isCorrect(QuizItem quizItem) {
		return isCorrect(quizItem, true);
	}
	
	/**
	 * Checks the item's current field values against the question's export value, for multi-text,
	 * multi-check and single-answer items. When ignoreNext is true, the chained next item must
	 * also be correct. Any mismatch returns false at once; only a match depends on the chain.
	 */
	public boolean isCorrect(QuizItem quizItem, boolean ignoreNext) {
		
		String rightExportValue = getQuizCorrectAnswerInfo(quizItem);
		
		boolean nextIsCorrect = true;
		
		if (ignoreNext && quizItem.hasNextQuestionGroupItem()) {
			
			QuizItem nextQuizItem = quizItem.getNextQuestionGroup();
			
			nextIsCorrect = isCorrect(nextQuizItem);
			
		}
		
		QuizType quizType = quizItem.getItemType();
		
		if (quizType == QuizType.MULTI_TEXT) {
			
			List<FormField> answers = quizItem.getAnswers();

			// Order-free text: each entered answer is cut out of the correct string, then the
			// delimiters are removed. The answer is right if only whitespace remains. Example:
			// correct "red^blue" with answers "blue" and "red" leaves "^", then "", so the result
			// is true.
			if (quizItem.isOptionAnswerIgnoreOrder()) {
				
				boolean ignoreCase = quizItem.isOptionAnswerIgnoreCase();
				
				if (ignoreCase) {
					rightExportValue = rightExportValue.toLowerCase();
				}
				
				for (FormField answer : answers) {
					
					String answerText = answer.getValue();
					
					if (AssignChecker.isEmpty(answerText)) {
						continue;
					}
					
					answerText = ignoreCase ? answerText.toLowerCase() : answerText;
					
					rightExportValue = rightExportValue.replace(answerText, "");
					
				}
				
				String delim = QUIZ_MULTIANSWER_DELIMITER;
				
				if (ignoreCase) delim = delim.toLowerCase();
				
				rightExportValue = rightExportValue.replace(delim, "");
				
				return nextIsCorrect && AssignChecker.isEmpty(rightExportValue.trim());
				
			} else {
				
				// Ordered text: the i-th answer must equal the i-th part of the correct value,
				// with both sides lowercased when ignore-case is set. Example: "Cat^Dog" matches
				// "cat" and "dog" with ignore-case set.
				String[] answerTexts = rightExportValue.split("\\" + QuizService.QUIZ_MULTIANSWER_DELIMITER);
				
				for (int i = 0; i < answers.size(); i++) {
					
					String answerText = answers.get(i).getValue();
					
					String rightText = answerTexts[i];
					
					if (quizItem.isOptionAnswerIgnoreCase()) {
						
						if (answerText != null) {
							answerText = answerText.toLowerCase();
						}
						
						if (rightText != null) {
							rightText = rightText.toLowerCase();
						}
						
					}
					
					if (!rightText.equals(answerText)) {
						return false;
					}
					
				}
				
			}
			
			return nextIsCorrect;

		} else if (quizType == QuizType.MULTI_CHECK) {
			
			// Checks: the non-empty values must match the correct parts in count, and each part
			// must remove one checked value. Example: correct "a^c" passes with a and c checked,
			// and fails with a and b checked because c is not found.
			String[] rightExportValues = rightExportValue.split("\\" + QuizService.QUIZ_MULTIANSWER_DELIMITER);
			
			List<FormField> answers = quizItem.getAnswers();
			
			List<String> exportValues = new ArrayList<String>();
			
			for (FormField answer : answers) {
				String exportValue = answer.getValue();
				if (AssignChecker.isAssigned(exportValue)) {
					exportValues.add(exportValue);
				}
			}
			
			if (rightExportValues.length != exportValues.size()) {
				return false;
			}
			
			for (String rExVl : rightExportValues) {
				boolean eq = exportValues.remove(rExVl);
				if (!eq) {
					return false;
				}
			}
			
			if (AssignChecker.isEmpty(exportValues)) {
				return nextIsCorrect;
			}
			
			return false;
			
		}
		
		// Single answer: a null value never matches. Otherwise the values must be equal, ignoring
		// case when that option is set (the lookupQuiz default).
		String answerExportValue = quizItem.getSingleAnswer().getValue();
		
		boolean eq = answerExportValue != null;
		
		if (quizItem.isOptionAnswerIgnoreCase()) {
			eq = eq && answerExportValue.equalsIgnoreCase(rightExportValue);
		} else {
			eq = eq && answerExportValue.equals(rightExportValue);
		}
		
		if (!eq) {
			return false;
		}
		
		return nextIsCorrect;
		
	}

	/**
	 * Every quiz classifier starts with this prefix test, and v2 titles pass it too.
	 */
	public boolean isQuiz(FormField field) {
		return field.getTitle().startsWith(QUIZ_FIELDTITLE_PREFIX);
	}
	
	/**
	 * An answer title ends in ".A", or in ".A." followed by more text, such as ".A.2".
	 */
	public boolean isQuizAnswer(FormField field) {
		
		if (!isQuiz(field)) {
			return false;
		}
		
		return field.getTitle().endsWith(QUIZ_FIELDTITLE_ANSWER_SUFFIX) || 
				RegexUtil.testInclude(field.getTitle(), "\\.A\\..+$");
		
	}

	public boolean isQuizArea(FormField field) {
		
		if (!isQuiz(field)) {
			return false;
		}
		
		return field.getTitle().endsWith(QUIZ_FIELDTITLE_AREA_SUFFIX);
		
	}
	
	public boolean isQuizQuestion(FormField field) {
		return isQuiz(field) && field.getTitle().endsWith(QUIZ_FIELDTITLE_QUESTION_SUFFIX);
	}

	


	/**
	 * A score field must also be a text field; in lookupQuiz, other fields with this suffix fall
	 * through as items.
	 */
	public boolean isQuizScore(FormField field) {
		
		if (!isQuiz(field)) {
			return false;
		}
		
		return field instanceof TextField && field.getTitle().endsWith(QUIZ_FIELDTITLE_SCORE_SUFFIX);
		
	}


	/**
	 * True when the annotation itself was invoked, or when another member of its group was invoked
	 * and is not group-independent.
	 */
	public boolean isQuizToggleLayerGorupInvoked(Annotation annot) {
		
		if (annot.isQuizToggleLayerInvoked()) {
			return true;
		}
		
		List<Annotation> others = this.getToggleLayerGroupOtherMembers(annot);
		
		if (AssignChecker.isAssigned(others)) {
			
			for (Annotation other : others) {
				
				if (other.isQuizToggleLayerInvoked()) {
					
					if (!other.isQuizToggleLayerGroupIndependent()) {
						return true;
					}
					
				}
				
			}
			
		}
		
		return false;
		
	}

	/**
	 * True when the item, or any chained next item, has a value entered. The chain is checked
	 * first, before this item's own fields.
	 */
	public boolean isTryed(QuizItem quizItem) {
		
		QuizType quizeType = quizItem.getItemType();
		
		boolean nextIsTryed = false;
		
		if (quizItem.hasNextQuestionGroupItem()) {
			nextIsTryed = isTryed(quizItem.getNextQuestionGroup());
		}
				
		// A multi item counts as tried when any one of its answer fields has a value.
		if (quizeType == QuizType.MULTI_TEXT || quizeType == QuizType.MULTI_CHECK) {
			
			List<FormField> answers = quizItem.getAnswers();
			
			for (FormField answer : answers) {
				if (AssignChecker.isAssigned(answer.getValue())) {
					return true;
				}
			}
			
			return nextIsTryed;
			
		} else {
			
			String exportValue = quizItem.getSingleAnswer().getValue();
			
			if (!AssignChecker.isAssigned(exportValue)) {
				return nextIsTryed;
			}
			
		}
		
		return true;
		
	}
	
	/**
	 * Read from page 0's piece info; true when the key is absent.
	 */
	public boolean isViewerOptionCheckOnClick() {
		return this.pdf.pagePieceInfoGetBooleanValue(0, QUIZ_VIEWEROPTION_INFONAME, QUIZ_VIEWEROPTION_CHECKONCLICK_CHECK_KEY, true);
	}

	/**
	 * Builds the quiz model from the AcroForm, or returns the cache when the document-state uid
	 * has not changed. The steps are: group the fields by name, pull in v2 fields for each group,
	 * resolve item types and drop incomplete items, then link items that share a question-group
	 * key into chains.
	 */
	public List<QuizGroup> lookupQuiz () {

		String uid = this.pdf.getUnsafeUidForCurrentStateCaching();
		
		// An empty result is never served from the cache, so a document without quizzes is scanned
		// again on each call.
		if (uid.equals(this.uid) && this.quizGroups != null && this.quizGroups.size() > 0) {
			return this.quizGroups;
		}
		
		

		List<QuizGroup> groups = new ArrayList<QuizGroup>();
		
		// Only documents the pdf reports as edupdf are scanned; others get an empty list.
		if (!this.pdf.isEdupdf()) {
			return groups;
		}
		
		FormField acroForm = this.formService.getAcroForm();
		
		if (acroForm == null) {
			return groups;
		}
		
		List<FormField> fields = acroForm.getList(true);
		
		// groupsByName finds a group by its name, while groups keeps the groups in the order first
		// seen.
		Map<String, QuizGroup> groupsByName = new HashMap<String, QuizGroup>();
		
		for (FormField formField : fields) {
			
			if (!isQuiz(formField)) {
				continue;
			}
			
			String groupName = getQuizGroupName(formField);
			
			QuizGroup quizGroup = groupsByName.get(groupName);
			
			if (quizGroup == null) {
				
				quizGroup = new QuizGroup(groupName);
				groupsByName.put(groupName, quizGroup);
				groups.add(quizGroup);
								
			}
			
			// A score field only defines how the group is scored: its perfect score,
			// independent-score flag and format are read from it.
			if (isQuizScore(formField)) {
				
				QuizGroupScore quizGroupScore = new QuizGroupScore();
				
				quizGroupScore.setScore(formField);
				quizGroupScore.setPerfectScore(this.formService.getFieldRealValue(formField, QUIZ_KEY_SCORE_FOR_PERFECT));
				quizGroupScore.setQuestionHasIndependentScore(this.formService.getFieldBooleanValue(formField, QUIZ_KEY_SCORE_OPTION_HAS_INDEPENDENT_SCORE, false));
				quizGroupScore.setFormat(this.formService.getFieldStringValue(formField, QUIZ_KEY_SCORE_FORMAT));
				
				quizGroup.setGroupScore(quizGroupScore);
				
				continue;
			}
			
			// instantLookupQuizGroup matches groups by this area field.
			if (isQuizArea(formField)) {
				QuizGroup qg = groupsByName.get(groupName);
				qg.setGroupArea(formField);
				
				continue;
			}
			
			String quizItemName = "";
			
			if (v2IsQuizItem(formField)) {
				quizItemName = v2GetQuizItemName(formField);
			} else {
				quizItemName = getQuizItemName(formField);
			}
			
			QuizItem quizItem = quizGroup.find(quizItemName);
			
			if (quizItem == null) {
				quizItem = new QuizItem(quizItemName);
				quizGroup.addItem(quizItem);
			}
			
			// Questions set the item's question, and answers are appended in field order; that
			// order fixes the index used when splitting correct values.
			if (isQuizQuestion(formField)) {
				quizItem.setQuestion((ButtonField) formField);
			} else if (isQuizAnswer(formField)) {
				quizItem.addAnswer(formField);
			}
			
			
		}
		
		
		
		for (QuizGroup quizGroup : groups) {
			
			// Fields that the pdf returns for this group's prefixed name are added to this group
			// when they carry the v2 prefix.
			List<FormField> groupedFields = pdf.getFormFieldsForQuizGroup(QUIZ_FIELDTITLE_PREFIX + quizGroup.getGroupName());
			
			for (FormField groupedField : groupedFields) {
				
				if (v2IsQuizItem(groupedField)) {
					
					String quizItemName = v2GetQuizItemName(groupedField);
					
					QuizItem quizItem = quizGroup.find(quizItemName);
					
					if (quizItem == null) {
						quizItem = new QuizItem(quizItemName);
						quizGroup.addItem(quizItem);
					}
					
					if (isQuizQuestion(groupedField)) {
						quizItem.setQuestion((ButtonField) groupedField);
					} else if (isQuizAnswer(groupedField)) {
						quizItem.addAnswer(groupedField);
					}
					
				}
				
			}
			
		}
		
		
		
		
		
		for (QuizGroup quizGroup : groups) {
			
			// Walking backwards keeps removeItem from shifting the items still to be visited.
			for (int i = quizGroup.getItemCount() - 1; i >= 0; i--) {
				
				QuizItem quizItem = quizGroup.getItem(i);
				
				List<FormField> answers = quizItem.getAnswers();
				
				if (!AssignChecker.isEmpty(answers)) {
					QuizType quizType = QuizType.UNKNOWN;
				
					ButtonField questionField = quizItem.getQuestion();
					
					// items with answers but no question field are kept as they are
					if (questionField == null) {
						continue;
					}
					
					// Per-item options come from the question field's data; missing booleans take
					// the defaults shown.
					quizItem.setItemScore(this.formService.getFieldRealValue(questionField, QUIZ_KEY_SCORE_FOR_ITEM));
					quizItem.setItemDeduction(this.formService.getFieldRealValue(questionField, QUIZ_KEY_DEDUCTION_FOR_ITEM));
					quizItem.setGradetimeShowCorrect(this.formService.getFieldBooleanValue(questionField, QUIZ_KEY_ANSWER_GRADETIME_SHOW_CORRECT, true));
					quizItem.setOptionAnswerIgnoreOrder(this.formService.getFieldBooleanValue(questionField, QUIZ_KEY_ANSWER_OPTION_IGNORE_ORDER, false));
					quizItem.setOptionAnswerIgnoreCase(this.formService.getFieldBooleanValue(questionField, QUIZ_KEY_ANSWER_OPTION_IGNORE_CASE, true));
					
					// An explicit type name wins; otherwise the class of the single answer field
					// decides. Example: with no type key and a RadioField answer, the type is
					// SINGLE_RADIO.
					String type = this.formService.getFieldNameValue(questionField, QUIZ_KEY_TYPE);
					
					if (QUIZ_TYPE_VALUE_CHECK.equals(type)) {
						quizType = QuizType.MULTI_CHECK;
					} else if (QUIZ_TYPE_VALUE_MULTITEXT.equals(type)) {
						quizType = QuizType.MULTI_TEXT;
					} else if (QUIZ_TYPE_VALUE_LINE.equals(type)) {
						quizType = QuizType.LINE;
					} else if (QUIZ_TYPE_VALUE_SPOTDIFFERENCE.equals(type)) {
						quizType = QuizType.SPOT_DIFFERENCE;
					} else {
						
						FormField answerField = quizItem.getSingleAnswer();
						
						if (answerField instanceof TextField) {
							quizType = QuizType.SINGLE_TEXT;
						} else if (answerField instanceof RadioField) {
							quizType = QuizType.SINGLE_RADIO;
						} else if (answerField instanceof ComboField) {
							quizType = QuizType.SINGLE_COMBO;
						}
						
					}
					
					if (quizType != QuizType.UNKNOWN) {
						quizItem.setItemType(quizType);
						continue;
					}
					
				}
				
				
				// Reached by items with no answers, or whose type stays UNKNOWN; these are
				// dropped.
				quizGroup.removeItem(quizItem);
				
			}
			
			
			
		}
		
		
		
		
		// Items that share a QUIZ_KEY_GROUP value become a doubly linked chain, across all groups
		// and in traversal order.
		HashMap<String, ArrayList<QuizItem>> groupInfo = new HashMap<String, ArrayList<QuizItem>>();
		
		for (QuizGroup quizGroup : groups) {
			
			for (int i = 0; i < quizGroup.getItemCount(); i++) {
				
				QuizItem quizItem = quizGroup.getItem(i);
				
				if (quizItem == null || quizItem.getQuestion() == null) {
					continue;
				}
				
				ButtonField questionField = quizItem.getQuestion();
				
				String asscociategroup = this.formService.getFieldNameValue(questionField, QUIZ_KEY_GROUP);
				
				if (AssignChecker.isEmpty(asscociategroup)) {
					continue;
				}
				
				ArrayList<QuizItem> asscociategroup_list;
				
				if (groupInfo.containsKey(asscociategroup)) {
					asscociategroup_list = groupInfo.get(asscociategroup);
				} else {
					asscociategroup_list = new ArrayList<QuizItem>();
					groupInfo.put(asscociategroup, asscociategroup_list);
				}
				
				// The first item of a chain gets no question-group name and no previous link. Each
				// later item is linked behind the last item so far. Example: A, B and C with key g
				// give A→B→C.
				if (asscociategroup_list.size() > 0) {
					
					QuizItem previousQuizItem = asscociategroup_list.get(asscociategroup_list.size() - 1);
					
					quizItem.setQuestionGroupName(asscociategroup);
					
					quizItem.setPrivousQuestionGroup(previousQuizItem);
					
					previousQuizItem.setNextQuestionGroup(quizItem);
					
				}
				
				asscociategroup_list.add(quizItem);
				
			}
			
			
		}

		// The cache is stored with the uid read after building.
		quizGroups = groups;
		
		this.uid = pdf.getUnsafeUidForCurrentStateCaching();
		
		return groups;
		
	}



	/**
	 * Returns the cached groups that have at least one question or answer widget on the page.
	 */
	public List<QuizGroup> lookupQuiz(int page) {
		
		List<QuizGroup> result = new ArrayList<QuizGroup>();
		
		List<QuizGroup> groups = lookupQuiz();
		
		if (AssignChecker.isAssigned(groups)) {
			
			for (QuizGroup quizGroup : groups) {
				
				boolean has = false;
				
				// Scanning a group stops at its first item with a widget on the page.
				for (int i = 0, associateQuestionSize = quizGroup.getItemCount(); i < associateQuestionSize; i++) {
					
					QuizItem quizItem = quizGroup.getItem(i);
					
					ButtonField questionField = quizItem.getQuestion();
					
					if (AssignChecker.isAssigned(questionField)) {
						
						if (AssignChecker.isAssigned(this.formService.getFieldAnnotationsInPage(questionField,page))) {
							has = true;
							break;
						}
						
					}
					
					List<FormField> answerFields = quizItem.getAnswers();
					
					if (AssignChecker.isAssigned(answerFields)) {
						
						for (FormField answerField : answerFields) {
							
							if (AssignChecker.isAssigned(formService.getFieldAnnotationsInPage(answerField, page))) {
								has = true;
								break;
							}
							
						}
						
						if (has) {
							break;
						}
						
					}

				}

				if (has) {
					result.add(quizGroup);
				}
					
			}
			
		}
		
		return result;
		
	}



	/**
	 * Finds the item, among the groups on the page, that owns this answer field, compared by
	 * reference; returns null when there is none.
	 */
	public QuizItem lookupQuizItemForAnswer (int page, FormField field) {
		
		List<QuizGroup> groups = lookupQuiz(page);
		
		if (AssignChecker.isAssigned(groups)) {
			
			for (QuizGroup quizGroup : groups) {
				
				for (int i = 0, associateQuestionSize = quizGroup.getItemCount(); i < associateQuestionSize; i++) {
					
					QuizItem quizItem = quizGroup.getItem(i);
					
					List<FormField> answers = quizItem.getAnswers();
					
					if (AssignChecker.isAssigned(answers)) {
						
						for (FormField answer : answers) {
							
							if (answer == field) {
								return quizItem;
							}
							
						}
						
					}
					
				}

			}
			
		}
		
		return null;
		
	}


	/**
	 * The same lookup for a question field, also compared by reference.
	 */
	public QuizItem lookupQuizItemForQuestion (int page, FormField field) {
		
		List<QuizGroup> groups = lookupQuiz(page);
		
		if (AssignChecker.isAssigned(groups)) {
			
			for (QuizGroup quizGroup : groups) {
				
				for (int i = 0, associateQuestionSize = quizGroup.getItemCount(); i < associateQuestionSize; i++) {
					
					QuizItem quizItem = quizGroup.getItem(i);
					
					if (quizItem.getQuestion() == field) {
						return quizItem;
					}
					
				}

			}
			
		}
		
		return null;

		
	}


	/**
	 * Grades every group, then fires one appearance event with all the changed annotations;
	 * nothing is fired when nothing changed.
	 */
	public void markGrade() {
		
		List<QuizGroup> groups = lookupQuiz();
		
		if (AssignChecker.isEmpty(groups)) {
			return;
		}
		
		List<Annotation> changeds = new ArrayList<Annotation>();
		
		for (QuizGroup quizGroup : groups) {
			
			List<Annotation> associates = collectGroupAnnotations (quizGroup);
			
			if (AssignChecker.isAssigned(associates)) {
				changeds.addAll(associates);
			}
			
		}
		
		if (AssignChecker.isAssigned(changeds)) {
			
			AnnotationEvent e = new AnnotationEvent();
			e.currents = changeds;
			
			this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(e);
			
		}
		
	}
	
	
	/**
	 * Like markGrade(), but limited to groups with widgets on the page.
	 */
	public void markGrade(int page) {
		
		
		List<QuizGroup> groups = lookupQuiz(page);

		if (AssignChecker.isEmpty(groups)) {
			return;
		}
		
		List<Annotation> changeds = new ArrayList<Annotation>();
		
		for (QuizGroup quizGroup : groups) {
			
			List<Annotation> associates = collectGroupAnnotations (quizGroup);
			
			if (AssignChecker.isAssigned(associates)) {
				changeds.addAll(associates);
			}
			
		}
		
		if (AssignChecker.isAssigned(changeds)) {
			
			AnnotationEvent e = new AnnotationEvent();
			e.currents = changeds;
			
			this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(e);
			
		}
		
	}


	/**
	 * Grades one item and its chain. With collect false, the question mark is skipped, and only
	 * the correct answers may be drawn.
	 */
	public void markGrade(QuizItem quizItem, boolean collect) {
		
		List<Annotation> changeds = QuizService.this.gradeItemAnnotations(quizItem, collect);
		
		if (AssignChecker.isAssigned(changeds)) {
			
			AnnotationEvent e = new AnnotationEvent();
			e.currents = changeds;
			
			this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(e);
			
		}
		
	}


	/**
	 * Handles a tap on a toggle layer and returns every annotation whose state changed. Word-block
	 * layers never toggle here. The rule used depends on the group type, the tapped layer's
	 * independent flag and its reset-group number.
	 */
	public List<Annotation> onQuizToggleLayerTapped(Context context, Annotation annotation) {

		List<Annotation> changeds = new ArrayList<Annotation>();
		
		List<Annotation> others = this.getToggleLayerGroupOtherMembers(annotation);
		
		boolean hasOthers = AssignChecker.isAssigned(others);
		
		boolean isIndependent = annotation.isQuizToggleLayerGroupIndependent();
		boolean isCongo = QUIZ_TOGGLELAYER_GROUPTYPE_INUNISON_CHECK_VALUE.equals(annotation.getQuizToggleLayerGroupType());
		boolean isExclusive = QUIZ_TOGLLELAYER_GROUPTYPE_MUTUALLYEXCLUSIVE_CHECK_VALUE.equals(annotation.getQuizToggleLayerGroupType());
		
		int groupResetField = annotation.getQuizToggleLayerResetGroup();
		
		if (annotation.isQuizToggleLayerWordBlock()) {
			return changeds;
		}
		
		if (hasOthers && isCongo) {
			
			// Independent member of an in-unison group. It toggles, and the dependent visible
			// members without a reset group open only when it ended up open and no other
			// independent visible member is still closed. Otherwise they close.
			if (isIndependent) {
				
				boolean state = true;
				
				// After the toggle, state is true when the layer has just opened (so it is not an
				// auto target) and false when it has just closed.
				if (setToggleLayerState(context, annotation, ! annotation.isQuizToggleLayerOnState())) {
					changeds.add(annotation);
					if (!isAutoToggleTarget(annotation)) {
						state = true;
					} else {
						state = false;
					}
				}
				
				for (Annotation other : others) {
					
					if (isAutoToggleTarget(other)) {
						state = false;
						break;
					}
					
				}
				
				for (Annotation other : others) {
					
					boolean excluded = other.getQuizToggleLayerResetGroup() > 0 || 
							!other.isVisible() || 
							other.isQuizToggleLayerGroupIndependent()
							;
					
					if (excluded) {
						continue;
					}
					
					boolean p = setToggleLayerState(context, other, state);
					
					if (p) {
						changeds.add(other);
					}
					
				}
				
				
			} else {
				
				// Reset group 1 opens every other member that is not in reset group 2. Reset group
				// 2 closes every other member that is not in reset group 1. The tapped layer
				// itself is left as it is.
				if (groupResetField == 1) {
					
					for (Annotation other : others) {
						
						if (other.getQuizToggleLayerResetGroup() != 2) {
							
							boolean p = setToggleLayerState(context, other, true);
							if (p) {
								changeds.add(other);
							}
							
						}
						
					}
					
				} else if (groupResetField == 2) {
					
					for (Annotation other : others) {
						
						if (other.getQuizToggleLayerResetGroup() != 1) {
							
							boolean p = setToggleLayerState(context, other, false);
							if (p) {
								changeds.add(other);
							}
							
						}
						
					}
					
				} else {
					
					// A plain in-unison member toggles, and every other member follows its new
					// state.
					boolean p = setToggleLayerState(context, annotation, ! annotation.isQuizToggleLayerOnState());
					
					if (p) {
						changeds.add(annotation);
					}
					
					for (Annotation other : others) {
						
						p = setToggleLayerState(context, other, annotation.isQuizToggleLayerOnState());
						
						if (p) {
							changeds.add(other);
						}
						
					}
					
				}
				
			}
			
			
		} else if (hasOthers && !isIndependent && isExclusive) {

			// Exclusive group: tapping a closed member opens it and closes all the others; tapping
			// an open member just closes it.
			if (!annotation.isQuizToggleLayerOnState()) {
				
				boolean p = setToggleLayerState(context, annotation, true);
				
				if (p) {
					changeds.add(annotation);
				}
				
				for (Annotation other : others) {
					
					p = setToggleLayerState(context, other, false);
					
					if (p) {
						changeds.add(other);
					}
					
				}
				
			} else {
				if (setToggleLayerState(context, annotation, false)) {
					changeds.add(annotation);
				}
			}
			
			
		} else {
			
			// No group rule applies, so the layer simply toggles.
			boolean p = setToggleLayerState(context, annotation, ! annotation.isQuizToggleLayerOnState());
			
			if (p) {
				changeds.add(annotation);
			}

		}
		
		return changeds;
		
	}

	/**
	 * Opens the clicker and knowledge-tap layers on the page.
	 */
	public List<Annotation> openQuizToggleLayer(Context context, int page, boolean useKnowledgetap, boolean useClicker) {
		return changeStateQuizToggleLayer(context, page, useKnowledgetap, useClicker, false);
	}


	/**
	 * Clears the marks on the page's groups and also empties the value of every form field behind
	 * the changed widgets, then fires one event.
	 */
	public void resetGrade(int page) {
		
		List<QuizGroup> groups = lookupQuiz(page);

		if (AssignChecker.isEmpty(groups)) {
			return;
		}
		
		List<Annotation> changeds = new ArrayList<Annotation>();
		
		for (QuizGroup quizGroup : groups) {
			
			List<Annotation> associates = clearGroupAnnotations (quizGroup);
			
			if (AssignChecker.isAssigned(associates)) {
				changeds.addAll(associates);
			}
			
		}
		
		if (AssignChecker.isAssigned(changeds)) {
			
			for (Annotation a : changeds) {
				
				if (!(a instanceof FormFieldWidget)) {
					continue;
				}
				
				FormField field = ((FormFieldWidget) a).getField();
				
				if (field != null) {
					formService.setValue(field, null, false);
				}
			}
			
			AnnotationEvent e = new AnnotationEvent();
			e.currents = changeds;
			
			this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(e);
		}
		
		
		
	}
	
	
	/**
	 * Closes the clicker and knowledge-tap layers on the page.
	 */
	public List<Annotation> resetQuizToggleLayer(Context context, int page, boolean useKnowledgetap, boolean useClicker) {
		return changeStateQuizToggleLayer(context, page, useKnowledgetap, useClicker, true);
	}

	
	/**
	 * Writes the correct answers into the item's fields and fires one event for this item. Then it
	 * solves the chained next item, which fires its own event.
	 */
	public void solve(QuizItem quizItem) {

		String rightExportValue = getQuizCorrectAnswerInfo(quizItem);
		
		QuizType quizType = quizItem.getItemType();
		
		List<Annotation> changeds = new ArrayList<Annotation>();

		if (quizType == QuizType.MULTI_TEXT) {
			
			List<FormField> answerList = quizItem.getAnswers();
			
			// The i-th part of the correct value goes into the i-th text field.
			String[] answerTexts = rightExportValue.split("\\" + QuizService.QUIZ_MULTIANSWER_DELIMITER);
			
			for (int i = 0; i < answerList.size(); i++) {
				
				FormField answerField = answerList.get(i);
				
				List<Annotation> a = this.formService.setValue(answerField, answerTexts[i], false);
				
				if (AssignChecker.isAssigned(a)) {
					changeds.addAll(a);
				}
				
			}
			
		} else if (quizType == QuizType.MULTI_CHECK) {

			List<FormField> answerList = quizItem.getAnswers();
			
			String[] answerTexts = rightExportValue.split("\\" + QuizService.QUIZ_MULTIANSWER_DELIMITER);

			for (int i = 0; i < answerList.size(); i++) {
				
				FormField answerField = answerList.get(i);
				
				// Each check field is set to the export value of its first widget when that value
				// is among the correct parts; fields whose value is not correct are not changed.
				String exportValue = this.formService.getExportValue(answerField.getTitle(), 0);
				
				if (AssignChecker.inSilently(exportValue, answerTexts)) {
					
					List<Annotation> a = this.formService.setValue(answerField, exportValue, false);
					
					if (AssignChecker.isAssigned(a)) {
						changeds.addAll(a);
					}
					
				}
				
			}
			
		} else {
			
			// Single-answer types get the correct export value directly.
			FormField answerField = quizItem.getSingleAnswer();
			
			List<Annotation> a = this.formService.setValue(answerField, rightExportValue, false);
			
			if (AssignChecker.isAssigned(a)) {
				changeds.addAll(a);
			}
			
			
		}
		
		if (AssignChecker.isAssigned(changeds)) {
			
			AnnotationEvent e = new AnnotationEvent();
			e.currents = changeds;
			
			this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(e);
			
		}
		
		if (quizItem.hasNextQuestionGroupItem()) {
			solve(quizItem.getNextQuestionGroup());
		}
		
	}

	
	/**
	 * Shows an optional progress dialog and grades a temporary drag-and-drop group on a worker
	 * thread. Then, on the main thread, it fires one appearance event and runs the callback. The
	 * callback runs only when some annotation changed.
	 */
	public void uiInstantMarkGrade(Context context, final Annotation drop, final String quizGroupName, final List<FormField> draggers, final Runnable callback) {
		
		final ProgressDialog progressDialog = LibConfiguration.QUIZ_SHOW_PROCESSING_DIALOG
				? ProgressDialog.show(context, null, Message.PROCESSING, true, false, null) : null;
		
		Thread thread = new Thread() {

			@Override
			public void run() {
				
				long healthyTime = System.currentTimeMillis();
				
				final QuizGroup quizGroup = instantLookupQuizGroup(quizGroupName, drop, draggers);
				
				final List<Annotation> changeds = collectGroupAnnotations(quizGroup);
				
				// The work is padded to at least 100 milliseconds. Example: 30 ms of work is
				// followed by a 70 ms sleep; work over 100 ms has no sleep.
				healthyTime = System.currentTimeMillis() - healthyTime;
				
				healthyTime = 100 - healthyTime;
				
				if (healthyTime > 0) {
					
					try {
						Thread.sleep(healthyTime);
					} catch (Exception e) {
						LogUtil.e(e);
					}
					
				}
				
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				// The appearance event and the callback run on the main looper, not on this
				// worker.
				Handler handler = new Handler(Looper.getMainLooper());
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {

						if (AssignChecker.isAssigned(changeds)) {
							
							AnnotationEvent e = new AnnotationEvent();
							e.currents = changeds;
							
							pdf.getAnnotationService().fireAnnotationAppearenceChanged(e);
							
						}
						
						if (AssignChecker.isAssigned(changeds)) {
							callback.run();
						}
						
					}
					
				});		
						
				
			}
		};
		
		
		thread.start();
		
	}
	
	/**
	 * Same flow as uiInstantMarkGrade, but it clears the marks. On the main thread it also empties
	 * the fields behind the changed widgets before firing the event.
	 */
	public void uiInstantUnmarkGrade(Context context, final Annotation drop, final List<FormField> draggers, final Runnable callback) {
		
		final ProgressDialog progressDialog = LibConfiguration.QUIZ_SHOW_PROCESSING_DIALOG
				? ProgressDialog.show(context, null, Message.PROCESSING, true, false, null) : null;
		
		Thread thread = new Thread() {

			@Override
			public void run() {
				
				long healthyTime = System.currentTimeMillis();
				
				final QuizGroup quizGroup = instantLookupQuizGroup("", drop, draggers);
				
				final List<Annotation> changeds = clearGroupAnnotations (quizGroup);
				
				healthyTime = System.currentTimeMillis() - healthyTime;
				
				healthyTime = 100 - healthyTime;
				
				if (healthyTime > 0) {
					
					try {
						Thread.sleep(healthyTime);
					} catch (Exception e) {
						LogUtil.e(e);
					}
					
				}
				
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				Handler handler = new Handler(Looper.getMainLooper());
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {

						if (AssignChecker.isAssigned(changeds)) {
							
							for (Annotation a : changeds) {
								
								if (!(a instanceof FormFieldWidget)) {
									continue;
								}
								
								FormField field = ((FormFieldWidget) a).getField();
								
								if (field != null) {
									formService.setValue(field, null, false);
								}
								
							}
							
							AnnotationEvent e = new AnnotationEvent();
							e.currents = changeds;
							
							pdf.getAnnotationService().fireAnnotationAppearenceChanged(e);
							
						}
						
						if (AssignChecker.isAssigned(changeds)) {
							callback.run();
						}
						
					}
					
				});		
						
				
			}
		};
		
		
		thread.start();
		
	}



	/**
	 * Grades the groups on the page off the main thread, then runs the callback on the main thread
	 * whether or not anything changed. With the dialog option set, ThreadUtil runs the task behind
	 * the dialog.
	 */
	public void uiMarkGrade(Context context, int page, Runnable callback) {
		
		final int page_ = page;
		
		// The task has the same 100 ms minimum as the instant variants.
		Runnable processingTask = new Runnable() {
			
			@Override
			public void run() {
				
				long healthyTime = System.currentTimeMillis();
				
				final QuizService quizService = QuizService.this;
				
				quizService.markGrade(page_);
				
				healthyTime = System.currentTimeMillis() - healthyTime;
				
				healthyTime = 100 - healthyTime;
				
				if (healthyTime > 0) {
					
					try {
						Thread.sleep(healthyTime);
					} catch (Exception e) {
						LogUtil.e(e);
					}
					
				}
				
			}
		};
		
		if (LibConfiguration.QUIZ_SHOW_PROCESSING_DIALOG) {

			ThreadUtil.uiBackgroundExecuteWithProgressDialog(context, Message.PROCESSING, processingTask, callback);

		} else {
			
			final Runnable processingTask_ = processingTask;
			final Runnable callback_ = callback;
			
			Thread thread = new Thread() {

				@Override
				public void run() {
					
					processingTask_.run();
					
					Handler handler = new Handler(Looper.getMainLooper());
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							callback_.run();
						}
						
					});		
							
					
				}
			};
			
			
			thread.start();
			
		}
		
	}
	
	/**
	 * Same as the page version, but grades every group.
	 */
	public void uiMarkGrade(Context context, Runnable callback) {
		
		Runnable processingTask = new Runnable() {
			
			@Override
			public void run() {
				
				long healthyTime = System.currentTimeMillis();
				
				final QuizService quizService = QuizService.this;
				
				quizService.markGrade();
				
				healthyTime = System.currentTimeMillis() - healthyTime;
				
				healthyTime = 100 - healthyTime;
				
				if (healthyTime > 0) {
					
					try {
						Thread.sleep(healthyTime);
					} catch (Exception e) {
						LogUtil.e(e);
					}
					
				}
				
			}
		};
		
		if (LibConfiguration.QUIZ_SHOW_PROCESSING_DIALOG) {
			
			ThreadUtil.uiBackgroundExecuteWithProgressDialog(context, Message.PROCESSING, processingTask, callback);
			
		} else {
			
			final Runnable processingTask_ = processingTask;
			final Runnable callback_ = callback;
			
			Thread thread = new Thread() {
				
				@Override
				public void run() {
					
					processingTask_.run();
					
					Handler handler = new Handler(Looper.getMainLooper());
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							callback_.run();
						}
						
					});		
					
					
				}
			};
			
			
			thread.start();
			
		}
		
	}



	/**
	 * Clears the marks on the page's groups on a worker thread, padded to 100 ms, then dismisses
	 * the dialog and posts the callback. Field values stay.
	 */
	public void uiUnmarkGrade(Context context, final int page, Runnable callback) {
		
		ProgressDialog progressDialog = null;
		
		if (LibConfiguration.QUIZ_SHOW_PROCESSING_DIALOG) {
			progressDialog = ProgressDialog.show(context, null, Message.PROCESSING, true, false, null);
		}
		
		final QuizService quizService = QuizService.this;
		final ProgressDialog progressDialog_ = progressDialog;
		final Runnable callback_ = callback;
		
		Thread thread = new Thread() {
			
			@Override
			public void run() {
				
				long healthyTime = System.currentTimeMillis();
				
				quizService.unmarkGrade(page);
				
				healthyTime = System.currentTimeMillis() - healthyTime;
				
				healthyTime = 100 - healthyTime;
				
				if (healthyTime > 0) {
					
					try {
						Thread.sleep(healthyTime);
					} catch (Exception e) {
						LogUtil.e(e);
					}
					
				}
				
				if (progressDialog_ != null) {
					progressDialog_.dismiss();
				}
				
				Handler handler = new Handler(Looper.getMainLooper());
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						
						callback_.run();
						
					}
					
				});		
				
				
			}
		};
		
		
		thread.start();
		
	}



	/**
	 * Same as the page version, but clears every group.
	 */
	public void uiUnmarkGrade(Context context, Runnable callback) {
		
		ProgressDialog progressDialog = null;
		
		if (LibConfiguration.QUIZ_SHOW_PROCESSING_DIALOG) {
			progressDialog = ProgressDialog.show(context, null, Message.PROCESSING, true, false, null);
		}
		
		final QuizService quizService = QuizService.this;
		final Runnable callback_ = callback;
		final ProgressDialog progressDialog_ = progressDialog;
		
		Thread thread = new Thread() {
			
			@Override
			public void run() {
				
				long healthyTime = System.currentTimeMillis();
				
				quizService.unmarkGrade();
				
				healthyTime = System.currentTimeMillis() - healthyTime;
				
				healthyTime = 100 - healthyTime;
				
				if (healthyTime > 0) {
					
					try {
						Thread.sleep(healthyTime);
					} catch (Exception e) {
						LogUtil.e(e);
					}
					
				}
				
				if (progressDialog_ != null) {
					progressDialog_.dismiss();
				}
				
				Handler handler = new Handler(Looper.getMainLooper());
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						
						callback_.run();
						
					}
					
				});		
				
				
			}
		};
		
		
		thread.start();
		
	}



	/**
	 * Clears the marks and scores of all groups and fires one event. Field values are kept, unlike
	 * in resetGrade.
	 */
	public void unmarkGrade() {
		
		List<QuizGroup> groups = lookupQuiz();
		
		if (AssignChecker.isEmpty(groups)) {
			return;
		}
		
		List<Annotation> changeds = new ArrayList<Annotation>();
		
		for (QuizGroup quizGroup : groups) {
			
			List<Annotation> associates = clearGroupAnnotations (quizGroup);
			
			if (AssignChecker.isAssigned(associates)) {
				changeds.addAll(associates);
			}
			
		}
		
		if (AssignChecker.isAssigned(changeds)) {
			
			AnnotationEvent e = new AnnotationEvent();
			e.currents = changeds;
			this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(e);
			
		}
		
	}
	
	
	
	/**
	 * Same as unmarkGrade(), limited to groups with widgets on the page.
	 */
	public void unmarkGrade(int page) {
		
		List<QuizGroup> groups = lookupQuiz(page);
		
		if (AssignChecker.isEmpty(groups)) {
			return;
		}
		
		List<Annotation> changeds = new ArrayList<Annotation>();
		
		for (QuizGroup quizGroup : groups) {
			
			List<Annotation> associates = clearGroupAnnotations (quizGroup);
			
			if (AssignChecker.isAssigned(associates)) {
				changeds.addAll(associates);
			}
			
		}
		
		if (AssignChecker.isAssigned(changeds)) {
			
			AnnotationEvent e = new AnnotationEvent();
			e.currents = changeds;
			
			this.pdf.getAnnotationService().fireAnnotationAppearenceChanged(e);
			
		}
		
	}
	

	
	
	/**
	 * A v2 item name is the title minus the v2 prefix and the suffix. Example: the v2 prefix
	 * followed by "Item3.A.1" gives "Item3".
	 */
	public String v2GetQuizItemName(FormField field) {
		
		String title = field.getTitle();
		
		title = title.replace(QUIZ_V2_FIELDTITLE_ITEM_PREFIX, "");
		title = title.replaceAll("\\.[QA]$", "");
		title = title.replaceAll("\\.A\\..+$", "");
		
		return title;
	}

	/**
	 * v2 titles are recognised by their prefix alone.
	 */
	public boolean v2IsQuizItem(FormField field) {
		return field.getTitle().startsWith(QUIZ_V2_FIELDTITLE_ITEM_PREFIX);
	}
	
	
}
