package udk.android.reader.pdf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.util.LogUtil;

/**
 * PDF 문서. 문서 엔진의 일(열기, 페이지, 렌더링, 텍스트, 개요, 링크)은 Apache PDFBox 가 한다.
 * 페이지 번호는 1부터, 페이지 좌표는 PDF 사용자 좌표 (원점 왼쪽 아래, y 는 위로) 이고,
 * 화면 좌표는 페이지 왼쪽 위를 원점으로 zoom 배 (zoom 1 = 1 포인트 1 픽셀) 한 것이다.
 * 검색은 작업 쓰레드에서 부르므로 문서를 다루는 멤버는 이 객체에 동기화된다. 리스너는 잠금 밖에서 부른다.
 */
public class PDF {

	public enum OpenFrom { File, Stream, FastopenStream }

	private final List<PDFListener> listeners = new CopyOnWriteArrayList<PDFListener>();
	private final TextSearchService textSearchService;
	private PDDocument doc;
	private PDFRenderer renderer;
	private OpenFrom openFrom;
	private int bookDirection = 1; // 1 왼쪽에서 오른쪽, 2 오른쪽에서 왼쪽
	private int page = 1;
	private float zoom = 1f;
	private String uidForOpenTime;
	private String uidForCurrentStateCaching = UUID.randomUUID().toString();
	private final Map<Integer, PageText> pageTexts = new HashMap<Integer, PageText>();

	public PDF() {
		this.textSearchService = new TextSearchService(this);
	}

	public void addListener(PDFListener l) {
		if(listeners.contains(l) == false) listeners.add(l);
	}

	public void removeListener(PDFListener l) {
		listeners.remove(l);
	}

	/**
	 * 파일에서 연다
	 */
	public void open(String path) throws PDFException {
		try {
			open(Loader.loadPDF(new File(path)), OpenFrom.File);
		} catch (IOException e) {
			throw new PDFException("cannot open " + path, e);
		}
	}

	/**
	 * 스트림에서 연다. 내용은 메모리에만 두고 파일로 쓰지 않는다 (복호화된 DRM 스트림).
	 */
	public void open(InputStream in) throws PDFException {
		try {
			open(Loader.loadPDF(new RandomAccessReadBuffer(in)), OpenFrom.Stream);
		} catch (IOException e) {
			throw new PDFException("cannot open stream", e);
		}
	}

	private void open(PDDocument newDoc, OpenFrom from) {
		close();
		synchronized(this) {
			this.doc = newDoc;
			this.renderer = new PDFRenderer(newDoc);
			this.openFrom = from;
			this.page = 1;
			this.uidForOpenTime = UUID.randomUUID().toString();
			this.uidForCurrentStateCaching = UUID.randomUUID().toString();
		}
		for(PDFListener l : listeners) l.onOpen(new PDFEvent());
		for(PDFListener l : listeners) l.onPDFReady(new PDFEvent());
	}

	public void close() {
		synchronized(this) {
			if(doc == null) return;
			try {
				doc.close();
			} catch (IOException e) {
				LogUtil.e(e);
			}
			doc = null;
			renderer = null;
			pageTexts.clear();
			uidForCurrentStateCaching = UUID.randomUUID().toString();
		}
		for(PDFListener l : listeners) l.onClose(new PDFEvent());
	}

	public synchronized boolean isOpened() { return doc != null; }

	public synchronized int getPageCount() { return doc == null ? 0 : doc.getNumberOfPages(); }

	public synchronized boolean isValidPage(int page) { return page >= 1 && page <= getPageCount(); }

	/**
	 * 현재 페이지 (1부터)
	 */
	public synchronized int getPage() { return page; }

	/**
	 * 현재 페이지를 바꾼다. 바뀌면 페이지 이벤트(pageEvented)로 상태 변경을 알린다.
	 */
	public void updatePage(int page) {
		if(isValidPage(page) == false || page == getPage()) return;
		PDFEvent ev = new PDFEvent();
		ev.pageEvented = true;
		for(PDFListener l : listeners) l.onStatusChanging(ev);
		synchronized(this) { this.page = page; }
		for(PDFListener l : listeners) l.onStatusChanged(ev);
	}

	public synchronized float getZoom() { return zoom; }

	public synchronized void setZoom(float zoom) { this.zoom = zoom; }

	public OpenFrom getOpenFrom() { return openFrom; }

