/*
 * Wraps a PDFBox document for the viewer: opening and closing, page geometry and coordinate
 * mapping, rendering to Android bitmaps, text search and selection, outline and links,
 * annotations, form fields, attachments and user data. Opening or closing resets the per-document
 * caches, which are page text, annotation numbers and quiz widgets, and fires listener events
 * outside the lock. An Annotation is tied to its COSDictionary by a refNo. Reads build new objects
 * from the dictionary, and updates write every value back through write(), which may rebuild the
 * appearance. FormField objects are matched to PDFBox fields through fieldList or by fully
 * qualified name.
 */
package udk.android.reader.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.draledex.commonlib.util.StringUtil;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSBoolean;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionFactory;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionResetForm;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionSubmitForm;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.DateConverter;
import org.apache.pdfbox.util.Matrix;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.env.MultipleConfigurationService;
import udk.android.reader.pdf.action.Action;
import udk.android.reader.pdf.annotation.*;
import udk.android.reader.pdf.fileattachment.DocumentAttachedFile;
import udk.android.reader.pdf.form.*;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.pdf.selection.RectangleSelection;
import udk.android.util.KeyValuePair;
import udk.android.util.LogUtil;
import udk.android.util.PDFUtil;
import udk.android.util.Workable;

/**
 * PDF 문서. 문서 엔진의 일(열기, 페이지, 렌더링, 텍스트, 개요, 링크, 주석, 저장)은 Apache PDFBox 가 한다.
 * 페이지 번호는 1부터, 페이지 좌표는 PDF 사용자 좌표 (원점 왼쪽 아래, y 는 위로) 이고,
 * 화면 좌표는 페이지 왼쪽 위를 원점으로 zoom 배 (zoom 1 = 1 포인트 1 픽셀) 한 것이다.
 * 검색은 작업 쓰레드에서 부르므로 문서를 다루는 멤버는 이 객체에 동기화된다. 리스너는 잠금 밖에서 부른다.
 */
public class PDF {

	public enum OpenFrom { File, Stream, FastopenStream }

	/**
	 * 문서를 보여주는 쪽 (PDFView): 페이지의 사각형으로 시점을 옮기고, JavaScript 의 알림을 받는다
	 */
	public interface Viewer {
		void directFocusRectInPage(RectF rect);
		void jsMessageCallbackExternal(String message);
		void jsMessageCallbackInternal(String message);
	}

	/**
	 * Copy-on-write, so events can be sent to listeners outside the lock while other listeners are
	 * being added.
	 */
	private final List<PDFListener> listeners = new CopyOnWriteArrayList<PDFListener>();
	private final TextSearchService textSearchService;
	private PDDocument doc;
	private PDFRenderer renderer;
	private OpenFrom openFrom;
	private int bookDirection = 1; // 1 왼쪽에서 오른쪽, 2 오른쪽에서 왼쪽
	/**
	 * 1-based, and set back to 1 on every open.
	 */
	private int page = 1;
	private float zoom = 1f;
	private String uidForOpenTime;
	/**
	 * Set at construction so the caching key is never null, then replaced on every open and close.
	 */
	private String uidForCurrentStateCaching = UUID.randomUUID().toString();
	/**
	 * Page text built on demand and kept per page; cleared on close, so no entry outlives its
	 * document.
	 */
	private final Map<Integer, PageText> pageTexts = new HashMap<Integer, PageText>();
	private String path;
	private String openingPath; // open(String) 이 여는 파일의 경로: 열기 이벤트 전에 path 가 된다
	/**
	 * Two-way map between an annotation's number (refNo) and its dictionary; numbers follow the
	 * order in which dictionaries are first met, and both maps are cleared on close.
	 */
	private final Map<Integer, COSDictionary> dictByRef = new HashMap<Integer, COSDictionary>();
	/**
	 * Keyed by identity, so two dictionaries with equal contents still get different numbers.
	 */
	private final Map<COSDictionary, Integer> refByDict = new IdentityHashMap<COSDictionary, Integer>();
	private final Map<Integer, Annotation> fieldWidgets = new HashMap<Integer, Annotation>(); // getFieldAnnotations 가 마지막으로 준 위젯 (번호별): 채점 표시를 지닌다
	private final AnnotationService annotationService;
	private final FormService formService;
	private Viewer viewer;
	private final UserDataService userDataService = new UserDataService();
	private final PageTransformService pageTransformService = new PageTransformService(this);
	private final MultipleConfigurationService multipleConfigurationService = new MultipleConfigurationService();

	public PDF() {
		// Each service is built once with this PDF and kept across every open and close.
		this.textSearchService = new TextSearchService(this);
		this.annotationService = new AnnotationService(this);
		this.formService = new FormService(this);
	}

	public void addListener(PDFListener l) {
		if(listeners.contains(l) == false) listeners.add(l);
	}

	/**
	 * 파일에서 연다. 내용을 메모리에 읽어 두므로 save() 가 같은 파일에 쓸 수 있다.
	 */
	public void open(String path) throws PDFException {
		try {
			// The whole file is read into memory first, so the loaded document holds no file open
			// and save() can overwrite the same path.
			PDDocument loaded = Loader.loadPDF(Files.readAllBytes(new File(path).toPath()));
			// Set before the private open runs, so path is already right when the onOpen listeners
			// are called.
			synchronized(this) { this.openingPath = path; }
			open(loaded, OpenFrom.File);
			synchronized(this) { this.path = path; }
		} catch (IOException e) {
			// Loading happens before close(), so a read or parse failure leaves the previously
			// open document in place.
			throw new PDFException("cannot open " + path, e);
		}
	}

	/**
	 * 스트림에서 연다. 내용은 메모리에만 두고 파일로 쓰지 않는다 (복호화된 DRM 스트림).
	 */
	public void open(InputStream in) throws PDFException {
		try {
			// RandomAccessReadBuffer reads the whole stream into memory. No path is kept, so
			// save() does nothing for this document.
			open(Loader.loadPDF(new RandomAccessReadBuffer(in)), OpenFrom.Stream);
		} catch (IOException e) {
			throw new PDFException("cannot open stream", e);
		}
	}

	private void open(PDDocument newDoc, OpenFrom from) {
		// Closing first makes onClose for the old document fire before onOpen for the new one.
		close();
		synchronized(this) {
			this.doc = newDoc;
			this.renderer = new PDFRenderer(newDoc);
			// 답글 (/IRT, /RT 가 없거나 /R) 은 글타래에만 보인다: 쪽에 그리지 않는다
			this.renderer.setAnnotationsFilter(an -> isReply(an.getCOSObject()) == false);
			this.openFrom = from;
			// Only a File open keeps a path; a Stream open clears it.
			this.path = from == OpenFrom.File ? openingPath : null;
			this.page = 1;
			this.uidForOpenTime = UUID.randomUUID().toString();
			this.uidForCurrentStateCaching = UUID.randomUUID().toString();
		}
		// Listeners run outside the lock. FormService.lookupAcroForm runs between onOpen and
		// onPDFReady, so onPDFReady listeners see the form already looked up.
		for(PDFListener l : listeners) l.onOpen(new PDFEvent());
		getFormService().lookupAcroForm();
		for(PDFListener l : listeners) l.onPDFReady(new PDFEvent());
	}

	public void close() {
		synchronized(this) {
			// With no document open this returns at once, so a second close fires no onClose.
			if(doc == null) return;
			try {
				doc.close();
			} catch (IOException e) {
				// A close failure is only logged; the state below is still reset.
				LogUtil.e(e);
			}
			doc = null;
			renderer = null;
			pageTexts.clear();
			dictByRef.clear();
			refByDict.clear();
			fieldWidgets.clear();
			// A new caching key tells anyone holding cached document data that it is out of date.
			uidForCurrentStateCaching = UUID.randomUUID().toString();
		}
		for(PDFListener l : listeners) l.onClose(new PDFEvent());
	}

	public synchronized boolean isOpened() { return doc != null; }

	public synchronized int getPageCount() { return doc == null ? 0 : doc.getNumberOfPages(); }

	/**
	 * getPageCount is 0 with no document, so every page is invalid then.
	 */
	public synchronized boolean isValidPage(int page) { return page >= 1 && page <= getPageCount(); }

	/**
	 * 현재 페이지 (1부터)
	 */
	public synchronized int getPage() { return page; }

	/**
	 * 현재 페이지를 바꾼다. 바뀌면 페이지 이벤트(pageEvented)로 상태 변경을 알린다.
	 */
	public void updatePage(int page) {
		// Out-of-range pages and the current page are ignored, and no events fire for them.
		if(isValidPage(page) == false || page == getPage()) return;
		PDFEvent ev = new PDFEvent();
		ev.pageEvented = true;
		// onStatusChanging sees the old page and onStatusChanged sees the new one.
		for(PDFListener l : listeners) l.onStatusChanging(ev);
		synchronized(this) { this.page = page; }
		for(PDFListener l : listeners) l.onStatusChanged(ev);
	}

	public synchronized float getZoom() { return zoom; }

	public synchronized void setZoom(float zoom) { this.zoom = zoom; }

	public OpenFrom getOpenFrom() { return openFrom; }

	/**
	 * 파일에서 연 문서의 경로 (스트림에서 열었으면 null)
	 */
	public synchronized String getPath() { return path; }

	public synchronized void setBookDirection(int direction) { this.bookDirection = direction; }

	/**
	 * 두 쪽 보기에서 펼침의 앞쪽 페이지인가 (표지가 있으면 표지는 홀로, 2-3, 4-5 ...; 없으면 1-2, 3-4 ...)
	 */
	private static boolean isFirstInDoublePageView(int page) {
		// Example with a cover: page 1 gives false and stands alone, 2 gives true, 3 gives false.
		// Without a cover: 1 gives true, 2 gives false.
		return LibConfiguration.DOUBLE_PAGE_COVER_EXISTS ? page % 2 == 0 : page % 2 == 1;
	}

	/**
	 * 두 쪽 보기에서 왼쪽에 놓이는가: 앞쪽 페이지는 왼쪽에서 오른쪽으로 읽을 때 왼쪽, 반대로 읽을 때 오른쪽이다.
	 */
	public synchronized boolean isLeftInDoublePageView(int page) {
		// Example: with a cover and bookDirection 2, page 2 comes first in its spread but is not
		// on the left, so it sits to the right of page 3.
		return isFirstInDoublePageView(page) == (bookDirection != 2);
	}

