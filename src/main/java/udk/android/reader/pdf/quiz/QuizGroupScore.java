package udk.android.reader.pdf.quiz;

import udk.android.reader.pdf.form.FormField;

/**
 * 묶음의 점수: 점수를 쓸 필드, 그 서식, 만점
 */
public class QuizGroupScore {

	private FormField score;
	private String format;
	private double perfectScore;
	private boolean questionHasIndependentScore;

	public FormField getScore() { return score; }
	public void setScore(FormField score) { this.score = score; }
	public String getFormat() { return format; }
	public void setFormat(String format) { this.format = format; }
	public double getPerfectScore() { return perfectScore; }
	public void setPerfectScore(double perfectScore) { this.perfectScore = perfectScore; }
	public boolean isQuestionHasIndependentScore() { return questionHasIndependentScore; }
	public void setQuestionHasIndependentScore(boolean b) { this.questionHasIndependentScore = b; }
}
