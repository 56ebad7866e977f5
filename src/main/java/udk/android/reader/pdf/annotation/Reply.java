/*
 * Reply note stored with type Text but shown as Reply. It is built with no rectangle of its own
 * and holds the parent's name and reference number. Nested replies are kept in a list that is
 * returned by reference for callers to fill.
 */
package udk.android.reader.pdf.annotation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;

/**
 * 주석에 단 답글 (/Text 에 /IRT). inReplyTo 는 부모의 이름 (/NM), replies 는 이 답글에 단 답글들.
 */
public class Reply extends Annotation {

	private String inReplyTo;
	private int parentRefNo;
	private final List<Reply> replies = new ArrayList<Reply>();

	public Reply(PDF pdf, int page) { super(pdf, page, null); }

	@Override
	public String getTypeName() { return "Text"; }

	@Override
	public String getDisplayedTypeName() { return "Reply"; }

	public String getInReplyTo() { return inReplyTo; }
	public void setInReplyTo(String nm) { this.inReplyTo = nm; }

	public int getParentRefNo() { return parentRefNo; }
	public void setParentRefNo(int refNo) { this.parentRefNo = refNo; }

	public boolean hasReplies() { return replies.isEmpty() == false; }
	public List<Reply> getReplies() { return replies; }

	@Override
	protected void exportDetailToXFDF(AnnotationService as, Element e) {
		if(inReplyTo != null) e.setAttribute("inreplyto", inReplyTo);
		// replyType is always written; inreplyto is written only when a parent name is set.
		e.setAttribute("replyType", "reply");
	}
}
