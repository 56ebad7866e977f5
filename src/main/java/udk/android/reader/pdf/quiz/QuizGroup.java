/*
 * Groups quiz items under one name in insertion order, together with an optional area field and a
 * score setting. Items are held in a plain list with no check for duplicates, so the same item can
 * be added twice.
 */
package udk.android.reader.pdf.quiz;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.form.FormField;

/**
 * 한 묶음의 문항들 (넣은 차례대로), 묶음 영역 필드와 점수
 */
public class QuizGroup {

	private String groupName;
	private List<QuizItem> items = new ArrayList<QuizItem>();
	private FormField groupArea;
	private QuizGroupScore groupScore;

	public QuizGroup(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() { return groupName; }

	public void addItem(QuizItem item) { items.add(item); }

	/**
	 * Removes only the first equal occurrence, through List.remove(Object); nothing happens when
	 * the item is absent.
	 */
	public void removeItem(QuizItem item) { items.remove(item); }

	public boolean contains(QuizItem item) { return items.contains(item); }

	public int getItemCount() { return items.size(); }

	public QuizItem getItem(int index) { return items.get(index); }

	/**
	 * 이름으로 찾는다 (없으면 null)
	 */
	public QuizItem find(String name) {
		// Linear search in insertion order, so the first item whose name equals the argument wins
		// when names repeat.
		for (QuizItem item : items) {
			if (item.getName().equals(name)) return item;
		}
		return null;
	}

	public FormField getGroupArea() { return groupArea; }

	public void setGroupArea(FormField groupArea) { this.groupArea = groupArea; }

	public QuizGroupScore getGroupScore() { return groupScore; }

	public void setGroupScore(QuizGroupScore groupScore) { this.groupScore = groupScore; }
}
