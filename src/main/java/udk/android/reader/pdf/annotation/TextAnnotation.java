/*
 * Sticky note with an icon name. On XFDF export it writes the icon and copies each user-data entry
 * whose key starts with EX_ and whose value is not null into a user-properties child. Each copied
 * entry is tagged as integer or string.
 */
package udk.android.reader.pdf.annotation;

import java.util.Map;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.TextAnnotationUserData;

/**
 * 메모 (/Text). name 은 아이콘 이름 (/Name), 사용자 데이터 EX_* 는 XFDF 의 user-properties 로 오간다.
 */
public class TextAnnotation extends MarkupAnnotation {

	public static final String[] NAMES = { "Comment", "Key", "Note", "Help", "NewParagraph", "Paragraph", "Insert" };

	private String name;

	public TextAnnotation(PDF pdf, int page, double[] pgPts, String name) {
		super(pdf, page, pgPts);
		this.name = name;
	}

	@Override
	public String getTypeName() { return "Text"; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	@Override
	protected void exportDetailToXFDF(AnnotationService as, Element e) {
		if(name != null) e.setAttribute("icon", name);
		// Created only when needed, so the user-properties element appears only if at least one
		// entry qualifies.
		Element props = null;
		for(Map.Entry<String, Object> u : getUserDataList().entrySet()) {
			if(u.getKey().startsWith("EX_") == false || u.getValue() == null) continue;
			if(props == null) props = (Element) e.appendChild(e.getOwnerDocument().createElement(TextAnnotationUserData.KEY_ELEMENT_USER_PROPERTIES));
			Element p = e.getOwnerDocument().createElement(u.getKey());
			// Only Integer values are tagged integer; any other value, such as a Long, is tagged
			// string.
			p.setAttribute(TextAnnotationUserData.KEY_ELEMENT_DATA_TYPE, u.getValue() instanceof Integer ? TextAnnotationUserData.KEY_DATA_TYPE_INTEGER : TextAnnotationUserData.KEY_DATA_TYPE_STRING);
			p.setTextContent(TextAnnotationUserData.convertToStringWithType(u.getValue()));
			props.appendChild(p);
		}
	}
}