	public synchronized void setBookDirection(int direction) { this.bookDirection = direction; }

	/**
	 * 두 쪽 보기에서 펼침의 앞쪽 페이지인가 (표지가 있으면 표지는 홀로, 2-3, 4-5 ...; 없으면 1-2, 3-4 ...)
	 */
	private static boolean isFirstInDoublePageView(int page) {
		return LibConfiguration.DOUBLE_PAGE_COVER_EXISTS ? page % 2 == 0 : page % 2 == 1;
	}

	/**
	 * 두 쪽 보기에서 왼쪽에 놓이는가: 앞쪽 페이지는 왼쪽에서 오른쪽으로 읽을 때 왼쪽, 반대로 읽을 때 오른쪽이다.
	 */
	public synchronized boolean isLeftInDoublePageView(int page) {
		return isFirstInDoublePageView(page) == (bookDirection != 2);
	}

	/**
	 * 두 쪽 보기에서 함께 보이는 페이지 (없으면 0)
	 */
	public synchronized int getOtherPageInDoublePageView(int page) {
		int other = isFirstInDoublePageView(page) ? page + 1 : page - 1;
		return isValidPage(other) ? other : 0;
	}

	public TextSearchService getTextSearchService() { return textSearchService; }

	/**
	 * 열 때마다 바뀌는 키
	 */
	public synchronized String getUnsafeUidForOpenTime() { return uidForOpenTime; }

	/**
	 * 캐시한 문서 데이터가 낡을 때(열기, 닫기) 바뀌는 키. 열기 전에도 null 이 아니다.
	 */
	public synchronized String getUnsafeUidForCurrentStateCaching() { return uidForCurrentStateCaching; }

	private PDRectangle box(int page) {
		return doc.getPage(page - 1).getCropBox();
	}

	/**
	 * 보이는 페이지 폭 (90, 270 도 회전한 페이지는 높이와 바뀐다)
	 */
	public synchronized float getPageWidth(int page) { return doc.getPage(page - 1).getRotation() % 180 == 0 ? box(page).getWidth() : box(page).getHeight(); }

	public synchronized float getPageHeight(int page) { return doc.getPage(page - 1).getRotation() % 180 == 0 ? box(page).getHeight() : box(page).getWidth(); }

	public synchronized float getPageWidth100() { return getPageWidth(page); }

	public synchronized float getPageHeight100() { return getPageHeight(page); }

	/**
	 * 화면 사각형 → 페이지 좌표 {x1,y1,x2,y2}
	 */
	public synchronized double[] pgPts(int page, float zoom, RectF viewRect) {
		PDRectangle b = box(page);
		return new double[] { b.getLowerLeftX() + viewRect.left / zoom, b.getUpperRightY() - viewRect.bottom / zoom,
				b.getLowerLeftX() + viewRect.right / zoom, b.getUpperRightY() - viewRect.top / zoom };
	}

	/**
	 * 페이지 좌표 {x1,y1,x2,y2} → 화면 사각형
	 */
	public synchronized RectF viewRect(int page, float zoom, double[] pgPts) {
		PDRectangle b = box(page);
		return new RectF((float) (Math.min(pgPts[0], pgPts[2]) - b.getLowerLeftX()) * zoom, (float) (b.getUpperRightY() - Math.max(pgPts[1], pgPts[3])) * zoom,
				(float) (Math.max(pgPts[0], pgPts[2]) - b.getLowerLeftX()) * zoom, (float) (b.getUpperRightY() - Math.min(pgPts[1], pgPts[3])) * zoom);
	}

