/*
 * Describes one quiz item through plain getters and setters: the question button, the ordered
 * answer fields, its kind and grading result, its score and deduction, and answer-matching
 * options. Items of one question group are chained through previousQuestionGroup and
 * nextQuestionGroup, which are set separately, so a caller linking two items has to set both
 * directions itself.
 */
package udk.android.reader.pdf.quiz;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.form.ButtonField;
import udk.android.reader.pdf.form.FormField;

/**
 * 문항 하나: 문제 필드 (정답은 그 위젯의 export 값), 답 필드들, 배점, 선택 사항, 같은 문제 묶음의 앞뒤 문항.
 */
public class QuizItem {

	/**
	 * The kind of the item; it starts as UNKNOWN until setItemType is called.
	 */
	public enum QuizType { UNKNOWN, SINGLE_TEXT, SINGLE_RADIO, SINGLE_COMBO, MULTI_TEXT, MULTI_CHECK, LINE, SPOT_DIFFERENCE }

	/**
	 * The grading outcome; a new item is NOT_READY until setResult stores CORRECT or WRONG.
	 */
	public enum QuizResult { NOT_READY, CORRECT, WRONG }

	private String name;
	private ButtonField question;
	/**
	 * Answer fields in the order addAnswer received them; getAnswers returns this list itself, so
	 * changes made through it change the item.
	 */
	private List<FormField> answers = new ArrayList<FormField>();
	private QuizType itemType = QuizType.UNKNOWN;
	private QuizResult result = QuizResult.NOT_READY;
	/**
	 * Both values default to 0 until they are set.
	 */
	private double itemScore;
	private double itemDeduction;
	private boolean gradetimeShowCorrect;
	/**
	 * Both matching options default to false.
	 */
	private boolean optionAnswerIgnoreCase;
	private boolean optionAnswerIgnoreOrder;
	private String questionGroupName;
	/**
	 * Both links start null; null previous means this is the first item of its chain, and null
	 * next means it is the last.
	 */
	private QuizItem previousQuestionGroup;
	private QuizItem nextQuestionGroup;

	public QuizItem(String name) {
		this.name = name;
	}

	public String getName() { return name; }

	public ButtonField getQuestion() { return question; }

	public void setQuestion(ButtonField question) { this.question = question; }

	public List<FormField> getAnswers() { return answers; }

	public void addAnswer(FormField answer) { answers.add(answer); }

	/**
	 * 첫 답 필드 (없으면 null)
	 */
	public FormField getSingleAnswer() { return answers.isEmpty() ? null : answers.get(0); }

	public QuizType getItemType() { return itemType; }

	public void setItemType(QuizType itemType) { this.itemType = itemType; }

	public QuizResult getResult() { return result; }

	public void setResult(QuizResult result) { this.result = result; }

	public double getItemScore() { return itemScore; }

	public void setItemScore(double itemScore) { this.itemScore = itemScore; }

	public double getItemDeduction() { return itemDeduction; }

	public void setItemDeduction(double itemDeduction) { this.itemDeduction = itemDeduction; }

	public boolean isGradetimeShowCorrect() { return gradetimeShowCorrect; }

	public void setGradetimeShowCorrect(boolean gradetimeShowCorrect) { this.gradetimeShowCorrect = gradetimeShowCorrect; }

	public boolean isOptionAnswerIgnoreCase() { return optionAnswerIgnoreCase; }

	public void setOptionAnswerIgnoreCase(boolean optionAnswerIgnoreCase) { this.optionAnswerIgnoreCase = optionAnswerIgnoreCase; }

	public boolean isOptionAnswerIgnoreOrder() { return optionAnswerIgnoreOrder; }

	public void setOptionAnswerIgnoreOrder(boolean optionAnswerIgnoreOrder) { this.optionAnswerIgnoreOrder = optionAnswerIgnoreOrder; }

	public void setQuestionGroupName(String questionGroupName) { this.questionGroupName = questionGroupName; }

	/**
	 * Sets only the backward link; the other item's next link is left unchanged.
	 */
	public void setPrivousQuestionGroup(QuizItem previous) { this.previousQuestionGroup = previous; }

	public QuizItem getNextQuestionGroup() { return nextQuestionGroup; }

	/**
	 * Sets only the forward link; hasNextQuestionGroupItem turns true once it is non-null.
	 */
	public void setNextQuestionGroup(QuizItem next) { this.nextQuestionGroup = next; }

	public boolean hasNextQuestionGroupItem() { return nextQuestionGroup != null; }

	/**
	 * 문제 묶음에서 앞 문항이 없는 (첫) 문항인가
	 */
	public boolean isFirstItemQuestionGroup() { return previousQuestionGroup == null; }
}