	/**
	 * 두 쪽 보기에서 함께 보이는 페이지 (없으면 0)
	 */
	public synchronized int getOtherPageInDoublePageView(int page) {
		// With a cover, page 1 would pair with page 0, which is invalid, so 0 comes back; a last
		// page with no partner also gets 0.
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

	/**
	 * Crop box of a 1-based page; the caller must pass a valid page while a document is open.
	 */
	private PDRectangle box(int page) {
		return doc.getPage(page - 1).getCropBox();
	}

	/**
	 * 보이는 페이지 폭 (90, 270 도 회전한 페이지는 높이와 바뀐다)
	 */
	public synchronized float getPageWidth(int page) { return doc.getPage(page - 1).getRotation() % 180 == 0 ? box(page).getWidth() : box(page).getHeight(); }

	/**
	 * Example: a 612 × 792 crop box with /Rotate 90 gives width 792 and height 612.
	 */
	public synchronized float getPageHeight(int page) { return doc.getPage(page - 1).getRotation() % 180 == 0 ? box(page).getHeight() : box(page).getWidth(); }

	/**
	 * Sizes of the current page at zoom 1, in points.
	 */
	public synchronized float getPageWidth100() { return getPageWidth(page); }

	public synchronized float getPageHeight100() { return getPageHeight(page); }

	/**
	 * 화면 사각형 → 페이지 좌표 {x1,y1,x2,y2}
	 */
	public synchronized double[] pgPts(int page, float zoom, RectF viewRect) {
		PDRectangle b = box(page);
		// The view rectangle is first turned back to the unrotated page frame: (360 - rotation) %
		// 360 undoes the clockwise rotation, using the displayed page size.
		viewRect = turn(viewRect, (360 - doc.getPage(page - 1).getRotation()) % 360, getPageWidth(page) * zoom, getPageHeight(page) * zoom);
		// View y grows downward and page y grows upward, hence the flip. Example: crop box
		// 0,0,612,792, no rotation, zoom 2 and view (100,200,300,400) give {50,592,150,692}.
		return new double[] { b.getLowerLeftX() + viewRect.left / zoom, b.getUpperRightY() - viewRect.bottom / zoom,
				b.getLowerLeftX() + viewRect.right / zoom, b.getUpperRightY() - viewRect.top / zoom };
	}

	/**
	 * 페이지 좌표 {x1,y1,x2,y2} → 화면 사각형
	 */
	public synchronized RectF viewRect(int page, float zoom, double[] pgPts) {
		PDRectangle b = box(page);
		// min and max make the corner order of pgPts irrelevant; the upright rectangle is then
		// turned by the page rotation, using the unrotated box size.
		return turn(new RectF((float) (Math.min(pgPts[0], pgPts[2]) - b.getLowerLeftX()) * zoom, (float) (b.getUpperRightY() - Math.max(pgPts[1], pgPts[3])) * zoom,
				(float) (Math.max(pgPts[0], pgPts[2]) - b.getLowerLeftX()) * zoom, (float) (b.getUpperRightY() - Math.min(pgPts[1], pgPts[3])) * zoom),
				doc.getPage(page - 1).getRotation(), b.getWidth() * zoom, b.getHeight() * zoom);
	}

	/**
	 * w×h 화면 사각형을 시계 방향으로 rot 도 돌려 그린 (PDFBox 가 /Rotate 페이지를 그리는 대로) 자리
	 */
	private static RectF turn(RectF r, int rot, float w, float h) {
		// Example: rot 90 with w 600 and h 800 turns (0,0,100,50) into (750,0,800,100); the result
		// lies in an h × w area. Angles other than 90, 180 and 270 return r unchanged.
		return rot == 90 ? new RectF(h - r.bottom, r.left, h - r.top, r.right) : rot == 180 ? new RectF(w - r.right, h - r.bottom, w - r.left, h - r.top)
				: rot == 270 ? new RectF(r.top, w - r.right, r.bottom, w - r.left) : r;
	}

	/**
	 * 페이지를 zoom 배로 그린다. part 가 있으면 (zoom 배 한 페이지 위의 화면 사각형) 그 부분만 그린다.
	 */
	public synchronized Bitmap render(int page, float zoom, Rect part) {
		// Null for an invalid page, which includes having no document open.
		if(isValidPage(page) == false) return null;
		try {
			BufferedImage image;
			if(part == null) {
				// Whole page: zoom is the scale, so zoom 1 gives one pixel per point.
				image = renderer.renderImage(page - 1, zoom);
			} else {
				// Part only: the image is the size of the part and cleared to white, and the page
				// is drawn shifted by the part's corner so only that region lands in it.
				image = new BufferedImage(part.width(), part.height(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setBackground(Color.WHITE);
				g.clearRect(0, 0, part.width(), part.height());
				g.translate(-part.left, -part.top);
				renderer.renderPageToGraphics(page - 1, g, zoom, zoom, RenderDestination.VIEW);
				g.dispose();
			}
			int w = image.getWidth(), h = image.getHeight();
			// Both paths give an image with no alpha channel, so getRGB returns opaque pixels;
			// they are copied row by row into an ARGB_8888 Bitmap.
			int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(argb, 0, w, 0, 0, w, h);
			// Quiz marks are painted over the page before the bitmap is returned.
			drawGrades(new Canvas(bitmap), page, zoom, part);
			return bitmap;
		} catch (IOException e) {
			LogUtil.e(e);
			// A rendering failure gives null, just like an invalid page.
			return null;
		}
	}

	/**
	 * 채점 표시 (QuizService 가 위젯에 둔 QuizDrawingInfo): 맞음은 초록, 틀림은 빨강, 정답 보기는 파랑 테두리,
	 * 선 잇기의 정답은 이을 곳까지 파랑 선, 정답 글과 점수 글은 위젯 안에
	 */
	private void drawGrades(Canvas c, int page, float zoom, Rect part) {
		// Widget rectangles are in whole-page view coordinates, so the canvas is moved to the
		// part's origin to line up with a partial bitmap.
		if(part != null) c.translate(-part.left, -part.top);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Stroke width and text size grow with zoom, so marks keep the same size on the page.
		p.setStrokeWidth(2 * zoom);
		p.setTextSize(10 * zoom);
		// Only widgets handed out by getFieldAnnotations, which are kept in fieldWidgets, can
		// carry marks; the map is read while render holds the lock.
		for(Annotation a : fieldWidgets.values()) {
			QuizDrawingInfo q = a.getQuizDrawingInfo();
			if(q == null || a.getPage() != page) continue;
			RectF r = viewRect(page, zoom, a.getPgPts());
			p.setColor(q.isCorrect() ? 0xFF00A000 : q.isIncorrect() ? 0xFFFF0000 : 0xFF0000FF);
			p.setStyle(Paint.Style.STROKE);
			if(q.isCorrect() || q.isIncorrect() || q.isCorrectOption()) c.drawRect(r, p);
			// Connecting lines apply only to combo widgets with no answer text. The line runs from
			// the widget's center to the center of the destination at q.getIndex().
			List<RectangleSelection> dests = a instanceof ComboWidgetAnnotation && q.getText() == null ? ((ComboWidgetAnnotation) a).getLineDests() : null;
			if(dests != null && q.getIndex() < dests.size()) c.drawLine(r.centerX(), r.centerY(), dests.get(q.getIndex()).area(zoom).centerX(), dests.get(q.getIndex()).area(zoom).centerY(), p);
			p.setStyle(Paint.Style.FILL);
			// The text baseline sits a quarter of the widget height above its bottom edge, 2·zoom
			// in from the left.
			if(q.getText() != null) c.drawText(q.getText(), r.left + 2 * zoom, r.bottom - r.height() / 4, p);
		}
	}

	/**
	 * 문서 개요(목차)를 XML 로: &lt;outlines&gt;&lt;outline page="" title="" open="0|1"&gt;...&lt;/outline&gt;&lt;/outlines&gt;. 없으면 null.
	 */
	public synchronized String getOutline() {
		// Null both when no document is open and when the document has no outline.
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
				// A destination that cannot be resolved keeps page 0. indexOf gives -1 for a page
				// outside this document, which also becomes 0.
				if(p != null) dest = doc.getPages().indexOf(p) + 1;
			} catch (IOException e) {
				LogUtil.e(e);
			}
			xml.append("<outline page=\"").append(dest).append("\" title=\"").append(StringUtil.filter(item.getTitle()))
				.append("\" open=\"").append(item.isNodeOpen() ? 1 : 0).append("\">");
			// The recursive call writes children inside their parent's element, so the XML nesting
			// follows the outline tree.
			appendOutline(xml, item);
			xml.append("</outline>");
		}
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
				double[] pts = pts(link.getRectangle());
				PDAction action = link.getAction();
				// URI links get destPage 0, so isForPage is false for them.
				if(action instanceof PDActionURI) {
					links.add(new Link(pts, 0, ((PDActionURI) action).getURI()));
					continue;
				}
				// A GoTo action's destination is used first, otherwise the link's own /Dest. Links
				// that lead to no valid page, such as other action kinds, are dropped.
				int destPage = destPage(action instanceof PDActionGoTo ? ((PDActionGoTo) action).getDestination() : link.getDestination());
				if(isValidPage(destPage)) links.add(new Link(pts, destPage, null));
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
		// Case-insensitive containment over the whole page text. matchCase, wholeWord and scope
		// are ignored, so a true result can still find nothing in findTextInPageSL.
		return t != null && t.text.toString().toLowerCase().contains(word.toLowerCase());
	}

	/**
	 * 페이지에서 단어를 찾는다: 찾은 것마다 하나 (줄마다 사각형 하나). scope 는 본문 텍스트만 있으므로 쓰지 않는다.
	 */
	public synchronized List<QuadrangleSelection> findTextInPageSL(int page, String word, boolean matchCase, boolean wholeWord, int scope) {
		PageText t = pageText(page);
		List<QuadrangleSelection> found = new ArrayList<QuadrangleSelection>();
		// An empty word returns no results rather than a match at every position.
		if(t == null || word.length() == 0) return found;
		String s = t.text.toString();
		for(int i = 0; i + word.length() <= s.length(); i++) {
			int end = i + word.length();
			// With matchCase false, regionMatches ignores case.
			if(s.regionMatches(matchCase == false, i, word, 0, word.length()) == false) continue;
			// For a whole word, the characters just before and after must not be letters or
			// digits; the ends of the page text count as boundaries.
			if(wholeWord && ((i > 0 && Character.isLetterOrDigit(s.charAt(i - 1))) || (end < s.length() && Character.isLetterOrDigit(s.charAt(end))))) continue;
			// Each match becomes one selection, holding one rectangle for each line the match
			// covers.
			found.add(new QuadrangleSelection(this, page, t.quads(i, end)));
			// The search resumes at the end of the match, so matches never overlap: searching
			// "aaa" for "aa" gives one match, at 0.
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
		// A zero-size rectangle at the point gives the point's page coordinates in p[0] and p[1].
		double[] p = pgPts(page, zoom, new RectF(viewPt.x, viewPt.y, viewPt.x, viewPt.y));
		for(int i = 0; i < t.boxes.size(); i++) {
			float[] b = t.boxes.get(i);
			// The first character box that contains the point wins. Separators have no box and are
			// never hit. The result carries that character's line and word numbers.
			if(b != null && p[0] >= b[0] && p[0] <= b[2] && p[1] >= b[1] && p[1] <= b[3]) return new CaretPosition(t.lines.get(i), t.words.get(i));
		}
		return null;
	}

	/**
	 * 두 위치 사이(양끝 단어 포함)의 텍스트. 단어 번호는 페이지 안으로 맞춘다.
	 */
	public synchronized String getTextInRange(int page, CaretPosition from, CaretPosition to) {
		PageText t = pageText(page);
		int[] r = t == null ? null : t.range(from, to);
		// The range ends where the next word starts, so it includes the separators after the last
		// word; trim removes them.
		return r == null ? null : t.text.substring(r[0], r[1]).trim();
	}

	// 주석: PDF 가 주석 사전마다 열려 있는 동안의 번호(refNo)를 주고, Annotation 객체와 사전 사이를 옮겨 쓴다.

	public AnnotationService getAnnotationService() { return annotationService; }

	public UserDataService getUserDataService() { return userDataService; }

	public PageTransformService getPageTransformService() { return pageTransformService; }

	public MultipleConfigurationService getMultiplConfigurationService() { return multipleConfigurationService; }

	/**
	 * 페이지 한 쪽을 그 문서의 자원과 함께 (다른 문서에 넣을 수 있게) 준다
	 */
	synchronized PDPage copyPage(int page) { return doc.getPage(page - 1); }

	/**
	 * Truncated to whole pixels.
	 */
	public synchronized int getSinglePageWidth(int page, float zoom) { return (int) (getPageWidth(page) * zoom); }

	/**
	 * 교육용 PDF (퀴즈 필드 EZPDFTEST_* 가 있는 문서) 인가
	 */
	public synchronized boolean isEdupdf() {
		PDAcroForm form = acroForm();
		if(form == null) return false;
		// True as soon as one field's fully qualified name starts with EZPDFTEST_; false with no
		// document or no form.
		for(PDField f : form.getFieldTree()) if(f.getFullyQualifiedName() != null && f.getFullyQualifiedName().startsWith("EZPDFTEST_")) return true;
		return false;
	}

	public boolean isCorruptedAfterSave() { return false; }

	/**
	 * 연 파일에 다시 쓴다 (스트림에서 연 문서는 쓸 곳이 없다)
	 */
	public synchronized void save() {
		// Does nothing with no document, or for a document opened from a stream.
		if(doc == null || path == null) return;
		try {
			// The whole document is serialized into memory before the file is touched, so a
			// serialization error leaves the file as it was; every error is only logged.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			Files.write(new File(path).toPath(), out.toByteArray());
		} catch (IOException e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Numbers are handed out as size + 1, so the first dictionary met gets 1 and 0 is never used;
	 * a dictionary keeps its number until close.
	 */
	private int ref(COSDictionary d) {
		Integer r = refByDict.get(d);
		if(r == null) {
			r = refByDict.size() + 1;
			refByDict.put(d, r);
			dictByRef.put(r, d);
		}
		return r;
	}

	/**
	 * Null when the annotation's refNo was not handed out by this document since it was opened.
	 */
	private COSDictionary dict(Annotation a) { return dictByRef.get(a.getRefNo()); }

	/**
	 * A new list of the page's annotation dictionaries; changing the list changes nothing in the
	 * page until setAnnots.
	 */
	private List<COSDictionary> annots(int page) {
		List<COSDictionary> list = new ArrayList<COSDictionary>();
		try {
			for(PDAnnotation a : doc.getPage(page - 1).getAnnotations()) list.add(a.getCOSObject());
		} catch (IOException e) {
			// A read failure is logged and gives an empty or partial list.
			LogUtil.e(e);
		}
		return list;
	}

	private void setAnnots(int page, List<COSDictionary> list) {
		// Replaces /Annots with a new array holding the list in order; additions, removals and
		// moves all reach the page this way.
		COSArray arr = new COSArray();
		for(COSDictionary d : list) arr.add(d);
		doc.getPage(page - 1).getCOSObject().setItem(COSName.ANNOTS, arr);
	}

	/**
	 * 이름(/NM)이나 번호로 찾은 페이지의 주석 사전 (없으면 null)
	 */
	private COSDictionary find(int page, String nameRefNo) {
		if(isValidPage(page) == false || nameRefNo == null) return null;
		for(COSDictionary d : annots(page)) {
			// nameRefNo matches either /NM or the refNo as decimal text, such as "3". Comparing
			// with ref(d) numbers every dictionary that is scanned, not only the one that matches.
			if(nameRefNo.equals(d.getString(COSName.NM)) || nameRefNo.equals(String.valueOf(ref(d)))) return d;
		}
		return null;
	}

	public synchronized PageAnnotations getPageAnnotations(int page, int lookupFlags) {
		PageAnnotations pa = new PageAnnotations(lookupFlags);
		if(isValidPage(page) == false) return pa;
		for(COSDictionary d : annots(page)) {
			// Replies are left out of the page list; getAnnotationReplies returns them.
			if(isReply(d)) continue;
			Annotation a = toAnnotation(page, d);
			// toAnnotation gives null for popups and for widgets of unknown fields, so these never
			// appear in the result.
			if(a != null) pa.addIfValid(a);
		}
		return pa;
	}

	public synchronized List<Annotation> getAnnotations(int page) { return getPageAnnotations(page, PageAnnotations.LOOKUP_FLAG_INCLUDE_ALL_ANNOTATIONS).getAllAnnotations(); }

	public synchronized Annotation getAnnotation(int page, String nameRefNo) {
		COSDictionary d = find(page, nameRefNo);
		return d == null ? null : toAnnotation(page, d);
	}

	public synchronized int annotGetRefNumFromNm(int page, String nm) {
		COSDictionary d = find(page, nm);
		// 0 means not found, since numbers start at 1.
		return d == null ? 0 : ref(d);
	}

	private static double[] pts(COSDictionary d, COSName key) {
		COSBase b = d.getDictionaryObject(key);
		// Null when the key is missing or does not hold an array.
		return b instanceof COSArray ? toDoubles((COSArray) b) : null;
	}

	/**
	 * 사각형 {x1,y1,x2,y2} 을 왼쪽 아래, 오른쪽 위 차례로 (없으면 null)
	 */
	private static double[] rect(double[] r) {
		// Example: {30,40,10,20} becomes {10,20,30,40}; fewer than four numbers give null.
		return r == null || r.length < 4 ? null : new double[] { Math.min(r[0], r[2]), Math.min(r[1], r[3]), Math.max(r[0], r[2]), Math.max(r[1], r[3]) };
	}

	private static double[] pts(PDRectangle r) {
		return new double[] { r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY() };
	}

	private static COSArray array(double[] v) {
		float[] f = new float[v.length];
		for(int i = 0; i < v.length; i++) f[i] = (float) v[i];
		COSArray a = new COSArray();
		a.setFloatArray(f);
		return a;
	}

	private static int color(COSDictionary d, COSName key, int alpha) {
		double[] c = pts(d, key);
		// One component is grey and is repeated for R, G and B. Four components are CMYK, turned
		// into RGB as (1 - c)(1 - k) per channel, so {0,1,1,0} becomes red.
		if(c != null && c.length == 1) c = new double[] { c[0], c[0], c[0] };
		else if(c != null && c.length == 4) c = new double[] { (1 - c[0]) * (1 - c[3]), (1 - c[1]) * (1 - c[3]), (1 - c[2]) * (1 - c[3]) };
		// A missing or short array gives black with the given alpha.
		if(c == null || c.length < 3) return alpha << 24;
		// Example: {1, 0.5, 0} with alpha 255 gives 0xFFFF8000, since 0.5 × 255 rounds to 128.
		return (alpha << 24) | ((int) Math.round(c[0] * 255) << 16) | ((int) Math.round(c[1] * 255) << 8) | (int) Math.round(c[2] * 255);
	}

	private static COSArray color(int argb) {
		// Alpha is dropped here; transparency is written separately to /CA.
		return array(new double[] { ((argb >> 16) & 255) / 255d, ((argb >> 8) & 255) / 255d, (argb & 255) / 255d });
	}

	/**
	 * 주석 사전 → Annotation (/Subtype 에 따라). 양식 위젯과 팝업은 null.
	 */
	private Annotation toAnnotation(int page, COSDictionary d) {
		String type = d.getNameAsString(COSName.SUBTYPE);
		double[] rect = rect(pts(d, COSName.RECT));
		Annotation a;
		// Replies are checked first, whatever their subtype, so every reply becomes a Reply.
		if(isReply(d)) {
			Reply reply = new Reply(this, page);
			COSBase parent = d.getDictionaryObject(COSName.IRT);
			if(parent instanceof COSDictionary) reply.setInReplyTo(((COSDictionary) parent).getString(COSName.NM));
			a = reply;
		} else if("Drag".equals(d.getNameAsString("EZPDF_DRAGNDROP.TYPE"))) {
			a = new StickerAnnotation(this, page, rect, type);
		} else if("Text".equals(type)) {
			a = new TextAnnotation(this, page, rect, d.getNameAsString(COSName.NAME));
		} else if("FreeText".equals(type)) {
			// The /IT name FreeTextTypeWriter picks the typewriter kind.
			a = "FreeTextTypeWriter".equals(d.getNameAsString(COSName.IT)) ? new FreeTextTypeWriterAnnotation(this, page, rect) : new FreeTextAnnotation(this, page, rect);
		} else if("Line".equals(type)) {
			COSBase le = d.getDictionaryObject(COSName.LE);
			String s = "None", e = "None";
			// Line endings stay None unless /LE holds exactly two names.
			if(le instanceof COSArray && ((COSArray) le).size() == 2) {
				s = ((COSArray) le).getName(0);
				e = ((COSArray) le).getName(1);
			}
			a = new LineAnnotation(this, page, rect, pts(d, COSName.L), s, e);
		} else if("Square".equals(type)) {
			a = new SquareAnnotation(this, page, rect);
		} else if("Circle".equals(type)) {
			a = new CircleAnnotation(this, page, rect);
		} else if("Polygon".equals(type)) {
			PolygonAnnotation p = new PolygonAnnotation(this, page, rect);
			if(pts(d, COSName.VERTICES) != null) p.setVertices(pts(d, COSName.VERTICES));
			a = p;
		} else if("Ink".equals(type)) {
			InkAnnotation ink = new InkAnnotation(this, page, rect, false);
			List<double[]> lines = new ArrayList<double[]>();
			COSBase list = d.getDictionaryObject(COSName.INKLIST);
			// Each /InkList entry that is an array becomes one stroke; other entries are skipped.
			if(list instanceof COSArray) for(COSBase l : (COSArray) list) if(l instanceof COSArray) lines.add(toDoubles((COSArray) l));
			if(lines.isEmpty() == false) ink.setLines(lines);
			a = ink;
		} else if("Highlight".equals(type)) {
			a = new HighlightAnnotation(this, page, rect, pts(d, COSName.QUADPOINTS));
		} else if("Underline".equals(type)) {
			a = new UnderlineAnnotation(this, page, rect, pts(d, COSName.QUADPOINTS));
		} else if("StrikeOut".equals(type)) {
			a = new StrikeOutAnnotation(this, page, rect, pts(d, COSName.QUADPOINTS));
		} else if("Stamp".equals(type)) {
			a = new ImageAnnotation(this, page, rect);
		} else if("FileAttachment".equals(type)) {
			a = new FileAttachmentAnnotation(this, page, rect, d.getNameAsString(COSName.NAME));
		} else if("Link".equals(type)) {
			a = new LinkAnnotation(this, page, rect);
		} else if("Screen".equals(type)) {
			a = new ScreenAnnotation(this, page, rect, null, null);
		} else if("Widget".equals(type)) {
			a = widget(page, d, rect);
			// Widgets whose field FormService does not know are left out.
			if(a == null) return null;
		} else if("Popup".equals(type)) {
			// Popups never become Annotation objects.
			return null;
		} else {
			// Any other subtype is kept as UnknownAnnotation, so it still gets a number and can be
			// removed.
			a = new UnknownAnnotation(this, page, rect, type);
		}
		a.setPgPts(rect);
		// Numbering every object handed out lets dict() find its dictionary again later.
		a.setRefNo(ref(d));
		a.setNm(d.getString(COSName.NM));
		// /CA defaults to 1, so alpha defaults to 255; a /CA of 0.5 gives 128.
		int alpha = Math.round(d.getFloat(COSName.CA, 1f) * 255);
		if(a instanceof FreeTextAnnotation) {
			String da = d.getString(COSName.DA);
			// Free text keeps its text color in /DA: the first "r g b rg" gives the RGB and the
			// first "n Tf" the font size. Example: "0 0 1 rg /Helv 12 Tf" gives blue and size 12.
			Matcher m = da == null ? null : Pattern.compile("([\\d.]+) ([\\d.]+) ([\\d.]+) rg").matcher(da);
			a.setArgb(m != null && m.find() ? (alpha << 24) | (Math.round(Float.parseFloat(m.group(1)) * 255) << 16) | (Math.round(Float.parseFloat(m.group(2)) * 255) << 8) | Math.round(Float.parseFloat(m.group(3)) * 255) : alpha << 24);
			m = da == null ? null : Pattern.compile("([\\d.]+) Tf").matcher(da);
			if(m != null && m.find()) ((FreeTextAnnotation) a).setFontSize(Float.parseFloat(m.group(1)));
			// For free text, /C is the fill, so it becomes the inner color, and whether /C is
			// present decides hasInnerArgb.
			a.setHasInnerArgb(d.containsKey(COSName.C));
			a.setInnerArgb(color(d, COSName.C, alpha));
		} else {
			// For other kinds, /C is the main color and /IC the inner one.
			a.setArgb(color(d, COSName.C, alpha));
			a.setHasInnerArgb(d.containsKey(COSName.IC));
			a.setInnerArgb(color(d, COSName.IC, alpha));
		}
		COSBase bs = d.getDictionaryObject(COSName.BS);
		// Border width comes from /BS /W, default 1; without /BS the Annotation keeps its own
		// default.
		if(bs instanceof COSDictionary) a.setBorderWidth(((COSDictionary) bs).getFloat(COSName.W, 1f));
		int flags = d.getInt(COSName.F, 0);
		// In /F, the value 2 is the Hidden flag and 128 is the Locked flag.
		a.setVisible((flags & 2) == 0);
		a.setLocked((flags & 128) != 0);
		a.setApperanceName(d.getNameAsString(COSName.AS));
		readDetail(a, d);
		a.setDetailLookuped(false);
		return a;
	}

	private static double[] toDoubles(COSArray a) {
		float[] f = a.toFloatArray();
		double[] v = new double[f.length];
		for(int i = 0; i < f.length; i++) v[i] = f[i];
		return v;
	}

	private static void readDetail(Annotation a, COSDictionary d) {
		a.setSubject(d.getString(COSName.SUBJ));
		a.setAuthor(d.getString(COSName.T));
		a.setContents(d.getString(COSName.CONTENTS));
		a.setCreationDate(d.getString(COSName.CREATION_DATE));
		a.setM(d.getString(COSName.M));
		a.setDetailLookuped(true);
	}

	public synchronized void lookupAnnotationDetail(Annotation a) {
		COSDictionary d = dict(a);
		// Reloads the details from the document; an annotation whose refNo is unknown is left
		// unchanged.
		if(d != null) readDetail(a, d);
	}

	public synchronized void releaseAnnotationDetail(Annotation a) { a.setDetailLookuped(false); }

	/**
	 * 값이 바뀌면 PDFBox 가 모양을 다시 만드는 종류 (나머지는 문서의 모양을 그대로 둔다)
	 */
	private static final List<String> REDRAWN = Arrays.asList("Square", "Circle", "Line", "Polygon", "Ink", "Highlight", "Underline", "StrikeOut", "Text", "FreeText", "FileAttachment");

	/**
	 * Annotation 의 값들을 주석 사전에 쓰고 모양(/AP)을 다시 만든다 (답글은 모양 없이: 쪽에 그리지 않는다)
	 */
	private void write(Annotation a, COSDictionary d) {
		// Without a rectangle, the existing /Rect stays.
		if(a.getPgPts() != null) d.setItem(COSName.RECT, array(a.getPgPts()));
		boolean freeText = a instanceof FreeTextAnnotation;
		// Free text writes /C only when it has a fill, and uses the inner color; every other kind
		// always writes its main color.
		if(freeText == false || a.hasInnerArgb()) d.setItem(COSName.C, color(freeText ? a.getInnerArgb() : a.getArgb()));
		else d.removeItem(COSName.C);
		// Replies get no /CA.
		if(a instanceof Reply == false) d.setFloat(COSName.CA, a.getAlpha() / 255f);
		// /IC is written only for kinds whose inner color is usable and set; otherwise any old /IC
		// is removed.
		if(a.isInnerColorUsable() && freeText == false && a.hasInnerArgb()) d.setItem(COSName.IC, color(a.getInnerArgb()));
		else d.removeItem(COSName.IC);
		// Ink always gets /BS; a new dictionary replaces the old one, so other /BS entries are
		// dropped.
		if(a.isBorderWidthUsable() || a instanceof InkAnnotation) {
			COSDictionary bs = new COSDictionary();
			bs.setFloat(COSName.W, a.getBorderWidth());
			d.setItem(COSName.BS, bs);
		}
		d.setString(COSName.NM, a.getNm());
		d.setString(COSName.T, a.getAuthor());
		d.setString(COSName.SUBJ, a.getSubject());
		d.setString(COSName.CONTENTS, a.getContents());
		d.setString(COSName.CREATION_DATE, a.getCreationDate());
		d.setString(COSName.M, a.getM());
		// Other /F bits are kept, and a missing /F starts as 4, the Print flag. Example: no /F,
		// visible and locked gives (4 & ~130) | 128 = 132.
		d.setInt(COSName.F, (d.getInt(COSName.F, 4) & ~(2 | 128)) | (a.isVisible() ? 0 : 2) | (a.isLocked() ? 128 : 0));
		if(a instanceof TextMarkupAnnotation && ((TextMarkupAnnotation) a).getQuadPoints() != null) d.setItem(COSName.QUADPOINTS, array(((TextMarkupAnnotation) a).getQuadPoints()));
		if(a instanceof LineAnnotation) {
			LineAnnotation l = (LineAnnotation) a;
			if(l.getHeadPts() != null) d.setItem(COSName.L, array(l.getHeadPts()));
			COSArray le = new COSArray();
			// Line ending names go into /LE in the order start, end.
			le.add(COSName.getPDFName(l.getStartHeadType()));
			le.add(COSName.getPDFName(l.getEndHeadType()));
			d.setItem(COSName.LE, le);
		}
		if(a instanceof InkAnnotation) {
			COSArray list = new COSArray();
			// The whole /InkList is rebuilt from the current strokes.
			for(double[] l : ((InkAnnotation) a).getLines()) list.add(array(l));
			d.setItem(COSName.INKLIST, list);
		}
		if(a instanceof PolygonAnnotation && ((PolygonAnnotation) a).getVertices() != null) d.setItem(COSName.VERTICES, array(((PolygonAnnotation) a).getVertices()));
		if(a instanceof TextAnnotation) d.setName(COSName.NAME, ((TextAnnotation) a).getName());
		if(freeText) {
			int c = a instanceof TextWidgetAnnotation ? ((TextWidgetAnnotation) a).getTextArgb() : a.getArgb();
			// Example: color 0xFF0000FF writes "0.0 0.0 1.0 rg /Helv " followed by the font size
			// and " Tf"; a TextWidgetAnnotation supplies its text color instead of its main color.
			d.setString(COSName.DA, ((c >> 16) & 255) / 255f + " " + ((c >> 8) & 255) / 255f + " " + (c & 255) / 255f + " rg /Helv " + ((FreeTextAnnotation) a).getFontSize() + " Tf");
			if(a instanceof FreeTextTypeWriterAnnotation) d.setName(COSName.IT, "FreeTextTypeWriter");
		}
		if(a.getApperanceName() != null) d.setName(COSName.AS, a.getApperanceName());
		// Only the REDRAWN kinds get a new appearance, and never replies; the others keep the
		// appearance stored in the document.
		if(REDRAWN.contains(d.getNameAsString(COSName.SUBTYPE)) && a instanceof Reply == false) {
			try {
				d.removeItem(COSName.AP);
				// 도형과 글상자의 테두리는 /Rect 안쪽에 그린다 (/RD 가 없으면 모양을 만들며 /Rect 를 넓힌다)
				float rd = a.getBorderWidth() / 2;
				// Closed figures other than lines get /RD of half the border width on every side.
				// Example: width 4 gives /RD [2 2 2 2].
				if(a instanceof ClosedFigureAnnotation && a instanceof LineAnnotation == false) d.setItem(COSName.RD, array(new double[] { rd, rd, rd, rd }));
				PDAnnotation.createAnnotation(d).constructAppearances(doc);
				// 모양을 만들며 /Rect 를 맞추는 종류가 있다 (메모 아이콘)
				double[] r = rect(pts(d, COSName.RECT));
				// Building the appearance can change /Rect, so the Annotation takes the new value.
				if(r != null) a.setPgPts(r);
			} catch (Exception e) {
				// An appearance failure is only logged; the values written above stay.
				LogUtil.e(e);
			}
		}
	}

	/**
	 * 새 주석 사전을 만들어 페이지에 (index 가 -1 이면 끝에) 넣고 번호를 준다
	 */
	private boolean add(Annotation a, String subtype, int index) {
		// Nothing is added without a document, a valid page and a rectangle.
		if(doc == null || isValidPage(a.getPage()) == false || a.getPgPts() == null) return false;
		COSDictionary d = new COSDictionary();
		d.setName(COSName.TYPE, "Annot");
		d.setName(COSName.SUBTYPE, subtype);
		d.setItem(COSName.P, doc.getPage(a.getPage() - 1));
		String now = DateConverter.toString(Calendar.getInstance());
		// An existing creation date is kept; the modified date always becomes now, in PDF date
		// format.
		if(a.getCreationDate() == null) a.setCreationDate(now);
		a.setM(now);
		// A reply's /IRT points at its parent's dictionary, looked up by the parent number set
		// earlier.
		if(a instanceof Reply) d.setItem(COSName.IRT, dictByRef.get(((Reply) a).getParentRefNo()));
		write(a, d);
		List<COSDictionary> list = annots(a.getPage());
		// A negative index appends; an index past the end throws from List.add.
		list.add(index < 0 ? list.size() : index, d);
		setAnnots(a.getPage(), list);
		// The number is assigned last and stored on the Annotation, so later updates can find the
		// dictionary.
		a.setRefNo(ref(d));
		return true;
	}

	public synchronized boolean addTextMarkup(TextMarkupAnnotation a, CaretPosition start, CaretPosition end) {
		PageText t = pageText(a.getPage());
		int[] r = t == null ? null : t.range(start, end);
		// The quads cover whole words from start to end, one rectangle per line.
		double[] q = r == null ? null : t.quads(r[0], r[1]);
		if(q == null || q.length == 0) {
			// 글자가 없는 페이지: 왼쪽 위 작은 사각형 (XFDF 가져오기가 뒤에 바꾼다)
			PDRectangle b = box(a.getPage());
			float x = b.getLowerLeftX(), y = b.getUpperRightY();
			// Example: crop box 0,0,612,792 gives a 10-point square from (0,782) to (10,792).
			q = new double[] { x, y, x + 10, y, x, y - 10, x + 10, y - 10 };
		}
		a.setQuadPoints(q);
		return add(a, a.getTypeName(), -1);
	}

	public synchronized boolean addNote(TextAnnotation a, float zoom, int x, int y) {
		// The icon is 20 × 20 view pixels at the tap, which is 20 × 20 points at any zoom.
		a.setPgPts(pgPts(a.getPage(), zoom, new RectF(x, y, x + 20 * zoom, y + 20 * zoom)));
		return add(a, "Text", -1);
	}

	/**
	 * Adds nothing and returns false when canUndo() is false.
	 */
	public synchronized boolean addInk(InkAnnotation a) { return a.canUndo() && add(a, "Ink", -1); }

	/**
	 * Image annotations are stored as Stamp; other closed figures use their type name as subtype.
	 */
	public synchronized boolean addClosedFigure(ClosedFigureAnnotation a) { return add(a, a instanceof ImageAnnotation ? "Stamp" : a.getTypeName(), -1); }

	public synchronized boolean addPolygon(PolygonAnnotation a) { return add(a, "Polygon", -1); }

	/**
	 * 그림 도장: 그림을 모양(/AP)으로 그려 넣는다
	 */
	public synchronized boolean addImage(ImageAnnotation a) {
		// The stamp is inserted before its picture appearance is made, so a false result can still
		// leave the stamp on the page.
		return a.getSrc() != null && add(a, "Stamp", -1) && setImageAppearance(dict(a), a.getSrc(), a.getPgPts());
	}

	/**
	 * 그림을 /Rect 크기로 그리는 모양 (/AP /N) 을 단다
	 */
	private boolean setImageAppearance(COSDictionary d, Bitmap src, double[] r) {
		try {
			BufferedImage image = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
			int[] px = new int[src.getWidth() * src.getHeight()];
			src.getPixels(px, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
			// Android pixels are packed ARGB ints, the layout BufferedImage.setRGB expects, so
			// they copy across directly.
			image.setRGB(0, 0, src.getWidth(), src.getHeight(), px, 0, src.getWidth());
			PDAppearanceDictionary apd = new PDAppearanceDictionary();
			// The appearance takes the rectangle's width and height in points; LosslessFactory
			// keeps the alpha channel.
			apd.setNormalAppearance(imageAppearance(LosslessFactory.createFromImage(doc, image), (float) (r[2] - r[0]), (float) (r[3] - r[1])));
			d.setItem(COSName.AP, apd);
			return true;
		} catch (IOException e) {
			LogUtil.e(e);
			return false;
		}
	}

	/**
	 * 그림을 w x h 로 그리는 모양
	 */
	private PDAppearanceStream imageAppearance(PDImageXObject image, float w, float h) throws IOException {
		PDAppearanceStream ap = new PDAppearanceStream(doc);
		// The box starts at the origin, so flattenAnnotation's matrix maps it straight onto /Rect.
		ap.setBBox(new PDRectangle(w, h));
		ap.setResources(new PDResources());
		try (PDPageContentStream cs = new PDPageContentStream(doc, ap)) {
			// The image is stretched to fill w × h.
			cs.drawImage(image, 0, 0, w, h);
		}
		return ap;
	}

	/**
	 * 그림 도장의 그림을 PNG 로 쓴다
	 */
	public synchronized boolean getAnnotationImageData(Annotation a, OutputStream out) {
		// A picture still held in memory is written as PNG at quality 100.
		if(a instanceof ImageAnnotation && ((ImageAnnotation) a).getSrc() != null) return ((ImageAnnotation) a).getSrc().compress(Bitmap.CompressFormat.PNG, 100, out);
		// 문서에서 읽은 도장: 모양(/AP) 안의 그림
		COSDictionary d = dict(a);
		try {
			PDAppearanceStream ap = d == null ? null : PDAnnotation.createAnnotation(d).getNormalAppearanceStream();
			if(ap == null || ap.getResources() == null) return false;
			for(COSName name : ap.getResources().getXObjectNames()) {
				// Only XObjects named directly in the appearance's resources are searched, and the
				// first image found is written.
				if(ap.getResources().getXObject(name) instanceof PDImageXObject) return ImageIO.write(((PDImageXObject) ap.getResources().getXObject(name)).getImage(), "png", out);
			}
		} catch (IOException e) {
			LogUtil.e(e);
		}
		return false;
	}

	/**
	 * 파일 첨부: 아이콘 자리에 파일을 문서에 넣는다
	 */
	public synchronized boolean addFileAttachment(FileAttachmentAnnotation a, float zoom, int left, int top, boolean unused) {
		if(a.getSrcPath() == null) return false;
		// The icon is 20 × 20 view pixels at left and top, which is 20 × 20 points at any zoom.
		a.setPgPts(pgPts(a.getPage(), zoom, new RectF(left, top, left + 20 * zoom, top + 20 * zoom)));
		try {
			// The file is read before the annotation is added, so a read failure adds nothing.
			PDComplexFileSpecification fs = fileSpec(new File(a.getSrcPath()), null);
			if(add(a, "FileAttachment", -1) == false) return false;
			// The file spec and the icon name are set after add(), on the dictionary add()
			// registered.
			dict(a).setItem(COSName.FS, fs);
			dict(a).setName(COSName.NAME, a.getName());
			return true;
		} catch (IOException e) {
			LogUtil.e(e);
			return false;
		}
	}

	/**
	 * 파일을 내용째 담은 파일 명세
	 */
	private PDComplexFileSpecification fileSpec(File f, String mime) throws IOException {
		// The whole file is loaded into memory and embedded; mime may be null.
		PDEmbeddedFile ef = new PDEmbeddedFile(doc, new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
		ef.setSubtype(mime);
		ef.setSize((int) f.length());
		PDComplexFileSpecification fs = new PDComplexFileSpecification();
		fs.setFile(f.getName());
		fs.setEmbeddedFile(ef);
		return fs;
	}

	/**
	 * 미디어 화면: selection 자리에, 미디어 파일을 문서에 넣고 재생 동작 (/A /Rendition) 으로 잇는다.
	 * 포스터 그림이 있으면 모양이 되고, removePosterAfterEvent 면 재생할 때 포스터를 바꾼다 (EZPDF_SCREEN_TOGGLE_POSTER).
	 */
	public synchronized boolean addScreen(ScreenAnnotation a, File media, String mime, Bitmap poster, int posterType, boolean removePosterAfterEvent, RectangleSelection selection) {
		// The screen covers the selection's rectangle.
		a.setPgPts(selection.getPgPts());
		try {
			// Reading the media first means a read error adds no annotation.
			PDComplexFileSpecification fs = fileSpec(media, mime);
			if(add(a, "Screen", -1) == false) return false;
			// Builds a media clip (/S /MCD) holding the file and its content type, wraps it in a
			// media rendition (/S /MR), and points a Rendition action at it; /OP 0 asks to play
			// rendition R for annotation AN.
			COSDictionary clip = new COSDictionary(), rendition = new COSDictionary(), action = new COSDictionary();
			clip.setName(COSName.S, "MCD");
			clip.setItem(COSName.D, fs);
			clip.setString("CT", mime);
			rendition.setName(COSName.S, "MR");
			rendition.setItem(COSName.C, clip);
			action.setName(COSName.S, "Rendition");
			action.setInt("OP", 0);
			action.setItem(COSName.R, rendition);
			// /AN refers back to the screen annotation's own dictionary.
			action.setItem("AN", dict(a));
			dict(a).setItem(COSName.A, action);
			dict(a).setBoolean("EZPDF_SCREEN_TOGGLE_POSTER", removePosterAfterEvent);
			// With no poster the result is true. Otherwise it reports whether the poster
			// appearance was set, and the screen is already on the page either way.
			return poster == null || setImageAppearance(dict(a), poster, a.getPgPts());
		} catch (IOException e) {
			LogUtil.e(e);
			return false;
		}
	}

	/**
	 * 답글: 부모(번호 parentRefNo) 의 마지막 답글 뒤에 넣는다
	 */
	public synchronized boolean addReply(int page, int parentRefNo, Reply reply) {
		COSDictionary parent = dictByRef.get(parentRefNo);
		if(parent == null) return false;
		List<COSDictionary> list = annots(page);
		int index = list.indexOf(parent);
		// The parent must be on the given page.
		if(index < 0) return false;
		// Only direct replies after the parent count. Example: in [P, R1, X, R2], where R1 and R2
		// reply to P, index ends at 3, so the new reply goes in at 4.
		for(int i = index + 1; i < list.size(); i++) if(isReplyTo(list.get(i), parent)) index = i;
		return addReply(reply, parent, index + 1);
	}

	public synchronized boolean insertReplyAfter(int page, int parentRefNo, Reply reply, int siblingRefNo) { return insertReply(page, parentRefNo, reply, siblingRefNo, 1); }

	public synchronized boolean insertReplyBefore(int page, int parentRefNo, Reply reply, int siblingRefNo) { return insertReply(page, parentRefNo, reply, siblingRefNo, 0); }

	private boolean insertReply(int page, int parentRefNo, Reply reply, int siblingRefNo, int after) {
		COSDictionary parent = dictByRef.get(parentRefNo);
		int index = annots(page).indexOf(dictByRef.get(siblingRefNo));
		// after is 1 to insert behind the sibling and 0 to insert in front of it; a sibling not on
		// the page makes the call fail.
		return parent != null && index >= 0 && addReply(reply, parent, index + after);
	}

	private boolean addReply(Reply reply, COSDictionary parent, int index) {
		// The reply takes the parent's number, /NM and rectangle, and is stored with subtype Text.
		reply.setParentRefNo(ref(parent));
		reply.setInReplyTo(parent.getString(COSName.NM));
		reply.setPgPts(pts(parent, COSName.RECT));
		return add(reply, "Text", index);
	}

	private static boolean isReplyTo(COSDictionary d, COSDictionary parent) {
		// Identity comparison: /IRT must resolve to the parent's very dictionary object.
		return d.getDictionaryObject(COSName.IRT) == parent;
	}

	/**
	 * 답글: /IRT 가 있고 /RT 가 없거나 /R (/RT /Group 은 묶음의 한 주석으로 쪽에 그리고 목록에 든다)
	 */
	private static boolean isReply(COSDictionary d) {
		// A missing /RT counts as /R.
		return d.containsKey(COSName.IRT) && COSName.R.equals(d.getCOSName(COSName.RT, COSName.R));
	}

	public synchronized List<Reply> getAnnotationReplies(Annotation a, boolean deep) { return getAnnotationReplies(a.getPage(), a.getRefNo(), deep); }

	/**
	 * 주석(번호 refNo)에 단 답글들, 문서의 순서대로. deep 이면 답글의 답글도 채운다.
	 */
	public synchronized List<Reply> getAnnotationReplies(int page, int refNo, boolean deep) {
		COSDictionary parent = dictByRef.get(refNo);
		List<Reply> replies = new ArrayList<Reply>();
		if(parent == null || isValidPage(page) == false) return replies;
		for(COSDictionary d : annots(page)) {
			// isReply guarantees that toAnnotation takes its Reply branch, so the cast holds.
			if(isReplyTo(d, parent) == false || isReply(d) == false) continue;
			Reply r = (Reply) toAnnotation(page, d);
			r.setParentRefNo(refNo);
			// With deep, the recursion puts replies to replies under each reply.
			if(deep) r.getReplies().addAll(getAnnotationReplies(page, r.getRefNo(), true));
			replies.add(r);
		}
		return replies;
	}

	/**
	 * 주석과 그 답글들을 페이지에서 뺀다
	 */
	public synchronized void removeAnnotation(Annotation a) {
		COSDictionary d = dict(a);
		if(d == null || isValidPage(a.getPage()) == false) return;
		List<COSDictionary> list = annots(a.getPage());
		List<COSDictionary> gone = new ArrayList<COSDictionary>();
		gone.add(d);
		for(int i = 0; i < gone.size(); i++) {
			// gone grows while it is being walked, so replies of replies, and children whose
			// /Parent is a removed entry such as popups, are all collected, breadth first.
			for(COSDictionary c : list) if(isReplyTo(c, gone.get(i)) || c.getDictionaryObject(COSName.PARENT) == gone.get(i)) gone.add(c);
		}
		list.removeAll(gone);
		setAnnots(a.getPage(), list);
	}

	/**
	 * 주석의 모양을 페이지 내용에 그려 넣고 주석을 뺀다
	 */
	public synchronized void flattenAnnotation(Annotation a) throws PDFException {
		COSDictionary d = dict(a);
		if(d == null) return;
		try {
			PDAnnotation pd = PDAnnotation.createAnnotation(d);
			PDAppearanceStream ap = pd.getNormalAppearanceStream();
			// Without an appearance or a rectangle nothing is drawn, but the annotation is still
			// removed below.
			if(ap != null && pd.getRectangle() != null) {
				PDRectangle r = pd.getRectangle(), bb = ap.getBBox();
				PDPage p = doc.getPage(a.getPage() - 1);
				// Appends to the page contents with compression, and resetContext wraps the
				// existing content so its graphics state does not carry into the drawing.
				try (PDPageContentStream cs = new PDPageContentStream(doc, p, PDPageContentStream.AppendMode.APPEND, true, true)) {
					cs.saveGraphicsState();
					// Maps the appearance BBox onto /Rect. Example: BBox 0,0,20,20 and Rect
					// 100,100,140,140 give scale 2 and a shift of 100,100.
					cs.transform(new Matrix(r.getWidth() / bb.getWidth(), 0, 0, r.getHeight() / bb.getHeight(),
							r.getLowerLeftX() - bb.getLowerLeftX() * r.getWidth() / bb.getWidth(), r.getLowerLeftY() - bb.getLowerLeftY() * r.getHeight() / bb.getHeight()));
					cs.drawForm(new PDFormXObject(ap.getCOSObject()));
					cs.restoreGraphicsState();
				}
			}
		} catch (IOException e) {
			throw new PDFException("cannot flatten", e);
		}
		// Replies go too, through removeAnnotation.
		removeAnnotation(a);
	}

	/**
	 * 주석의 지금 값들을 문서에 쓴다 (update* 멤버 모두 이것으로 간다)
	 */
	private synchronized void update(Annotation a) {
		COSDictionary d = dict(a);
		if(d == null) return;
		// Every update stamps /M with the current time, even when only one value changed.
		a.setM(DateConverter.toString(Calendar.getInstance()));
		write(a, d);
	}

	/**
	 * Each of these writes all values through update(); the method name does not limit what is
	 * written.
	 */
	public void updateAnnotationAuthor(Annotation a) { update(a); }
	public void updateAnnotationBorder(Annotation a) { update(a); }
	public void updateAnnotationColorAndTransparency(Annotation a) { update(a); }
	public void updateAnnotationTransparency(Annotation a) { update(a); }
	public void updateAnnotationContents(Annotation a) { update(a); }
	public void updateAnnotationCreationDate(Annotation a) { update(a); }
	public void updateAnnotationInnerColor(Annotation a) { update(a); }
	public void updateAnnotationLocked(Annotation a) { update(a); }
	public void updateAnnotationNM(Annotation a) { update(a); }
	public void updateAnnotationRect(Annotation a) { update(a); }
	public void updateAnnotationRectWithCheck(Annotation a) { update(a); }
	public void updateAnnotationSubject(Annotation a) { update(a); }
	public void updateFreeTextAnnotationFontSize(FreeTextAnnotation a) { update(a); }
	public void updateLineAnnotationHead(LineAnnotation a) { update(a); }
	public void updateTextAnnotationName(TextAnnotation a) { update(a); }
	public void updateAnnotationTextColor(TextWidgetAnnotation a) { update(a); }

	/**
	 * 날짜는 그대로 (가져온 값이 남는다)
	 */
	public synchronized void updateAnnotationModifiedDate(Annotation a) {
		COSDictionary d = dict(a);
		// Unlike update(), only /M is written, and no appearance is rebuilt.
		if(d != null) d.setString(COSName.M, a.getM());
	}

	public synchronized void annotSetEditable(Annotation a, boolean editable) {
		// Editable maps to the /F Locked flag: not editable sets it.
		a.setLocked(editable == false);
		update(a);
	}

	public synchronized void annotSelectAppearance(Annotation a, String name, boolean unused) {
		a.setApperanceName(name);
		update(a);
	}

	public synchronized void updateAnnotationVisible(Annotation a, boolean visible) {
		a.setVisible(visible);
		update(a);
	}

	/**
	 * 문서에 적힌 보임 상태로 되돌린다
	 */
	public synchronized boolean restoreAnnotationVisible(Annotation a) {
		COSDictionary d = dict(a);
		// An annotation whose refNo is unknown keeps its current visibility, which is what gets
		// returned.
		if(d != null) a.setVisible((d.getInt(COSName.F, 0) & 2) == 0);
		return a.isVisible();
	}

	/**
	 * 화면에서만 감추는 것이므로 문서에는 쓰지 않는다
	 */
	public void updateAnnotationInstantNoDisplay(Annotation a, boolean no) {}

	public synchronized void updateAnnotationNameValue(Annotation a, String key, String value) {
		COSDictionary d = dict(a);
		// Written as a PDF name, where updateAnnotationStringValue writes a string.
		if(d != null) d.setName(key, value);
	}

	public synchronized void updateAnnotationStringValue(Annotation a, String key, String value) {
		COSDictionary d = dict(a);
		if(d != null) d.setString(key, value);
	}

	/**
	 * 다른 페이지로 옮긴다
	 */
	public synchronized void updateAnnotationPage(Annotation a, int page) {
		COSDictionary d = dict(a);
		if(d == null || isValidPage(page) == false) return;
		// The dictionary moves to the end of the target page's list and /P follows it; the
		// rectangle is kept as it is.
		List<COSDictionary> from = annots(a.getPage()), to = annots(page);
		from.remove(d);
		to.add(d);
		setAnnots(a.getPage(), from);
		setAnnots(page, to);
		d.setItem(COSName.P, doc.getPage(page - 1));
		a.setPage(page);
	}

	/**
	 * 끌어 옮긴 만큼 (positionXAdj, 페이지 단위) 가로로 옮겨 쓴다
	 */
	public synchronized void updateAnnotationTransformAdj(Annotation a) {
		double dx = a.getPositionXAdj();
		double[] r = a.getPgPts();
		// Only x moves. Example: {10,20,30,40} with dx 5 becomes {15,20,35,40}.
		if(r != null) a.setPgPts(new double[] { r[0] + dx, r[1], r[2] + dx, r[3] });
		update(a);
	}

	public synchronized void updateInkAnnotationTransformAdj(InkAnnotation a) {
		List<double[]> lines = new ArrayList<double[]>();
		for(double[] l : a.getLines()) lines.add(shift(l, a.getPositionXAdj()));
		a.setLines(lines);
		update(a);
	}

	public synchronized void updateLineAnnotationTransformAdj(LineAnnotation a) {
		// Without head points, the rectangle's corners are shifted instead.
		double[] h = a.getHeadPts() != null ? a.getHeadPts() : a.getPgPts();
		a.setHeadPts(shift(h, a.getPositionXAdj()));
		update(a);
	}

	public synchronized void updatePolygonAnnotationTransformAdj(PolygonAnnotation a) {
		if(a.getVertices() != null) a.setVertices(shift(a.getVertices(), a.getPositionXAdj()));
		update(a);
	}

	private static double[] shift(double[] v, double dx) {
		double[] s = v.clone();
		// Values are x,y pairs, so only even indexes move; the input array is cloned, not changed.
		for(int i = 0; i < s.length; i += 2) s[i] += dx;
		return s;
	}

	public synchronized void updateInkAnnotationPoints(InkAnnotation a, List<double[]> lines) {
		a.setLines(lines);
		update(a);
	}

	public synchronized void updatePolygonAnnotationPoints(PolygonAnnotation a, List<double[]> vertices) {
		// Joins the vertex arrays in order: [[1,2,3,4],[5,6]] becomes [1,2,3,4,5,6].
		int n = 0;
		for(double[] v : vertices) n += v.length;
		double[] all = new double[n];
		n = 0;
		for(double[] v : vertices) {
			System.arraycopy(v, 0, all, n, v.length);
			n += v.length;
		}
		a.setVertices(all);
		update(a);
	}

	public synchronized void updateTextMarkupAnnotationPoints(TextMarkupAnnotation a, double[] quads) {
		a.setQuadPoints(quads);
		update(a);
	}

	private String detail(int page, String nameRefNo, COSName key) {
		COSDictionary d = find(page, nameRefNo);
		return d == null ? null : d.getString(key);
	}

	public synchronized String getAnnotationAuthor(int page, String nameRefNo) { return detail(page, nameRefNo, COSName.T); }
	public synchronized String getAnnotationContents(int page, String nameRefNo) { return detail(page, nameRefNo, COSName.CONTENTS); }
	public synchronized String getAnnotationSubject(int page, String nameRefNo) { return detail(page, nameRefNo, COSName.SUBJ); }

	public synchronized String getAnnotationType(int page, String nameRefNo) {
		COSDictionary d = find(page, nameRefNo);
		return d == null ? null : d.getNameAsString(COSName.SUBTYPE);
	}

	public synchronized Date getAnnotationCreationDate(int page, String nameRefNo) { return PDFUtil.toDate(detail(page, nameRefNo, COSName.CREATION_DATE)); }
	public synchronized Date getAnnotationModifyDate(int page, String nameRefNo) { return PDFUtil.toDate(detail(page, nameRefNo, COSName.M)); }

	public synchronized Integer getAnnotationColor(int page, String nameRefNo) {
		Annotation a = getAnnotation(page, nameRefNo);
		return a == null ? null : a.getArgb();
	}

	public synchronized Integer getAnnotationInnerColor(int page, String nameRefNo) {
		Annotation a = getAnnotation(page, nameRefNo);
		// Null both when the annotation is not found and when it has no inner color.
		return a == null || a.hasInnerArgb() == false ? null : a.getInnerArgb();
	}

	public synchronized int getAnnotationTransparency(int page, String nameRefNo) {
		Annotation a = getAnnotation(page, nameRefNo);
		// 255, fully opaque, when the annotation is not found.
		return a == null ? 255 : a.getAlpha();
	}

	public synchronized RectF getAnnotationBounds(int page, String nameRefNo, float zoom) {
		Annotation a = getAnnotation(page, nameRefNo);
		return a == null ? null : a.area(zoom);
	}

	/**
	 * 주석 사전의 이름이나 글 값 (퀴즈 키 등; 없으면 null)
	 */
	public synchronized String getAnnotationNameValue(int page, String nameRefNo, String key) {
		COSDictionary d = find(page, nameRefNo);
		return d == null ? null : d.getNameAsString(key);
	}

	public synchronized boolean getAnnotationBooleanValue(Annotation a, String key, boolean def) {
		COSDictionary d = dict(a);
		return d == null ? def : d.getBoolean(key, def);
	}

	/**
	 * 글자 표시 주석이 덮은 글, 사각형마다 하나
	 */
	public synchronized List<String> getMarkedText(TextMarkupAnnotation a) {
		PageText t = pageText(a.getPage());
		double[] q = a.getQuadPoints();
		if(t == null || q == null) return null;
		List<String> texts = new ArrayList<String>();
		for(int i = 0; i + 8 <= q.length; i += 8) {
			// Each group of eight numbers is one quad in the order quads() writes. Its box takes
			// the smaller left x, the larger right x, the lower bottom y and the higher top y.
			double x1 = Math.min(q[i], q[i + 4]), x2 = Math.max(q[i + 2], q[i + 6]), y1 = Math.min(q[i + 5], q[i + 7]), y2 = Math.max(q[i + 1], q[i + 3]);
			StringBuilder sb = new StringBuilder();
			for(int c = 0; c < t.boxes.size(); c++) {
				float[] b = t.boxes.get(c);
				// Separators add at most one space, so the gaps between matched words show as a
				// single blank.
				if(b == null) {
					if(sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') sb.append(' ');
					continue;
				}
				double cx = (b[0] + b[2]) / 2, cy = (b[1] + b[3]) / 2;
				// A character counts when the center of its box lies inside the quad's box.
				if(cx >= x1 && cx <= x2 && cy >= y1 && cy <= y2) sb.append(t.text.charAt(c));
			}
			texts.add(sb.toString().trim());
		}
		return texts;
	}

	/**
	 * 주석의 동작: key 가 null 이면 /A, 아니면 /AA 의 그 트리거 (없으면 null)
	 */
	public synchronized Action getAnnotationAction(Annotation a, String key) {
		COSDictionary d = dict(a);
		if(d == null) return null;
		// With key null the action comes from /A; otherwise it is the trigger with that key inside
		// /AA.
		COSBase act = key == null ? d.getDictionaryObject(COSName.A) : d.getDictionaryObject(COSName.AA) instanceof COSDictionary ? ((COSDictionary) d.getDictionaryObject(COSName.AA)).getDictionaryObject(key) : null;
		try {
			if(act instanceof COSDictionary) {
				PDAction pa = PDActionFactory.createAction((COSDictionary) act);
				// URI actions become Action kind 4 with the URI; GoTo actions become kind 1 with
				// the 1-based page.
				if(pa instanceof PDActionURI) return new Action(a, 4, 0, ((PDActionURI) pa).getURI(), null);
				if(pa instanceof PDActionGoTo) return new Action(a, 1, destPage(((PDActionGoTo) pa).getDestination()), null, null);
			} else if(key == null && d.getDictionaryObject(COSName.DEST) != null) {
				return new Action(a, 1, destPage(PDDestination.create(d.getDictionaryObject(COSName.DEST))), null, null);
			} else if(key == null && d.getDictionaryObject(COSName.FS) instanceof COSDictionary) {
				PDComplexFileSpecification fs = new PDComplexFileSpecification((COSDictionary) d.getDictionaryObject(COSName.FS));
				return new Action(a, 17, 0, fs.getFilename(), fs.getEmbeddedFile());
			}
		} catch (IOException e) {
			LogUtil.e(e);
		}
		return null;
	}

	private int destPage(PDDestination dest) throws IOException {
		// Named destinations are looked up in the catalog first.
		if(dest instanceof PDNamedDestination) dest = doc.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) dest);
		if(dest instanceof PDPageDestination == false) return 0;
		PDPageDestination pd = (PDPageDestination) dest;
		// A page object gives its 1-based index, or 0 when it is not in this document; a numbered
		// destination gives number + 1.
		return pd.getPage() != null ? doc.getPages().indexOf(pd.getPage()) + 1 : pd.getPageNumber() + 1;
	}

	public FormService getFormService() { return formService; }

	public Viewer getViewer() { return viewer; }

	public void setViewer(Viewer viewer) { this.viewer = viewer; }

	public String describeRemainNativeCall() { return ""; }

	public void registerHighPriorityWorkingThanRender(Object token) {}

	public void unregisterHighPriorityWorkingThanRender(Object token) {}


	private PageText pageText(int page) {
		if(isValidPage(page) == false) return null;
		PageText t = pageTexts.get(page);
		// Built once per page and kept until close; a text extraction failure is logged and the
		// partial result is still kept.
		if(t == null) {
			t = new PageText(box(page));
			try {
				// Sorting by position makes the text follow the page layout rather than the order
				// of the content stream.
				t.setSortByPosition(true);
				// Start and end page limit extraction to this single 1-based page.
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
		/**
		 * The lists run parallel to text: entry i holds character i's box, line number and word
		 * number.
		 */
		final StringBuilder text = new StringBuilder();
		final List<float[]> boxes = new ArrayList<float[]>();
		final List<Integer> lines = new ArrayList<Integer>();
		final List<Integer> words = new ArrayList<Integer>();
		/**
		 * Text index of each word's first character; word n starts at wordStarts.get(n).
		 */
		final List<Integer> wordStarts = new ArrayList<Integer>();
		private final PDRectangle crop;
		private int line;

		PageText(PDRectangle crop) {
			this.crop = crop;
		}

		@Override
		protected void writeString(String string, List<TextPosition> positions) {
			// start marks that the next visible character begins a new word.
			boolean start = true;
			for(TextPosition tp : positions) {
				// 글자로 쓴 빈칸도 단어를 나눈다
				if(tp.getUnicode().trim().isEmpty()) {
					add(' ', null);
					start = true;
					continue;
				}
				if(start) wordStarts.add(text.length());
				start = false;
				// 글자 방향 (getDir) 으로 돌린 틀의 상자를 페이지 틀로 되돌린다
				int dir = (int) tp.getDir();
				boolean upright = dir % 180 == 0;
				// PDFBox's direction-adjusted coordinates put y downward in a frame turned by the
				// text direction. The frame is w × h for 0 and 180 and swapped for 90 and 270, and
				// turning by (360 - dir) % 360 brings the box back upright.
				RectF r = turn(new RectF(tp.getXDirAdj(), tp.getYDirAdj() - tp.getHeightDir(), tp.getXDirAdj() + tp.getWidthDirAdj(), tp.getYDirAdj()), (360 - dir) % 360,
						upright ? crop.getWidth() : crop.getHeight(), upright ? crop.getHeight() : crop.getWidth());
				// Upright view coordinates become page coordinates against the crop box, with y
				// flipped.
				float[] b = { crop.getLowerLeftX() + r.left, crop.getUpperRightY() - r.bottom, crop.getLowerLeftX() + r.right, crop.getUpperRightY() - r.top };
				// Every char of a multi-char glyph string gets the same box.
				for(int i = 0; i < tp.getUnicode().length(); i++) add(tp.getUnicode().charAt(i), b);
			}
		}

		@Override
		protected void writeWordSeparator() { add(' ', null); }

		@Override
		protected void writeLineSeparator() {
			add('\n', null);
			// Line numbers advance only at line separators.
			line++;
		}

		private void add(char c, float[] box) {
			text.append(c);
			boxes.add(box);
			lines.add(line);
			// Separators carry the number of the word before them; characters before any word get
			// 0.
			words.add(Math.max(0, wordStarts.size() - 1));
		}

		/**
		 * 두 위치 사이 (양끝 단어 포함) 의 글자 범위 [from, to). 단어 번호는 페이지 안으로 맞춘다 (글자가 없으면 null).
		 */
		int[] range(CaretPosition from, CaretPosition to) {
			int last = wordStarts.size() - 1;
			// Reversed ends are swapped, and both ends are clamped to existing words. Example:
			// with wordStarts [0,6,12] and text length 17, words 1 to 1 give [6,12), and words 2
			// to 9 give [12,17).
			int a = Math.max(0, Math.min(from.wordIndex, to.wordIndex)), b = Math.min(last, Math.max(from.wordIndex, to.wordIndex));
			// A page with no words, where last is -1, gives null.
			if(a > last || b < 0) return null;
			return new int[] { wordStarts.get(a), b == last ? text.length() : wordStarts.get(b + 1) };
		}

		/**
		 * [from, to) 의 글자를 덮는 사각형들 (줄마다 하나) 을 QuadPoints 순서로
		 */
		double[] quads(int from, int to) {
			List<double[]> quads = new ArrayList<double[]>();
			float[] u = null;
			int uLine = -1;
			// Runs one step past the range to close the last rectangle.
			for(int i = from; i <= to; i++) {
				float[] b = i < to ? boxes.get(i) : null;
				// A new rectangle starts when a character is on another line; separators are
				// skipped without ending the current one.
				if(u != null && (i == to || (b != null && lines.get(i) != uLine))) {
					// Written as top-left, top-right, bottom-left, bottom-right. Example: boxes
					// 10,700,20,712 and 20,700,30,712 on one line give
					// {10,712,30,712,10,700,30,700}.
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

	// ---- 양식, 첨부 파일, 사용자 데이터 (PDFBox) ----

	/** getAcroFormTree 의 필드 번호 = 이 목록의 자리 */
	private final List<PDField> fieldList = new ArrayList<PDField>();
	/**
	 * Name of the catalog dictionary that holds the user data streams.
	 */
	private static final COSName USER_DATA = COSName.getPDFName("UDK_UserData");

	private PDAcroForm acroForm() {
		return doc == null ? null : doc.getDocumentCatalog().getAcroForm(null);
	}

	private void buildFieldList() {
		// Rebuilt on every getAcroFormTree call, so field numbers follow the current tree order.
		fieldList.clear();
		PDAcroForm af = acroForm();
		if(af != null) for(PDField f : af.getFieldTree()) fieldList.add(f);
	}

	/**
	 * 양식 필드 트리 (양식이 없으면 null). 꺼진 버튼의 값은 "" 이다.
	 */
	public synchronized AcroForm getAcroFormTree() {
		buildFieldList();
		// No form or no fields gives null.
		if(fieldList.isEmpty()) return null;
		AcroForm root = new AcroForm(this);
		// Only top-level fields are walked here; addField recurses into the children.
		for(PDField f : acroForm().getFields()) addField(root, f);
		return root;
	}

	private void addField(FormField parent, PDField f) {
		// The field number is its position in fieldList, or -1 when it is not there.
		int i = fieldList.indexOf(fieldOf(f.getCOSObject())), flags = f.getFieldFlags();
		String t = f.getFullyQualifiedName();
		FormField field;
		if(f instanceof PDTextField) field = new TextField(this, i, t, flags, f.getValueAsString());
		else if(f instanceof PDPushButton) field = new PushButtonField(this, i, t, flags, null);
		else if(f instanceof PDRadioButton) field = new RadioField(this, i, t, flags, buttonValue((PDButton) f));
		else if(f instanceof PDCheckBox) field = new ButtonField(this, i, t, flags, buttonValue((PDButton) f));
		else if(f instanceof PDChoice) {
			PDChoice c = (PDChoice) f;
			List<FormFieldOption> options = new ArrayList<FormFieldOption>();
			for(int o = 0; o < c.getOptionsExportValues().size(); o++) options.add(new FormFieldOption(c.getOptionsDisplayValues().get(o), c.getOptionsExportValues().get(o)));
			// Only the first selected value is kept; no selection gives empty text.
			String v = c.getValue().isEmpty() ? "" : c.getValue().get(0);
			field = c instanceof PDComboBox ? new ComboField(this, i, t, flags, v, options) : new ChoiceField(this, i, t, flags, v, options);
		}
		else if(f instanceof PDSignatureField) field = new SignField(this, i, t, flags, null);
		else field = new VirtualField(this, t);
		field.setReadOnly(f.isReadOnly());
		field.setRequired(f.isRequired());
		field.setParent(parent);
		parent.addChild(field);
		// Children hang under the FormField built for their parent, so the tree mirrors the
		// document's tree.
		if(f instanceof PDNonTerminalField) for(PDField k : ((PDNonTerminalField) f).getChildren()) addField(field, k);
	}

	private static String buttonValue(PDButton b) {
		String v = b.getValue();
		// Off, the unchecked state, becomes empty text; any other on-state name is kept as it is.
		return "Off".equals(v) ? "" : v;
	}

	private PDField pdField(FormField field) {
		if(field == null) return null;
		int i = field.getIndex();
		// The stored number is used only while the field at that position still has the same
		// title; otherwise the field is looked up by name.
		if(i >= 0 && i < fieldList.size() && fieldList.get(i).getFullyQualifiedName().equals(field.getTitle())) return fieldList.get(i);
		PDAcroForm af = acroForm();
		return af == null ? null : af.getField(field.getTitle());
	}

	private PDField fieldOf(COSDictionary d) {
		// Linear identity search; null for a null dictionary or an unknown one.
		for(PDField f : fieldList) if(f.getCOSObject() == d) return f;
		return null;
	}

	/**
	 * 위젯 주석 사전 → 그 필드 종류의 위젯 (getField() 는 FormService 트리의 필드). 필드를 모르면 null.
	 */
	private Annotation widget(int page, COSDictionary d, double[] rect) {
		PDField f = fieldOf(d);
		// A widget that is not the field itself is looked up through its /Parent.
		if(f == null) f = fieldOf(d.getCOSDictionary(COSName.PARENT));
		FormField field = f == null ? null : getFormService().getField(f.getFullyQualifiedName());
		if(field == null) return null;
		if(f instanceof PDTextField) return new TextWidgetAnnotation(this, page, rect, field);
		if(f instanceof PDPushButton) return new PushButtonWidgetAnnotation(this, page, rect, field);
		if(f instanceof PDChoice) {
			ComboWidgetAnnotation combo = new ComboWidgetAnnotation(this, page, rect, field);
			// Each option whose value names a terminal field adds that field's first widget
			// rectangle as a line destination. The first option that does not stops the scan, so
			// destinations keep option order.
			for(FormFieldOption o : ((ChoiceField) field).getOptions()) {
				PDField dest = acroForm().getField(o.getValue());
				if(dest instanceof PDTerminalField == false) break;
				combo.getLineDests().add(new RectangleSelection(this, page, pts(((PDTerminalField) dest).getWidgets().get(0).getRectangle())));
			}
			return combo;
		}
		// Signature fields and other non-button fields get no widget here.
		if(f instanceof PDButton == false) return null;
		String on = onValue(d);
		ButtonWidgetAnnotation b = f instanceof PDRadioButton ? new RadioWidgetAnnotation(this, page, rect, field, on) : new CheckWidgetAnnotation(this, page, rect, field, on);
		// State 1 when /AS equals the widget's on name, otherwise 0.
		b.setState(on != null && on.equals(d.getNameAsString(COSName.AS)) ? 1 : 0);
		return b;
	}

	public synchronized int fieldGetNumFields() { return fieldList.size(); }

	public synchronized String fieldGetTitle(int index) {
		return index >= 0 && index < fieldList.size() ? fieldList.get(index).getFullyQualifiedName() : null;
	}

	private COSBase fieldGet(int index, String key) {
		return index >= 0 && index < fieldList.size() ? fieldList.get(index).getCOSObject().getDictionaryObject(key) : null;
	}

	/**
	 * 필드 사전의 값 (퀴즈의 EZPDFTEST_ 키들). 불 값은 불 객체나 Yes/True 이름·글이다.
	 */
	public synchronized boolean fieldGetBooleanValue(int index, String key, boolean def) {
		COSBase v = fieldGet(index, key);
		if(v instanceof COSBoolean) return ((COSBoolean) v).getValue();
		String s = fieldGetNameValue(index, key);
		// Other text, such as No, gives false; a missing key gives def.
		return s == null ? def : s.equalsIgnoreCase("Yes") || s.equalsIgnoreCase("true");
	}

	public synchronized String fieldGetNameValue(int index, String key) {
		return index >= 0 && index < fieldList.size() ? fieldList.get(index).getCOSObject().getNameAsString(key) : null;
	}

	public synchronized String fieldGetStringValue(int index, String key) {
		return fieldGetNameValue(index, key);
	}

	public synchronized double fieldGetRealValue(int index, String key) {
		COSBase v = fieldGet(index, key);
		// A number is read directly; otherwise the name or string is parsed, and a missing or
		// unreadable value gives 0.
		if(v instanceof COSNumber) return ((COSNumber) v).floatValue();
		try {
			return Double.parseDouble(fieldGetNameValue(index, key));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public synchronized boolean fieldSetBooleanValue(int index, String key, boolean value) {
		// False only for a number outside the field list.
		if(index < 0 || index >= fieldList.size()) return false;
		fieldList.get(index).getCOSObject().setBoolean(key, value);
		return true;
	}

	public synchronized boolean fieldSetStringValue(int index, String key, String value) {
		if(index < 0 || index >= fieldList.size()) return false;
		fieldList.get(index).getCOSObject().setString(key, value);
		return true;
	}

	/**
	 * 필드의 위젯 주석들 (페이지 차례, 없으면 빈 목록)
	 */
	public List<Annotation> getFieldAnnotations(FormField field) {
		List<Annotation> list = new ArrayList<Annotation>();
		List<Integer> pages = getFieldAnnotationPages(field);
		// TreeSet drops repeated pages and sorts them, so widgets come out page by page.
		if(pages != null) for(int p : new TreeSet<Integer>(pages)) list.addAll(getFieldAnnotations(field, p));
		return list;
	}

	public synchronized List<Annotation> getFieldAnnotations(FormField field, int page) {
		List<Annotation> list = new ArrayList<Annotation>();
		if(field == null || isValidPage(page) == false) return list;
		PageAnnotations annots = getPageAnnotations(page, PageAnnotations.LOOKUP_FLAG_INCLUDE_WIDGET_ANNOATIONS);
		if(annots.hasWidgetAnnotations()) for(WidgetAnnotation w : annots.getWidgetAnnotations()) {
			// Widgets match by field title; each one returned is kept, so quiz marks carry over
			// and render can draw them.
			if(w instanceof FormFieldWidget && ((FormFieldWidget) w).getField() != null && ((FormFieldWidget) w).getField().getTitle().equals(field.getTitle())) list.add(keep((Annotation) w));
		}
		return list;
	}

	/**
	 * 새로 만든 위젯이 앞서 준 위젯의 채점 표시를 이어 받고, 쪽을 그릴 때 (drawGrades) 그려진다
	 */
	private Annotation keep(Annotation a) {
		// Keyed by refNo, which stays the same for a dictionary until close, so a new object for
		// the same widget inherits the old one's quiz marks.
		Annotation old = fieldWidgets.put(a.getRefNo(), a);
		if(old != null) a.setQuizDrawingInfo(old.getQuizDrawingInfo());
		return a;
	}

	public Annotation getFieldAnnotation(FormField field, int index) {
		List<Annotation> list = getFieldAnnotations(field);
		// index counts widgets in page order across all pages.
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	public int getFieldAnnotationCount(FormField field) { return getFieldAnnotations(field).size(); }

	private List<PDAnnotationWidget> widgets(FormField field) {
		PDField f = pdField(field);
		// Non-terminal or unknown fields have no widgets.
		return f instanceof PDTerminalField ? ((PDTerminalField) f).getWidgets() : new ArrayList<PDAnnotationWidget>();
	}

	private int pageOf(PDAnnotationWidget w) throws IOException {
		// /P is used when present, otherwise every page's annotations are scanned; 0 when the
		// widget is on no page.
		if(w.getPage() != null) return doc.getPages().indexOf(w.getPage()) + 1;
		for(int p = 0; p < doc.getNumberOfPages(); p++) if(doc.getPage(p).getAnnotations().contains(w)) return p + 1;
		return 0;
	}

	/**
	 * 필드의 위젯들이 있는 페이지 (위젯 차례, 없으면 null)
	 */
	public synchronized List<Integer> getFieldAnnotationPages(FormField field) {
		List<Integer> pages = new ArrayList<Integer>();
		try {
			for(PDAnnotationWidget w : widgets(field)) pages.add(pageOf(w));
		} catch (IOException e) {
			LogUtil.e(e);
		}
		// Null, not an empty list, when the field has no widgets.
		return pages.isEmpty() ? null : pages;
	}

	public synchronized String getFieldTip(FormFieldWidget widget) {
		PDField f = pdField(widget.getField());
		return f == null ? null : f.getAlternateFieldName();
	}

	/**
	 * 필드의 값을 문서와 FormField 에 쓰고 바뀐 위젯들을 준다. 받지 않는 값이면 쓰지 않는다.
	 */
	private List<Annotation> updateField(FormField field, String value) {
		synchronized(this) {
			PDField f = pdField(field);
			if(f == null) return null;
			try {
				if(f instanceof PDButton) {
					PDButton b = (PDButton) f;
					// A button accepts only one of its on-state names or empty text; anything else
					// returns null with nothing written.
					if(value.length() > 0 && b.getOnValues().contains(value) == false) return null;
					// Empty text turns the button Off; FormField gets buttonValue's text for the
					// new state.
					b.setValue(value.length() == 0 ? "Off" : value);
					field.setValue(buttonValue(b));
				} else if(f instanceof PDChoice && value.length() == 0) {
					((PDChoice) f).setValue(new ArrayList<String>());
					// An empty choice value clears the selection above rather than setting empty
					// text.
					field.setValue(value);
				} else {
					f.setValue(value);
					field.setValue(value);
				}
			} catch (IOException | RuntimeException e) {
				LogUtil.e(e);
				// 값은 문서에 쓰고 모양을 그리지 못한 글 (예: Helvetica 에 없는 한글): FormField 도 그 값을 갖는다
				if(f instanceof PDButton || value.equals(f.getValueAsString()) == false) return null;
				field.setValue(value);
			}
		}
		// Widgets are collected after the lock is released; getFieldAnnotations takes it again for
		// each page.
		return getFieldAnnotations(field);
	}

	public List<Annotation> updateTextField(TextField field, String value) { return updateField(field, value); }

	/**
	 * 위젯에서 고친 글 (contents) 을 그 필드의 값으로 쓴다
	 */
	public List<Annotation> updateTextField(TextWidgetAnnotation widget) {
		// Null contents count as empty text.
		return updateField(widget.getField(), widget.getContents() == null ? "" : widget.getContents());
	}

	public List<Annotation> updateButtonField(ButtonField field, String value) { return updateField(field, value); }

	public List<Annotation> updateButtonFieldState(ButtonWidgetAnnotation widget, boolean on) {
		// On writes the widget's export value; off writes empty text, which turns the button Off.
		return updateField(widget.getField(), on ? widget.getExportValue() : "");
	}

	/**
	 * 누른 위젯: 체크 상자는 켜고 끄고, 라디오 단추는 켠다 (켜져 있으면 FORM_RADIOFIELD_TOGGLE_ENABLE 일 때만 끈다). 누름 단추는 값이 없다.
	 */
	public List<Annotation> updateButtonFieldPush(ButtonWidgetAnnotation widget) {
		FormField field = widget.getField();
		if(field instanceof PushButtonField) return getFieldAnnotations(field);
		// The widget counts as on when the field's value equals its export value.
		boolean on = widget.getExportValue().equals(field.getValue());
		// A radio button that is on stays on unless FORM_RADIOFIELD_TOGGLE_ENABLE is true; its
		// widgets are returned unchanged.
		if(on && field instanceof RadioField && LibConfiguration.FORM_RADIOFIELD_TOGGLE_ENABLE == false) return getFieldAnnotations(field);
		return updateField(field, on ? "" : widget.getExportValue());
	}

	public List<Annotation> updateChoiceField(ChoiceField field, String value) { return updateField(field, value); }

	public List<Annotation> updateChoiceField(ComboField field, int index, String value) { return updateField(field, value); }

	private List<Annotation> updateChoiceItems(ChoiceField field, List<FormFieldOption> options) {
		synchronized(this) {
			PDField f = pdField(field);
			if(f instanceof PDChoice == false) return null;
			List<String> exports = new ArrayList<String>(), displays = new ArrayList<String>();
			for(FormFieldOption o : options) {
				exports.add(o.getValue());
				displays.add(o.getString());
			}
			((PDChoice) f).setOptions(exports, displays);
			// The document and the FormField both get the new list: export values from getValue,
			// display text from getString.
			field.setOptions(options);
		}
		return getFieldAnnotations(field);
	}

	public List<Annotation> addChoiceFieldItem(ChoiceField field, String string, String value, int index) {
		List<FormFieldOption> options = new ArrayList<FormFieldOption>(field.getOptions());
		// An index outside 0..size appends.
		options.add(index < 0 || index > options.size() ? options.size() : index, new FormFieldOption(string, value));
		return updateChoiceItems(field, options);
	}

	public List<Annotation> removeChoiceFieldItem(ChoiceField field, int index) {
		List<FormFieldOption> options = new ArrayList<FormFieldOption>(field.getOptions());
		// An out-of-range index removes nothing, but the options are still written back.
		if(index >= 0 && index < options.size()) options.remove(index);
		return updateChoiceItems(field, options);
	}

	public List<Annotation> clearChoiceFieldItems(ChoiceField field) {
		return updateChoiceItems(field, new ArrayList<FormFieldOption>());
	}

	public List<Annotation> setChoiceFieldItems(ChoiceField field, String[] strings, String[] values) {
		List<FormFieldOption> options = new ArrayList<FormFieldOption>();
		// values must be at least as long as strings.
		for(int i = 0; i < strings.length; i++) options.add(new FormFieldOption(strings[i], values[i]));
		return updateChoiceItems(field, options);
	}

	public List<Annotation> setChoiceFieldSelection(ChoiceField field, int[] selection) {
		synchronized(this) {
			PDField f = pdField(field);
			if(f instanceof PDChoice == false) return null;
			List<String> values = new ArrayList<String>();
			// Selection entries are option indexes, and each must exist.
			for(int i : selection) values.add(field.getOptions().get(i).getValue());
			try {
				// A single value is set as one string; none or several are set as a list.
				if(values.size() == 1) ((PDChoice) f).setValue(values.get(0));
				else ((PDChoice) f).setValue(values);
			} catch (IOException | RuntimeException e) {
				LogUtil.e(e);
				return null;
			}
			// FormField keeps only the first selected value, or empty text when nothing is
			// selected.
			field.setValue(values.isEmpty() ? "" : values.get(0));
		}
		return getFieldAnnotations(field);
	}

	public synchronized int[] getSelection(ChoiceField field) {
		PDField f = pdField(field);
		if(f instanceof PDChoice == false) return new int[0];
		List<String> values = ((PDChoice) f).getValue();
		List<Integer> selected = new ArrayList<Integer>();
		// Indexes come out ascending, in option order.
		for(int i = 0; i < field.getOptions().size(); i++) if(values.contains(field.getOptions().get(i).getValue())) selected.add(i);
		int[] a = new int[selected.size()];
		for(int i = 0; i < a.length; i++) a[i] = selected.get(i);
		return a;
	}

	private List<FormField> cascade(FormField field, boolean cascaded) {
		// cascaded takes the fields from field.getList(false); otherwise only this field.
		return cascaded ? field.getList(false) : Collections.singletonList(field);
	}

	public List<Annotation> updateFieldFlagHidden(FormField field, boolean cascaded, boolean visible) {
		synchronized(this) {
			// visible false sets the Hidden flag on each widget, and true clears it.
			for(FormField f : cascade(field, cascaded)) for(PDAnnotationWidget w : widgets(f)) w.setHidden(visible == false);
		}
		List<Annotation> list = new ArrayList<Annotation>();
		for(FormField f : cascade(field, cascaded)) list.addAll(getFieldAnnotations(f));
		return list;
	}

	public List<Annotation> updateFieldFlagReadOnly(FormField field, boolean cascaded) { return updateFieldFlag(field, cascaded, FormField.fieldFlagReadOnly, f -> f.setReadOnly(true)); }

	public List<Annotation> updateFieldFlagRequired(FormField field, boolean cascaded) { return updateFieldFlag(field, cascaded, FormField.fieldFlagRequired, f -> f.setRequired(true)); }

	public List<Annotation> updateFieldFlagPassword(TextField field, boolean cascaded) { return updateFieldFlag(field, cascaded, FormField.fieldFlagPassword, f -> f.setFlag(f.getFlag() | FormField.fieldFlagPassword)); }

	/**
	 * 필드들 (cascaded 면 아래 필드도; 암호 플래그는 글 필드만) 의 /Ff 에 flag 를 켜고 FormField 에도 적는다
	 */
	private List<Annotation> updateFieldFlag(FormField field, boolean cascaded, int flag, Workable<FormField> set) {
		List<Annotation> list = new ArrayList<Annotation>();
		for(FormField f : cascade(field, cascaded)) {
			// The password flag applies only to text fields; others are skipped.
			if(flag == FormField.fieldFlagPassword && f instanceof TextField == false) continue;
			synchronized(this) {
				PDField p = pdField(f);
				// The flag is only ever set on here, never cleared.
				if(p != null) p.getCOSObject().setFlag(COSName.FF, flag, true);
			}
			// The FormField is updated after the document, outside the lock.
			set.work(f);
			list.addAll(getFieldAnnotations(f));
		}
		return list;
	}

	public synchronized boolean isSigned(SignField field) {
		PDField f = pdField(field);
		// Signed means the signature field holds a signature dictionary in /V.
		return f instanceof PDSignatureField && ((PDSignatureField) f).getSignature() != null;
	}

	public synchronized PDFSignData getSignData(SignField field) {
		PDField f = pdField(field);
		PDSignature s = f instanceof PDSignatureField ? ((PDSignatureField) f).getSignature() : null;
		if(s == null) return null;
		PDFSignData data = new PDFSignData();
		data.name = s.getName();
		data.reason = s.getReason();
		data.signDate = s.getSignDate();
		data.contents = s.getContents();
		return data;
	}

	public void releaseSignData(PDFSignData data) {}

	/**
	 * 계산 차례 (/CO): 필드 이름과 그 계산 스크립트 (/AA /C)
	 */
	public synchronized List<KeyValuePair<String, String>> getCalcurationOrder() {
		PDAcroForm af = acroForm();
		COSArray co = af == null ? null : af.getCOSObject().getCOSArray(COSName.CO);
		if(co == null) return null;
		List<KeyValuePair<String, String>> order = new ArrayList<KeyValuePair<String, String>>();
		// Each /CO entry that is a known field gives its name and its calculate script (/AA /C),
		// or null when that script is not JavaScript; unknown entries are skipped.
		for(int i = 0; i < co.size(); i++) {
			if(co.getObject(i) instanceof COSDictionary == false) continue;
			PDField f = fieldOf((COSDictionary) co.getObject(i));
			if(f == null) continue;
			PDAction c = f.getActions() == null ? null : f.getActions().getC();
			order.add(new KeyValuePair<String, String>(f.getFullyQualifiedName(), c instanceof PDActionJavaScript ? ((PDActionJavaScript) c).getAction() : null));
		}
		return order;
	}

	/**
	 * 문서 수준 JavaScript 들 (없으면 null)
	 */
	public synchronized String[] getDocumentJavaScriptList() {
		try {
			PDDocumentNameDictionary names = doc == null ? null : doc.getDocumentCatalog().getNames();
			// Only names held directly in the JavaScript name tree's root are read.
			if(names == null || names.getJavaScript() == null || names.getJavaScript().getNames() == null) return null;
			List<String> list = new ArrayList<String>();
			for(PDActionJavaScript js : names.getJavaScript().getNames().values()) list.add(js.getAction());
			return list.toArray(new String[0]);
		} catch (IOException e) {
			LogUtil.e(e);
			return null;
		}
	}

	/**
	 * 페이지 (0 이면 문서 카탈로그) 의 /PieceInfo /info /Private /key 불 값
	 */
	public synchronized boolean pagePieceInfoGetBooleanValue(int page, String info, String key, boolean def) {
		if(doc == null || (page != 0 && isValidPage(page) == false)) return def;
		COSDictionary d = page == 0 ? doc.getDocumentCatalog().getCOSObject() : doc.getPage(page - 1).getCOSObject();
		// Walks /PieceInfo, then /info, then /Private; any missing level gives def.
		for(String k : new String[] { "PieceInfo", info, "Private" }) {
			d = d == null ? null : d.getCOSDictionary(COSName.getPDFName(k));
		}
		return d == null ? def : d.getBoolean(key, def);
	}

	/**
	 * 위젯 주석의 PDFBox 객체 (페이지와 사각형으로 찾는다)
	 */
	private PDAnnotationWidget pdWidget(Annotation a) {
		if(a instanceof FormFieldWidget == false) return null;
		try {
			for(PDAnnotationWidget w : widgets(((FormFieldWidget) a).getField())) {
				PDRectangle r = w.getRectangle();
				double[] p = a.getPgPts();
				// A widget matches when it is on the annotation's page and its lower-left corner
				// lies within 0.5 points of the rectangle's.
				if(pageOf(w) == a.getPage() && Math.abs(r.getLowerLeftX() - Math.min(p[0], p[2])) < 0.5 && Math.abs(r.getLowerLeftY() - Math.min(p[1], p[3])) < 0.5) return w;
			}
		} catch (IOException e) {
			LogUtil.e(e);
		}
		return null;
	}

	private synchronized PDAction widgetAction(Annotation a) {
		PDAnnotationWidget w = pdWidget(a);
		return w == null ? null : w.getAction();
	}

	/**
	 * 위젯 동작 (양식 초기화, 제출) 의 대상 필드 이름들 (없으면 null)
	 */
	public synchronized String[] getAnnotationActionTargetNames(Annotation a) {
		PDAction action = widgetAction(a);
		// Only reset-form and submit-form actions carry a field list.
		COSArray fields = action instanceof PDActionResetForm ? ((PDActionResetForm) action).getFields() : action instanceof PDActionSubmitForm ? ((PDActionSubmitForm) action).getFields() : null;
		if(fields == null) return null;
		List<String> names = new ArrayList<String>();
		for(int i = 0; i < fields.size(); i++) {
			COSBase f = fields.getObject(i);
			// Entries are field names or field dictionaries; dictionaries of unknown fields are
			// skipped.
			if(f instanceof COSString) names.add(((COSString) f).getString());
			else if(f instanceof COSDictionary && fieldOf((COSDictionary) f) != null) names.add(fieldOf((COSDictionary) f).getFullyQualifiedName());
		}
		return names.toArray(new String[0]);
	}

	public synchronized String getAnnotationActionDestURI(Annotation a) {
		PDAction action = widgetAction(a);
		try {
			PDFileSpecification fs = action instanceof PDActionSubmitForm ? ((PDActionSubmitForm) action).getFile() : null;
			return fs == null ? null : fs.getFile();
		} catch (IOException e) {
			LogUtil.e(e);
			return null;
		}
	}

	/**
	 * 동작의 Include/Exclude 플래그 (비트 1): 켜져 있으면 이름 붙은 필드를 뺀 나머지가 대상이다
	 */
	public synchronized boolean isAnnotationResetFormFlagsExclude(Annotation a) {
		PDAction action = widgetAction(a);
		// Flag bit 1 set means the listed fields are excluded.
		return action instanceof PDActionResetForm && (((PDActionResetForm) action).getFlags() & 1) != 0;
	}

	public synchronized boolean isAnnotationSubmitFormFlagsExclude(Annotation a) {
		PDAction action = widgetAction(a);
		return action instanceof PDActionSubmitForm && (((PDActionSubmitForm) action).getFlags() & 1) != 0;
	}

	/**
	 * 버튼 필드의 (첫) 위젯이 켜질 때의 이름: 퀴즈의 정답
	 */
	public synchronized String getSingleAnnotButtonFieldExportValue(ButtonField field) {
		// The first widget that has an on appearance wins.
		for(PDAnnotationWidget w : widgets(field)) if(onValue(w.getCOSObject()) != null) return onValue(w.getCOSObject());
		return null;
	}

	/**
	 * 위젯이 켜질 때의 모양 이름 (/AP /N 에서 Off 가 아닌 것, 없으면 null)
	 */
	private static String onValue(COSDictionary widget) {
		COSDictionary ap = widget.getCOSDictionary(COSName.AP), n = ap == null ? null : ap.getCOSDictionary(COSName.N);
		// The first key not named Off in /AP /N, in the dictionary's key order.
		if(n != null) for(COSName k : n.keySet()) if(k.getName().equals("Off") == false) return k.getName();
		return null;
	}

	/**
	 * 필드 트리에서 제목이 그것으로 시작하는 끝 필드들
	 */
	public List<FormField> getFormFieldsForQuizGroup(String titlePrefix) {
		List<FormField> list = new ArrayList<FormField>();
		FormField root = getFormService().getAcroForm();
		// getList(true) supplies the fields searched; the match is a plain title prefix.
		if(root != null) for(FormField f : root.getList(true)) if(f.getTitle().startsWith(titlePrefix)) list.add(f);
		return list;
	}

	/**
	 * 그림 주석은 그림이 있는가, 누름 단추의 위젯은 아이콘 (/MK /I) 이 있는가
	 */
	public synchronized boolean isAnnotationHasImageData(Annotation a) {
		if(a instanceof ImageAnnotation) return ((ImageAnnotation) a).getSrc() != null;
		PDAnnotationWidget w = pdWidget(a);
		COSDictionary mk = w == null ? null : w.getCOSObject().getCOSDictionary(COSName.MK);
		return mk != null && mk.getDictionaryObject(COSName.I) != null;
	}

	/**
	 * 그림을 받는 단추인가 (동작이 buttonImportIcon 을 부르는 JavaScript)
	 */
	public synchronized boolean isBtnFieldCommandSetImage(PushButtonWidgetAnnotation a) {
		PDAction action = widgetAction(a);
		// Detected only by the script text containing buttonImportIcon.
		return action instanceof PDActionJavaScript && ((PDActionJavaScript) action).getAction() != null && ((PDActionJavaScript) action).getAction().contains("buttonImportIcon");
	}

	/**
	 * 위젯의 그림 파일 (imageIconPath) 을 단추 모양 (/AP /N) 과 아이콘 (/MK /I) 으로 넣는다
	 */
	public synchronized boolean setBtnFieldImage(PushButtonWidgetAnnotation a) {
		PDAnnotationWidget w = pdWidget(a);
		if(w == null || a.getImageIconPath() == null) return false;
		try {
			// The image is stretched to the widget's rectangle.
			PDAppearanceStream icon = imageAppearance(PDImageXObject.createFromFile(a.getImageIconPath(), doc), w.getRectangle().getWidth(), w.getRectangle().getHeight());
			PDAppearanceDictionary ap = new PDAppearanceDictionary();
			ap.setNormalAppearance(icon);
			w.setAppearance(ap);
			COSDictionary mk = w.getCOSObject().getCOSDictionary(COSName.MK);
			if(mk == null) w.getCOSObject().setItem(COSName.MK, mk = new COSDictionary());
			// The same stream serves as the normal appearance and as the /MK /I icon.
			mk.setItem(COSName.I, icon);
			return true;
		} catch (IOException e) {
			LogUtil.e(e);
			return false;
		}
	}

	/**
	 * 문서 카탈로그에 둔 바이트 덩어리 (key, sub 가 있으면 그 아래) 를 out 에 쓴다
	 */
	public synchronized boolean getUserData(String key, String sub, OutputStream out) throws IOException {
		COSDictionary d = doc == null ? null : doc.getDocumentCatalog().getCOSObject().getCOSDictionary(USER_DATA);
		// Entries are named key or key.sub: key a with sub b reads entry a.b.
		COSBase v = d == null ? null : d.getDictionaryObject(sub == null ? key : key + "." + sub);
		// Anything other than a stream, including a missing entry, gives false.
		if(v instanceof COSStream == false) return false;
		try (InputStream in = ((COSStream) v).createInputStream()) {
			in.transferTo(out);
		}
		return true;
	}

	public synchronized boolean putUserData(String key, String sub, InputStream in, boolean compress, boolean replace) throws IOException {
		if(doc == null) return false;
		COSDictionary catalog = doc.getDocumentCatalog().getCOSObject();
		COSDictionary d = catalog.getCOSDictionary(USER_DATA);
		if(d == null) catalog.setItem(USER_DATA, d = new COSDictionary());
		String name = sub == null ? key : key + "." + sub;
		// Without replace, an existing entry is kept and false is returned.
		if(replace == false && d.containsKey(name)) return false;
		COSStream s = doc.getDocument().createCOSStream();
		// With compress, the data is stored Flate-encoded.
		try (OutputStream out = compress ? s.createOutputStream(COSName.FLATE_DECODE) : s.createOutputStream()) {
			in.transferTo(out);
		}
		d.setItem(name, s);
		return true;
	}

	/**
	 * 문서에 붙은 파일들 (EmbeddedFiles 이름 트리)
	 */
	public synchronized List<DocumentAttachedFile> getAttachedFileList() {
		List<DocumentAttachedFile> list = new ArrayList<DocumentAttachedFile>();
		try {
			for(Map.Entry<String, PDComplexFileSpecification> e : embeddedFiles().entrySet()) {
				PDComplexFileSpecification fs = e.getValue();
				PDEmbeddedFile ef = fs.getEmbeddedFile();
				DocumentAttachedFile f = new DocumentAttachedFile();
				f.setName(e.getKey());
				f.setFileName(fs.getFilename());
				f.setDesc(fs.getFileDescription());
				if(ef != null) {
					f.setMimeType(ef.getSubtype());
					// Falls back to the stream length when /Size is missing or not positive.
					f.setSize(ef.getSize() > 0 ? ef.getSize() : ef.getLength());
					if(ef.getCreationDate() != null) f.setCreationDate(ef.getCreationDate().getTime());
					if(ef.getModDate() != null) f.setModDate(ef.getModDate().getTime());
				}
				list.add(f);
			}
		} catch (IOException e) {
			LogUtil.e(e);
		}
		return list;
	}

	private Map<String, PDComplexFileSpecification> embeddedFiles() throws IOException {
		// TreeMap sorts attachments by name and flattens the whole name tree into one map.
		Map<String, PDComplexFileSpecification> files = new TreeMap<String, PDComplexFileSpecification>();
		PDDocumentNameDictionary names = doc == null ? null : doc.getDocumentCatalog().getNames();
		PDEmbeddedFilesNameTreeNode tree = names == null ? null : names.getEmbeddedFiles();
		if(tree != null) collect(tree, files);
		return files;
	}

	private static void collect(PDEmbeddedFilesNameTreeNode node, Map<String, PDComplexFileSpecification> files) throws IOException {
		// Kid nodes are walked recursively; a name found twice keeps the entry seen later.
		if(node.getNames() != null) files.putAll(node.getNames());
		if(node.getKids() != null) for(PDNameTreeNode<PDComplexFileSpecification> kid : node.getKids()) collect((PDEmbeddedFilesNameTreeNode) kid, files);
	}

	private void putEmbeddedFiles(Map<String, PDComplexFileSpecification> files) {
		PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
		// A missing /Names dictionary is created first.
		if(names == null) doc.getDocumentCatalog().setNames(names = new PDDocumentNameDictionary(doc.getDocumentCatalog()));
		// The old tree is replaced by a single flat node holding every entry.
		PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
		tree.setNames(files);
		names.setEmbeddedFiles(tree);
	}

	/**
	 * 파일을 문서에 붙인다 (이름이 같으면 바꾼다)
	 */
	public synchronized boolean attachFile(String name, String desc, File file, String mimeType, boolean chooseable) {
		if(doc == null) return false;
		try {
			PDComplexFileSpecification fs = fileSpec(file, mimeType);
			PDEmbeddedFile ef = fs.getEmbeddedFile();
			Calendar modified = Calendar.getInstance();
			// The modified date comes from the file; the creation date is now.
			modified.setTimeInMillis(file.lastModified());
			ef.setModDate(modified);
			ef.setCreationDate(Calendar.getInstance());
			fs.setFileUnicode(file.getName());
			fs.setFileDescription(desc);
			fs.setEmbeddedFileUnicode(ef);
			Map<String, PDComplexFileSpecification> files = embeddedFiles();
			// An attachment with the same name is replaced.
			files.put(name, fs);
			putEmbeddedFiles(files);
			return true;
		} catch (IOException e) {
			LogUtil.e(e);
			return false;
		}
	}

	public synchronized boolean deleteAttachedFile(DocumentAttachedFile file) {
		try {
			Map<String, PDComplexFileSpecification> files = embeddedFiles();
			// False when no attachment has that name.
			if(files.remove(file.getName()) == null) return false;
			putEmbeddedFiles(files);
			return true;
		} catch (IOException e) {
			LogUtil.e(e);
			return false;
		}
	}

	public synchronized boolean exportAttachedFileData(DocumentAttachedFile file, String destPath) {
		try {
			PDComplexFileSpecification fs = embeddedFiles().get(file.getName());
			if(fs == null || fs.getEmbeddedFile() == null) return false;
			// Overwrites destPath with the embedded bytes.
			Files.write(new File(destPath).toPath(), fs.getEmbeddedFile().toByteArray());
			return true;
		} catch (IOException e) {
			LogUtil.e(e);
			return false;
		}
	}
}
