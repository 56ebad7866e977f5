package udk.android.reader.pdf.quiz;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.form.ButtonField;
import udk.android.reader.pdf.form.FormField;

/**
 * 퀴즈 문항: 문제 단추, 답 필드들, 종류, 점수, 채점 결과. 여러 문제로 된 문항은 앞뒤 문항으로 이어진다.
 */
public class QuizItem {

	public enum QuizType { UNKNOWN, SINGLE_TEXT, SINGLE_RADIO, SINGLE_COMBO, MULTI_TEXT, MULTI_CHECK, LINE, SPOT_DIFFERENCE }

	public enum QuizResult { NOT_READY, CORRECT, WRONG }

	private final String itemName;
	private final List<FormField> answers = new ArrayList<FormField>();
	private ButtonField question;
	private QuizType itemType = QuizType.UNKNOWN;
	private QuizResult result = QuizResult.NOT_READY;
	private double itemScore, itemDeduction;
	private boolean gradetimeShowCorrect, optionAnswerIgnoreCase, optionAnswerIgnoreOrder;
	private QuizItem next, previous;
	private String questionGroupName;

	public QuizItem(String itemName) { this.itemName = itemName; }

	public String getItemName() { return itemName; }
	public List<FormField> getAnswers() { return answers; }
	public void addAnswer(FormField answer) { answers.add(answer); }
	public FormField getSingleAnswer() { return answers.isEmpty() ? null : answers.get(0); }
	public ButtonField getQuestion() { return question; }
	public void setQuestion(ButtonField question) { this.question = question; }
	public QuizType getItemType() { return itemType; }
	public void setItemType(QuizType itemType) { this.itemType = itemType; }
	public QuizResult getResult() { return result; }
	public void setResult(QuizResult result) { this.result = result; }
	public double getItemScore() { return itemScore; }
	public void setItemScore(double itemScore) { this.itemScore = itemScore; }
	public double getItemDeduction() { return itemDeduction; }
	public void setItemDeduction(double itemDeduction) { this.itemDeduction = itemDeduction; }
	public boolean isGradetimeShowCorrect() { return gradetimeShowCorrect; }
	public void setGradetimeShowCorrect(boolean b) { this.gradetimeShowCorrect = b; }
	public boolean isOptionAnswerIgnoreCase() { return optionAnswerIgnoreCase; }
	public void setOptionAnswerIgnoreCase(boolean b) { this.optionAnswerIgnoreCase = b; }
	public boolean isOptionAnswerIgnoreOrder() { return optionAnswerIgnoreOrder; }
	public void setOptionAnswerIgnoreOrder(boolean b) { this.optionAnswerIgnoreOrder = b; }
	public QuizItem getNextQuestionGroup() { return next; }
	public void setNextQuestionGroup(QuizItem next) { this.next = next; }
	public void setPrivousQuestionGroup(QuizItem previous) { this.previous = previous; }
	public boolean hasNextQuestionGroupItem() { return next != null; }
	public boolean isFirstItemQuestionGroup() { return previous == null; }
	public String getQuestionGroupName() { return questionGroupName; }
	public void setQuestionGroupName(String name) { this.questionGroupName = name; }
}
