/*
 * Base for one document annotation. It keeps the page, rectangle, colours, flags, user data and
 * quiz state, and reads the quiz settings from the open PDF by page and refNo each time they are
 * asked for. Subclasses supply the type name and may turn on border width, interior colour or
 * delegated drawing. exportToXFDF writes the shared attributes and contents, then calls
 * exportDetailToXFDF for the parts specific to each type. Static helpers compute the bounds of
 * point lists and format colours and number lists.
 */
package udk.android.reader.pdf.annotation;

import android.graphics.RectF;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

import udk.android.reader.pdf.PDF;

/**
 * 문서의 주석 하나. 페이지는 1부터, pgPts 는 PDF 사용자 좌표의 /Rect {x1,y1,x2,y2},
 * argb 는 색과 투명도 (/C, /CA), refNo 는 열려 있는 동안 PDF 가 주석마다 주는 번호, 날짜는 PDF 날짜 문자열 그대로.
 * 문서에 쓰는 일은 PDF 의 add / update 멤버가 한다.
 */
public abstract class Annotation {

	protected PDF pdf;
	protected int page;
	protected double[] pgPts;
	private int refNo;
	private String nm, subject, author, contents, creationDate, m, apperanceName;
	/**
	 * argb starts as opaque black, with alpha in the top byte. innerArgb counts only when
	 * hasInnerArgb is set, as exportToXFDF checks.
	 */
	private int argb = 0xFF000000, innerArgb, highlightColor, borderStyle;
	/**
	 * visible starts true. Both quiz flags start false and change only through
	 * setQuizToggleLayerOnState.
	 */
	private boolean hasInnerArgb, locked, visible = true, detailLookuped, quizToggleLayerOnState, quizToggleLayerInvoked;
	private float borderWidth = 1f, positionXAdj;
	/**
	 * Insertion-ordered map. getUserDataList returns this same map, so callers read and change the
	 * live entries.
	 */
	private final Map<String, Object> userData = new LinkedHashMap<String, Object>();
	private QuizDrawingInfo quizDrawingInfo;

	public Annotation(PDF pdf, int page, double[] pgPts) {
		this.pdf = pdf;
		this.page = page;
		this.pgPts = pgPts;
	}

	/**
	 * PDF 의 /Subtype 이자 XFDF 의 태그 이름
	 */
	public abstract String getTypeName();

	/**
	 * 새 주석의 기본 제목
	 */
	public String getDisplayedTypeName() { return getTypeName(); }

	/**
	 * Defaults a subclass overrides: no border width, no interior colour, removable, and drawing
	 * not delegated.
	 */
	public boolean isBorderWidthUsable() { return false; }

	public boolean isInnerColorUsable() { return false; }

	public boolean isRemovable() { return true; }

	public boolean isDelegatedDraw() { return false; }

	/**
	 * 페이지 위 화면 사각형 (zoom 1 = 페이지 포인트)
	 */
	public RectF area(float zoom) {
		// A missing rectangle gives an empty RectF without calling into PDF.
		return pgPts == null ? new RectF() : pdf.viewRect(page, zoom, pgPts);
	}

