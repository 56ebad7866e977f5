/*
 * Plain holder of the marks used to draw a graded quiz answer over an annotation. Each field
 * starts as false, 0 or null and changes only through its setter.
 */
package udk.android.reader.pdf.annotation;

/**
 * 채점한 퀴즈 답을 주석 위에 그릴 때의 표시 (맞음, 틀림, 정답 보기, 번호, 글)
 */
public class QuizDrawingInfo {
	/**
	 * correct and incorrect are separate flags, so both or neither can be set.
	 */
	private boolean correct, incorrect, correctOption;
	private int index;
	private String text;

	public boolean isCorrect() { return correct; }
	public void setCorrect(boolean correct) { this.correct = correct; }
	public boolean isIncorrect() { return incorrect; }
	public void setIncorrct(boolean incorrect) { this.incorrect = incorrect; }
	public boolean isCorrectOption() { return correctOption; }
	public void setCorrectOption(boolean correctOption) { this.correctOption = correctOption; }
	public int getIndex() { return index; }
	public void setIndex(int index) { this.index = index; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
}
