/*
 * Settings for a group's score: the form field that shows the score, the perfect score, whether
 * each question scores independently, and a text format string.
 */
package udk.android.reader.pdf.quiz;

import udk.android.reader.pdf.form.FormField;

/**
 * 묶음 점수: 점수를 쓸 필드, 만점, 점수 글 형식
 */
public class QuizGroupScore {

	private FormField score;
	/**
	 * Defaults to 0 until setPerfectScore is called.
	 */
	private double perfectScore;
	private boolean questionHasIndependentScore;
	/**
	 * Stays null until setFormat is called.
	 */
	private String format;

	public FormField getScore() { return score; }

	public void setScore(FormField score) { this.score = score; }

	public double getPerfectScore() { return perfectScore; }

	public void setPerfectScore(double perfectScore) { this.perfectScore = perfectScore; }

	public void setQuestionHasIndependentScore(boolean questionHasIndependentScore) { this.questionHasIndependentScore = questionHasIndependentScore; }

	public String getFormat() { return format; }

	public void setFormat(String format) { this.format = format; }
}