	public int getPage() { return page; }
	public void setPage(int page) { this.page = page; }
	public double[] getPgPts() { return pgPts; }
	public void setPgPts(double[] pgPts) { this.pgPts = pgPts; }
	public int getRefNo() { return refNo; }
	public void setRefNo(int refNo) { this.refNo = refNo; }
	public String getNm() { return nm; }
	public void setNm(String nm) { this.nm = nm; }
	public String getSubject() { return subject; }
	public void setSubject(String subject) { this.subject = subject; }
	public String getAuthor() { return author; }
	public void setAuthor(String author) { this.author = author; }
	public String getContents() { return contents; }
	public void setContents(String contents) { this.contents = contents; }
	public String getCreationDate() { return creationDate; }
	public void setCreationDate(String creationDate) { this.creationDate = creationDate; }
	public String getM() { return m; }
	public void setM(String m) { this.m = m; }
	public String getApperanceName() { return apperanceName; }
	public void setApperanceName(String apperanceName) { this.apperanceName = apperanceName; }
	public int getArgb() { return argb; }
	public void setArgb(int argb) { this.argb = argb; }
	/**
	 * The unsigned shift keeps alpha between 0 and 255: argb 0x80FF0000 gives 128.
	 */
	public int getAlpha() { return argb >>> 24; }
	/**
	 * Replaces only the top byte, so callers pass 0 to 255: argb 0xFF00FF00 with alpha 0x40
	 * becomes 0x4000FF00.
	 */
	public void setAlpha(int alpha) { this.argb = (argb & 0xFFFFFF) | (alpha << 24); }
	public int getInnerArgb() { return innerArgb; }
	public void setInnerArgb(int innerArgb) { this.innerArgb = innerArgb; }
	public boolean hasInnerArgb() { return hasInnerArgb; }
	public void setHasInnerArgb(boolean hasInnerArgb) { this.hasInnerArgb = hasInnerArgb; }
	public void setHighlightColor(int highlightColor) { this.highlightColor = highlightColor; }
	public float getBorderWidth() { return borderWidth; }
	public void setBorderWidth(float borderWidth) { this.borderWidth = borderWidth; }
	public void setBorderStyle(int borderStyle) { this.borderStyle = borderStyle; }
	public boolean isLocked() { return locked; }
	public void setLocked(boolean locked) { this.locked = locked; }
	public boolean isVisible() { return visible; }
	public void setVisible(boolean visible) { this.visible = visible; }
	public boolean isDetailLookuped() { return detailLookuped; }
	public void setDetailLookuped(boolean detailLookuped) { this.detailLookuped = detailLookuped; }
	public float getPositionXAdj() { return positionXAdj; }
	public void setPositionXAdj(float positionXAdj) { this.positionXAdj = positionXAdj; }
	public void resetAdj() { this.positionXAdj = 0; }
	public Map<String, Object> getUserDataList() { return userData; }
	public void setUserData(String key, Object value) { userData.put(key, value); }
	public QuizDrawingInfo getQuizDrawingInfo() { return quizDrawingInfo; }
	public void setQuizDrawingInfo(QuizDrawingInfo info) { this.quizDrawingInfo = info; }

	/**
	 * 퀴즈 값: 주석 사전의 EZPDF_TOGGLELAYER.* 키 (없으면 null)
	 */
	protected String quizValue(String key) {
		// The annotation is looked up by page and by refNo as a string, so every call reads the
		// open document and nothing is cached.
		return pdf.getAnnotationNameValue(page, String.valueOf(refNo), key);
	}

	public boolean isQuizToggleLayer() { return quizValue("EZPDF_TOGGLELAYER.ACTION") != null; }
	/**
	 * The literal is the receiver, so a missing key (null) gives false. Matching is case-sensitive
	 * against Toggle, Clicker and Puzzle.
	 */
	public boolean isQuizToggleLayerKnowledgeTap() { return "Toggle".equals(quizValue("EZPDF_TOGGLELAYER.ACTION")); }
	public boolean isQuizToggleLayerClicker() { return "Clicker".equals(quizValue("EZPDF_TOGGLELAYER.ACTION")); }
	public boolean isQuizToggleLayerWordBlock() { return "Puzzle".equals(quizValue("EZPDF_TOGGLELAYER.ACTION")); }
	public boolean isQuizTTSTarget() { return "Yes".equals(quizValue("EZPDF_TOGGLELAYER.TTS")); }
	public boolean isQuizToggleLayerInitialHidden() { return "Yes".equals(quizValue("EZPDF_TOGGLELAYER.INITIALHIDDEN")); }
	public boolean isQuizToggleLayerGroupIndependent() { return "Yes".equals(quizValue("EZPDF_TOGGLELAYER.INDEPENDENT")); }
	public String getQuizToggleLayerGroupName() { return quizValue("EZPDF_TOGGLELAYER.GROUP"); }
	public String getQuizToggleLayerGroupType() { return quizValue("EZPDF_TOGGLELAYER.GROUPTYPE"); }
	public int getQuizToggleLayerResetGroup() {
		String v = quizValue("EZPDF_TOGGLELAYER.RESETGROUP");
		// A missing key gives 0. Surrounding spaces are trimmed, but a non-numeric value throws
		// NumberFormatException.
		return v == null ? 0 : Integer.parseInt(v.trim());
	}
	public boolean isQuizToggleLayerOnState() { return quizToggleLayerOnState; }
	public void setQuizToggleLayerOnState(boolean on) {
		// Any call, even one that repeats the current state, marks the layer as invoked, and no
		// shown member clears that mark.
		this.quizToggleLayerOnState = on;
		this.quizToggleLayerInvoked = true;
	}