	/**
	 * 페이지를 zoom 배로 그린다. part 가 있으면 (zoom 배 한 페이지 위의 화면 사각형) 그 부분만 그린다.
	 */
	public synchronized Bitmap render(int page, float zoom, Rect part) {
		if(isValidPage(page) == false) return null;
		try {
			BufferedImage image;
			if(part == null) {
				image = renderer.renderImage(page - 1, zoom);
			} else {
				image = new BufferedImage(part.width(), part.height(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setBackground(Color.WHITE);
				g.clearRect(0, 0, part.width(), part.height());
				g.translate(-part.left, -part.top);
				renderer.renderPageToGraphics(page - 1, g, zoom, zoom, RenderDestination.VIEW);
				g.dispose();
			}
			int w = image.getWidth(), h = image.getHeight();
			int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(argb, 0, w, 0, 0, w, h);
			return bitmap;
		} catch (IOException e) {
			LogUtil.e(e);
			return null;
		}
	}

	/**
	 * 문서 개요(목차)를 XML 로: &lt;outlines&gt;&lt;outline page="" title="" open="0|1"&gt;...&lt;/outline&gt;&lt;/outlines&gt;. 없으면 null.
	 */
	public synchronized String getOutline() {
		if(doc == null || doc.getDocumentCatalog().getDocumentOutline() == null) return null;
		StringBuilder xml = new StringBuilder("<outlines>");
		appendOutline(xml, doc.getDocumentCatalog().getDocumentOutline());
		return xml.append("</outlines>").toString();
	}

	private void appendOutline(StringBuilder xml, PDOutlineNode node) {
		for(PDOutlineItem item : node.children()) {
			int dest = 0;
			try {
				PDPage p = item.findDestinationPage(doc);
				if(p != null) dest = doc.getPages().indexOf(p) + 1;
			} catch (IOException e) {
				LogUtil.e(e);
			}
			xml.append("<outline page=\"").append(dest).append("\" title=\"").append(escape(item.getTitle()))
				.append("\" open=\"").append(item.isNodeOpen() ? 1 : 0).append("\">");
			appendOutline(xml, item);
			xml.append("</outline>");
		}
	}

	private static String escape(String s) {
		if(s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * 페이지의 링크들 (페이지로 가는 것과 URI 인 것)
	 */
	public synchronized List<Link> getLinks(int page) {
		List<Link> links = new ArrayList<Link>();
		if(isValidPage(page) == false) return links;
		try {
			for(PDAnnotation a : doc.getPage(page - 1).getAnnotations()) {
				if(a instanceof PDAnnotationLink == false) continue;
				PDAnnotationLink link = (PDAnnotationLink) a;
				PDRectangle r = link.getRectangle();
				double[] pts = { r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY() };
				PDAction action = link.getAction();
				PDDestination dest = link.getDestination();
				if(action instanceof PDActionURI) {
					links.add(new Link(pts, 0, ((PDActionURI) action).getURI()));
					continue;
				}
				if(action instanceof PDActionGoTo) dest = ((PDActionGoTo) action).getDestination();
				if(dest instanceof PDNamedDestination) dest = doc.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
				if(dest instanceof PDPageDestination) {
					PDPageDestination pd = (PDPageDestination) dest;
					int destPage = pd.getPage() != null ? doc.getPages().indexOf(pd.getPage()) + 1 : pd.getPageNumber() + 1;
					if(isValidPage(destPage)) links.add(new Link(pts, destPage, null));
				}
			}
		} catch (IOException e) {
			LogUtil.e(e);
		}
		return links;
	}

	/**
	 * 페이지에 그 단어가 있을 수 있는가 (대소문자, 단어 경계는 보지 않는다)
	 */
	public synchronized boolean fastFindTextInPage(int page, String word, boolean matchCase, boolean wholeWord, int scope) {
		PageText t = pageText(page);
		return t != null && t.text.toString().toLowerCase().contains(word.toLowerCase());
	}

	/**
	 * 페이지에서 단어를 찾는다: 찾은 것마다 하나 (줄마다 사각형 하나). scope 는 본문 텍스트만 있으므로 쓰지 않는다.
	 */
	public synchronized List<QuadrangleSelection> findTextInPageSL(int page, String word, boolean matchCase, boolean wholeWord, int scope) {
		PageText t = pageText(page);
		List<QuadrangleSelection> found = new ArrayList<QuadrangleSelection>();
		if(t == null || word.length() == 0) return found;
		String s = t.text.toString();
		for(int i = 0; i + word.length() <= s.length(); i++) {
			int end = i + word.length();
			if(s.regionMatches(matchCase == false, i, word, 0, word.length()) == false) continue;
			if(wholeWord && ((i > 0 && Character.isLetterOrDigit(s.charAt(i - 1))) || (end < s.length() && Character.isLetterOrDigit(s.charAt(end))))) continue;
			found.add(new QuadrangleSelection(this, page, t.quads(i, end)));
			i = end - 1;
		}
		return found;
	}

	/**
	 * 화면 위치의 글자가 있는 곳 (없으면 null)
	 */
	public synchronized CaretPosition findCaretPos(int page, float zoom, PointF viewPt) {
		PageText t = pageText(page);
		if(t == null) return null;
		double[] p = pgPts(page, zoom, new RectF(viewPt.x, viewPt.y, viewPt.x, viewPt.y));
		for(int i = 0; i < t.boxes.size(); i++) {
			float[] b = t.boxes.get(i);
			if(b != null && p[0] >= b[0] && p[0] <= b[2] && p[1] >= b[1] && p[1] <= b[3]) return new CaretPosition(t.lines.get(i), t.words.get(i));
		}
		return null;
	}

	/**
	 * 두 위치 사이(양끝 단어 포함)의 텍스트. 단어 번호는 페이지 안으로 맞춘다.
	 */
	public synchronized String getTextInRange(int page, CaretPosition from, CaretPosition to) {
		PageText t = pageText(page);
		if(t == null || t.wordStarts.isEmpty()) return null;
		int last = t.wordStarts.size() - 1;
		int a = Math.max(0, Math.min(from.wordIndex, to.wordIndex)), b = Math.min(last, Math.max(from.wordIndex, to.wordIndex));
		if(a > last || b < 0) return null;
		int end = b == last ? t.text.length() : t.wordStarts.get(b + 1);
		return t.text.substring(t.wordStarts.get(a), end).trim();
	}

	private PageText pageText(int page) {
		if(isValidPage(page) == false) return null;
		PageText t = pageTexts.get(page);
		if(t == null) {
			t = new PageText(box(page));
			try {
				t.setSortByPosition(true);
				t.setStartPage(page);
				t.setEndPage(page);
				t.getText(doc);
			} catch (IOException e) {
				LogUtil.e(e);
			}
			pageTexts.put(page, t);
		}
		return t;
	}

	/**
	 * 한 페이지의 텍스트와 글자마다의 상자 (페이지 좌표 x1,y1,x2,y2; 단어/줄 구분 문자는 null), 줄 번호, 단어 번호
	 */
	private static final class PageText extends PDFTextStripper {
		final StringBuilder text = new StringBuilder();
		final List<float[]> boxes = new ArrayList<float[]>();
		final List<Integer> lines = new ArrayList<Integer>();
		final List<Integer> words = new ArrayList<Integer>();
		final List<Integer> wordStarts = new ArrayList<Integer>();
		private final PDRectangle crop;
		private int line;

		PageText(PDRectangle crop) {
			this.crop = crop;
		}

		@Override
		protected void writeString(String string, List<TextPosition> positions) {
			wordStarts.add(text.length());
			for(TextPosition tp : positions) {
				float x = crop.getLowerLeftX() + tp.getXDirAdj(), y = crop.getUpperRightY() - tp.getYDirAdj();
				float[] b = { x, y, x + tp.getWidthDirAdj(), y + tp.getHeightDir() };
				for(int i = 0; i < tp.getUnicode().length(); i++) add(tp.getUnicode().charAt(i), b);
			}
		}

		@Override
		protected void writeWordSeparator() { add(' ', null); }

		@Override
		protected void writeLineSeparator() {
			add('\n', null);
			line++;
		}

		private void add(char c, float[] box) {
			text.append(c);
			boxes.add(box);
			lines.add(line);
			words.add(Math.max(0, wordStarts.size() - 1));
		}

		/**
		 * [from, to) 의 글자를 덮는 사각형들 (줄마다 하나) 을 QuadPoints 순서로
		 */
		double[] quads(int from, int to) {
			List<double[]> quads = new ArrayList<double[]>();
			float[] u = null;
			int uLine = -1;
			for(int i = from; i <= to; i++) {
				float[] b = i < to ? boxes.get(i) : null;
				if(u != null && (i == to || (b != null && lines.get(i) != uLine))) {
					quads.add(new double[] { u[0], u[3], u[2], u[3], u[0], u[1], u[2], u[1] });
					u = null;
				}
				if(b == null) continue;
				if(u == null) {
					u = b.clone();
					uLine = lines.get(i);
				} else {
					u = new float[] { Math.min(u[0], b[0]), Math.min(u[1], b[1]), Math.max(u[2], b[2]), Math.max(u[3], b[3]) };
				}
			}
			double[] all = new double[quads.size() * 8];
			for(int i = 0; i < quads.size(); i++) System.arraycopy(quads.get(i), 0, all, i * 8, 8);
			return all;
		}
	}
}
