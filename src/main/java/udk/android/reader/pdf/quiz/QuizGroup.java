package udk.android.reader.pdf.quiz;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.form.FormField;

/**
 * 퀴즈 묶음 (EZPDFTEST_<묶음>.*): 문항들을 넣은 순서대로, 답 영역 필드, 점수
 */
public class QuizGroup {

	private final String groupName;
	private final List<QuizItem> items = new ArrayList<QuizItem>();
	private FormField groupArea;
	private QuizGroupScore groupScore;

	public QuizGroup(String groupName) { this.groupName = groupName; }

	public String getGroupName() { return groupName; }
	public void addItem(QuizItem item) { items.add(item); }
	public void removeItem(QuizItem item) { items.remove(item); }
	public boolean contains(QuizItem item) { return items.contains(item); }
	public int getItemCount() { return items.size(); }
	public QuizItem getItem(int index) { return items.get(index); }

	public QuizItem find(String itemName) {
		for(QuizItem i : items) if(i.getItemName().equals(itemName)) return i;
		return null;
	}

	public FormField getGroupArea() { return groupArea; }
	public void setGroupArea(FormField groupArea) { this.groupArea = groupArea; }
	public QuizGroupScore getGroupScore() { return groupScore; }
	public void setGroupScore(QuizGroupScore groupScore) { this.groupScore = groupScore; }
}