	/**
	 * 이 층을 한 번이라도 켜거나 껐는가
	 */
	public boolean isQuizToggleLayerInvoked() { return quizToggleLayerInvoked; }

	/**
	 * XFDF 요소로 쓴다 (AnnotationService.importAnnotation 의 반대): 공통 속성과 내용, 그리고 종류마다의 것.
	 */
	public void exportToXFDF(AnnotationService as, Element e) {
		// XFDF counts pages from 0 while this object counts from 1, so page 3 is written as 2.
		e.setAttribute("page", String.valueOf(page - 1));
		if(nm != null) e.setAttribute("name", nm);
		// Writes only the first four numbers; a non-null pgPts must hold at least four.
		if(pgPts != null) e.setAttribute("rect", pgPts[0] + "," + pgPts[1] + "," + pgPts[2] + "," + pgPts[3]);
		if(subject != null) e.setAttribute("subject", subject);
		if(author != null) e.setAttribute("title", author);
		// hex drops alpha, and opacity carries it as a fraction: alpha 128 is written as about
		// 0.50196.
		e.setAttribute("color", hex(argb));
		e.setAttribute("opacity", String.valueOf(getAlpha() / 255d));
		if(creationDate != null) e.setAttribute("creationdate", creationDate);
		if(m != null) e.setAttribute("date", m);
		// Width and interior colour are written only for subclasses that enable them; interior
		// colour also needs hasInnerArgb.
		if(isBorderWidthUsable()) e.setAttribute("width", String.valueOf(borderWidth));
		if(isInnerColorUsable() && hasInnerArgb) e.setAttribute("interior-color", hex(innerArgb));
		// Contents goes into a child element, not an attribute, with its text set as the element's
		// content.
		if(contents != null) {
			Element c = e.getOwnerDocument().createElement("contents");
			c.setTextContent(contents);
			e.appendChild(c);
		}
		// Output specific to the type comes last, after the common attributes and the contents
		// element.
		exportDetailToXFDF(as, e);
	}

	/**
	 * 종류마다의 XFDF 속성과 요소
	 */
	protected void exportDetailToXFDF(AnnotationService as, Element e) {}

	protected static String hex(int argb) {
		// Keeps the low 24 bits as six uppercase hex digits: 0x80FF8000 gives #FF8000.
		return String.format("#%06X", argb & 0xFFFFFF);
	}

	/**
	 * 점들 {x,y,x,y...} 을 둘러싼 {x1,y1,x2,y2} (점이 없으면 null)
	 */
	public static double[] bounds(double[]... pts) {
		// Starts as an inverted box, so the first point sets all four sides.
		double[] r = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for(double[] p : pts) {
			// Reads whole x,y pairs only; a trailing odd number is ignored.
			for(int i = 0; i + 1 < p.length; i += 2) {
				r[0] = Math.min(r[0], p[i]);
				r[1] = Math.min(r[1], p[i + 1]);
				r[2] = Math.max(r[2], p[i]);
				r[3] = Math.max(r[3], p[i + 1]);
			}
		}
		// If no pair was seen, min stays above max and null is returned. {1,5,3,2} gives
		// {1,2,3,5}.
		return r[0] <= r[2] ? r : null;
	}

	/**
	 * 수들을 쉼표로, 점(x,y)과 점 사이는 pointSep 으로 잇는다
	 */
	protected static String join(double[] v, String pointSep) {
		StringBuilder sb = new StringBuilder();
		// Nothing goes before the first value, a comma goes inside a pair, and pointSep goes
		// before each even index: {1,2,3,4} with ";" gives 1.0,2.0;3.0,4.0.
		for(int i = 0; i < v.length; i++) sb.append(i == 0 ? "" : i % 2 == 0 ? pointSep : ",").append(v[i]);
		return sb.toString();
	}
}
