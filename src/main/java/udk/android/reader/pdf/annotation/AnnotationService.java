/*
 * Manages a PDF document's annotations through a PDF object: it reads, creates, updates, removes,
 * flattens and exchanges them as XFDF, and tells registered AnnotationListener objects about each
 * change. Looked-up annotations are kept per page in a cache that is emptied whenever the PDF
 * reports a different state uid. Creation is usually two-step: a start method builds and caches an
 * object with defaults from LibConfiguration, then a confirm method writes it into the document or
 * a cancel method uncaches it. Most update methods change the annotation object, push it to the
 * PDF, save when the global LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY flag is set, and then
 * fire events. Batch operations clear that flag and restore it afterwards, so at most one save
 * happens for the whole batch.
 */
package udk.android.reader.pdf.annotation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.env.LibConstant;
import udk.android.reader.pdf.CaretPosition;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.PDFEvent;
import udk.android.reader.pdf.PDFException;
import udk.android.reader.pdf.PDFListener;
import udk.android.reader.pdf.PageAnnotations;
import udk.android.reader.pdf.TextAnnotationUserData;
import udk.android.reader.pdf.action.Action;
import udk.android.reader.pdf.form.FormFieldWidget;
import udk.android.reader.pdf.selection.RectangleSelection;
import udk.android.reader.res.Message;
import com.draledex.commonlib.util.AssignChecker;
import udk.android.util.DrawUtil;
import udk.android.util.LogUtil;
import udk.android.util.PDFUtil;
import com.draledex.commonlib.util.RegexUtil;
import udk.android.util.StateObject;
import udk.android.util.SystemUtil;
import udk.android.util.ThreadUtil;
import udk.android.util.Workable;
import udk.android.util.xml.XMLManager;

public class AnnotationService implements PDFListener{
		
	/**
	 * Every read and write of annotation data is delegated to this document object.
	 */
	private PDF pdf;	
	/**
	 * Maps a 1-based page number to that page's looked-up annotations. Clears and puts synchronize
	 * on this map itself. The contents are valid only while cacheUid equals the PDF's current
	 * state uid.
	 */
	private SparseArray<PageAnnotations>	pageCache;
	/**
	 * Decides which markup annotations are shown; null means every markup annotation is shown.
	 */
	private MarkupAnnotationScreenFilter	screenFilter;
	private List<AnnotationListener> 			listeners;
	/**
	 * The currently selected annotation, or null. It changes only through select, so listeners get
	 * a chance to veto the change.
	 */
	private Annotation 							selected;
	/**
	 * The PDF state uid that pageCache was filled under; when the uid differs, the next cache
	 * access empties the whole cache.
	 */
	private String								cacheUid;
	/**
	 * The PDF state uid that highlightedPages belongs to; when the uid changes, the highlighted
	 * page list is reset before a toggle.
	 */
	private String								linkHighlightUid;
	/**
	 * Pages whose links are currently drawn highlighted, used by toggleHighlightLinks to choose
	 * between on and off.
	 */
	private List<Integer> 						highlightedPages;
	/**
	 * The ink annotation being drawn between addFreehandStart and its confirm or cancel; otherwise
	 * null.
	 */
	private Annotation							creatingFreehand;
	private LinkedList<String>					instantHistory;
	/**
	 * Optional filter applied only to pages freshly fetched from the PDF; pages already cached
	 * keep their earlier result.
	 */
	private AnnotationLookupFilter				lookupFilter;
	
	
	/**
	 * Registers the service as a PDF listener, so onOpen resets the cache and onStatusChanging
	 * drops the selection.
	 */
	public AnnotationService(PDF pdf) {			
		this.pdf = pdf;
		this.pdf.addListener(this);
		pageCache = new SparseArray<PageAnnotations>();
		highlightedPages = new ArrayList<Integer>();
		listeners = new ArrayList<AnnotationListener>();
	}
	
	
	
	// Bridge :
	
	
	public void updateAnnotationLocked(Context ctx, Annotation annot, boolean locked){
		// Sets the flag on the object, pushes it to the document, saves when immediate saving is
		// on, and only then fires an updated event. The ctx argument is not read here.
		annot.setLocked(locked);
		pdf.updateAnnotationLocked(annot);
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		AnnotationEvent evt = new AnnotationEvent();
		evt.current = annot;
		fireAnnotationUpdated(evt);
	}

	
	public void updateAnnotationVisible(List<Annotation> annotList, boolean visible, boolean fireEvent){
		// A null or empty list returns at once with no save and no event.
		if(AssignChecker.isEmpty(annotList)) return;
		
		// The immediate-save flag is cleared around the loop so that any code reading it during
		// the per-annotation updates sees false. The remembered value decides the single save
		// afterwards.
		final boolean saveImmediately = LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY;
		LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY = false;
		
		for(int i = 0; i < annotList.size(); i++){
			pdf.updateAnnotationVisible(annotList.get(i), visible);
		}
		
		LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY = saveImmediately;
		
		if(saveImmediately) saveDocument();
		
		// One event carries the whole list in currents, rather than one event per annotation.
		if(fireEvent){
			AnnotationEvent evt = new AnnotationEvent();
			evt.currents = annotList;
			fireAnnotationUpdated(evt);
			fireAnnotationAppearenceChanged(evt);
		}
	}
	
	
	public boolean updatePosterSwitching(Annotation annot, boolean ondoc, boolean ondocCancel){
		// Acts only on annotations whose boolean name value under this key is true (false when the
		// key is missing). Any other annotation returns false and is left unchanged.
		if(pdf.getAnnotationBooleanValue(annot, "EZPDF_SCREEN_TOGGLE_POSTER", false)){
			// Off the document the annotation is made editable; on the document it is made
			// non-editable.
			if(!ondoc){
				pdf.annotSetEditable(annot, true);
			} else{
				pdf.annotSetEditable(annot, false);
			}
			// The appearance is "N1" when ondocCancel is set, and "N" otherwise. It is rewritten
			// only when it differs from the current name, but the appearance event fires in both
			// cases.
			String type = ondocCancel ? "N1" : "N";
			if(!type.equals(annot.getApperanceName())){
				annot.setApperanceName(type);
				pdf.annotSelectAppearance(annot, type, false);
			}
			AnnotationEvent evt = new AnnotationEvent();
			evt.current = annot;
			fireAnnotationAppearenceChanged(evt);
			return true;
		} else{
			return false;
		}
	}
	
	
	public String getAnnotationContents(int page, String nameRefNo){
		return pdf.getAnnotationContents(page, nameRefNo);
	}
	
	
	public Date getAnnotationCreationDate(int page, String nameRefNo){
		return pdf.getAnnotationCreationDate(page, nameRefNo);
	}
	
	
	public Date getAnnotationModifyDate(int page, String nameRefNo){
		return pdf.getAnnotationModifyDate(page, nameRefNo); 
	}
	
	
	public String getAnnotationAuthor(int page, String nameRefNo){
		return pdf.getAnnotationAuthor(page, nameRefNo);
	}
	

	public Integer getAnnotationColor(int page, String nameRefNo){
		return pdf.getAnnotationColor(page, nameRefNo);
	}
	
	
	public Integer getAnnotationInnerColor(int page, String nameRefNo){
		return pdf.getAnnotationInnerColor(page, nameRefNo);
	}
	
	
	public void updateAnnotationSubject(int page, String nameRefNo, String subject){
		// Prefers the cached instance, matched by Nm, so the update reaches the object listeners
		// already hold. It falls back to a fresh PDF lookup and does nothing when neither finds
		// the annotation.
		Annotation annot = this.findFromLookuped(page, nameRefNo);
		if(annot == null) annot = pdf.getAnnotation(page, nameRefNo);
		if(annot == null) return;		
		updateAnnotationSubject(annot, subject);
	}
	
	
	public String getAnnotationSubject(int page, String nameRefNo){
		return pdf.getAnnotationSubject(page, nameRefNo);
	}
	
	
	public RectF getAnnotationBounds(int page, String nameRefNo, float zoom){
		return pdf.getAnnotationBounds(page, nameRefNo, zoom);
	}
	
	
	public Map<String, Object> getAnnotationUserDataList(int page, String nameRefNo) {
		// Fetches the annotation from the PDF rather than from the cache, so the map comes from
		// that fresh object.
		final Annotation annot = pdf.getAnnotation(page, nameRefNo);
		
		return annot.getUserDataList();
	}

	
	
	
	public boolean isQuizKnowledgeTap(int page, String nameRefNo){
		// The literal is the receiver of equals, so a missing name value gives false rather than
		// an exception.
		return "Toggle".equals(pdf.getAnnotationNameValue(page, nameRefNo, "EZPDF_TOGGLELAYER.ACTION"));
	}
	
	
	public boolean isTextMarkupAnnotation(int page, String nameRefNo){
		// Only these three subtype strings count as text markup, and the comparison is
		// case-sensitive.
		String subType = getAnnotationType(page, nameRefNo);
		return "Highlight".equals(subType)
				|| "Underline".equals(subType)
				|| "StrikeOut".equals(subType);
	}
	
	
	public String getAnnotationType(int page, String nameRefNo){
		return pdf.getAnnotationType(page, nameRefNo);
	}
	
	
	
	
	
	
	
	// Annotation lookup/detail + Cache.
		
	
	public boolean lookupAnnotationsWithCheck(int page, boolean fireEvent){
		// False means either that the page was already looked up or that it has no annotations.
		// Callers cannot tell these two apart from the return value.
		if(isAnnotationsLookupProcessed(page)){
			return false;
		} else{
			return lookupAnnotations(page, fireEvent);
		}
	}
	
	
	public void lookupAllAnnotationsAsync(final boolean fireEvent){
		// A daemon thread does not keep the process alive. With fireEvent set, listeners get
		// onAnnotationLookuped on this background thread, once per page that has annotations.
		Thread daemon = new Thread(){
			@Override
			public final void run(){
				lookupAllAnnotationsSync(fireEvent);
			}
		};
		daemon.setDaemon(true);
		daemon.start();
	}
	
	
	public void lookupAllAnnotationsSync(boolean fireEvent){
		final int pageCount = pdf.getPageCount();
		// Pages are 1-based, from 1 to pageCount inclusive. Pages whose lookup has already
		// finished are skipped.
		for(int i = 1; i <= pageCount; i++){
			if(isAnnotationsLookupProcessed(i)) continue;
			lookupAnnotations(i, fireEvent);
		}
	}
	
	
	
	
	public boolean lookupAnnotations(int page){
		// Looks up every annotation kind and fires the lookup event.
		return this.lookupAnnotations(page, true);
	}
	
		
	public boolean lookupAnnotations(int page, boolean fireEvent) {
		// Delegates to the flagged overload with the flag for every annotation kind.
		return lookupAnnotations(page, PageAnnotations.LOOKUP_FLAG_INCLUDE_ALL_ANNOTATIONS, fireEvent);
	}
	
	
	public void lookupAnnotationDetail(Annotation annot){
		pdf.lookupAnnotationDetail(annot);
	}
	
	
	
	public void releaseAnnotationDetail(Annotation annot){
		pdf.releaseAnnotationDetail(annot);
	}
	
	
	
	
	
	
	public boolean isAnnotationsLookupProcessed(int page){
		// Besides answering, this call empties the whole cache when the PDF's state uid has
		// changed. So a false result can also mean that earlier results were just discarded.
		if(!pdf.getUnsafeUidForCurrentStateCaching().equals(cacheUid)){
			synchronized(pageCache){
				pageCache.clear();
			}
			cacheUid = pdf.getUnsafeUidForCurrentStateCaching();
		}
		PageAnnotations pageAnnots = pageCache.get(page);
		if(pageAnnots == null) return false;
		
		// An entry that exists but was built incrementally (see cacheAnnotation) may still report
		// an incomplete lookup.
		return pageAnnots.isCompleteLookup();
	}
	
	
	
	public boolean lookupAnnotations(int page, int flag, boolean fireEvent){		
		// The whole check, fetch and put sequence holds the pageCache lock, so two threads cannot
		// fetch the same page twice.
		synchronized(pageCache){
			
			if(!pdf.getUnsafeUidForCurrentStateCaching().equals(cacheUid)){
				pageCache.clear();
				cacheUid = pdf.getUnsafeUidForCurrentStateCaching();
			}
			// An existing entry is reused as it is, even if it was built with a different flag.
			// For example, an entry created by cacheAnnotation for a new annotation is kept rather
			// than replaced.
			PageAnnotations pageAnnots = pageCache.get(page);
			if(pageAnnots == null){
				pageAnnots = pdf.getPageAnnotations(page, flag);
				// The filter sees only freshly fetched pages, and what it returns is what gets
				// cached.
				if(lookupFilter != null) pageAnnots = lookupFilter.filter(pageAnnots);
				pageCache.put(page, pageAnnots);
			}
			// Returns true, and optionally fires a lookup event with a null event object, whenever
			// the page has annotations, even if they came from the cache.
			if(pageAnnots.hasAnnotations()){
				if(fireEvent) fireAnnotationLookuped(null);
				return true;
			} else{
				return false;
			}
		}
		
	}
	
	
	public void setAnnotationLookupFilter(AnnotationLookupFilter filter){
		// Affects only pages fetched later; call clearCachedAnnotations to apply a new filter to
		// pages already cached.
		this.lookupFilter = filter;
	}
	
	
	public AnnotationLookupFilter getAnnotationLookupFilter(){
		return this.lookupFilter;
	}
	
	
	
	
	public void clearCachedAnnotations(boolean fireEvent){
		LogUtil.d("## CLEAR CACHED ANNOTATIONS");
		synchronized(pageCache){
			pageCache.clear();
		}
		// The selection is dropped directly, so no selection-changing or selection-changed events
		// fire; listeners learn about it only through onAnnotationsAllInvalidated when fireEvent
		// is set.
		selected = null;
		if(fireEvent){
			for(AnnotationListener listener : listeners){
				listener.onAnnotationsAllInvalidated();
			}
		}
		LogUtil.d("## CLEAR CACHED ANNOTATIONS DONE");
	}
	
	
	
	
	/**
	 * Synchronizes on the service instance, which is a different lock from the pageCache monitor
	 * used by the lookup methods.
	 */
	public synchronized PageAnnotations getPageAnnotationsFromCached(int page){
		return pageCache.get(page);
	}
	
	
	
	
	public synchronized List<Integer> getAnnotationPagesFromCached(){
		// Collects only pages whose cached entry has annotations and returns them in ascending
		// order, for example [2, 5, 9]. Pages never looked up are absent.
		List<Integer> pages = new ArrayList<Integer>();
		synchronized(pageCache){
			for(int i = 0; i < pageCache.size(); i++){
				int page = pageCache.keyAt(i);
				PageAnnotations annots = pageCache.get(page);
				if(annots == null) continue;
				if(annots.hasAnnotations()) pages.add(page);
			}
		}
		Collections.sort(pages);
		return pages;
	}
	
	
	public List<Integer> getAnnotationPagesFromCached(String keyword){
		return getAnnotationPagesFromCached(keyword, null);
	}
	
	
	public synchronized List<Integer> getAnnotationPagesFromCached(String keyword, List<Class<? extends Annotation>> types){
		
		List<Integer> pages = getAnnotationPagesFromCached();
		// Removing pages[i] while looping is balanced by i--. For pages [2, 5, 9] where page 5
		// fails, 5 is removed, i goes back to 1, and the next pass examines 9.
		for(int i = 0; i < pages.size(); i++){
			final int page = pages.get(i);
			boolean matches = false;
			List<Annotation> annots = this.pageCache.get(page).getAllAnnotations();
			if(AssignChecker.isAssigned(annots)){
				// A page is kept as soon as one annotation passes both the keyword test and the
				// type test. Types match on the exact class, so subclasses of a listed type do not
				// count. A null types list accepts every annotation.
				OUTER : for(Annotation annot : annots){
					if(!AssignChecker.isEmpty(keyword)){
						if(!matchesKeyword(annot, keyword)){
							continue OUTER;
						}
					}
					if(types != null){
						for(Class<?> type : types){
							if(annot.getClass() == type){
								matches = true;
								break OUTER;
							}
						}
					} else{
						matches = true;
						break OUTER;
					}
				}
			}
			if(!matches){
				pages.remove(i);
				i--;
			}
		}
		
		return pages;
		
	}
	
	
	
	private boolean matchesKeyword(Annotation annot, String keyword){
		// Detail is loaded temporarily for annotations that are not delegated-draw, and released
		// again after the match, so no detail stays loaded.
		final boolean needRelease = !annot.isDelegatedDraw();
		if(needRelease) lookupAnnotationDetail(annot);
		
		boolean matches = false;
		// Case-insensitive substring test, tried in order on subject, author and contents,
		// stopping at the first hit. For example, keyword "Draft" matches the subject "first
		// draft".
		keyword = keyword.toLowerCase();
		String match = annot.getSubject();
		if(match != null && match.toLowerCase().indexOf(keyword) >= 0){
			matches = true;
		} else if((match = annot.getAuthor()) != null && match.toLowerCase().indexOf(keyword) >= 0){
			matches = true;
		} else if((match = annot.getContents()) != null && match.toLowerCase().indexOf(keyword) >= 0){
			matches = true;
		}
		
		if(needRelease) releaseAnnotationDetail(annot);
		
		return matches;
	}
	
	
	
	
	public int getAnnotationPageCountFromCached(){
		// The page list is rebuilt on every call, so counts and indexes always reflect the cache
		// at that moment.
		return getAnnotationPagesFromCached().size();
	}
	
	
	
	public int getAnnotationPageCountFromCached(String keyword){
		return getAnnotationPagesFromCached(keyword).size();
	}
	
	
	public int getAnnotationPageCountFromCached(String keyword, List<Class<? extends Annotation>> types){
		return getAnnotationPagesFromCached(keyword, types).size();
	}
	
	
	
	public int getAnnotationPageFromCached(int idx){
		// idx indexes the sorted page list, not page numbers. For pages [2, 5, 9], idx 1 gives 5;
		// an idx outside the list throws IndexOutOfBoundsException.
		List<Integer> pages = getAnnotationPagesFromCached();
		return pages.get(idx);
	}
	
	
	
	public int getAnnotationPageFromCached(int idx, String keyword){
		List<Integer> pages = getAnnotationPagesFromCached(keyword);
		return pages.get(idx);
	}
	
	
	
	public int getAnnotationPageFromCached(int idx, String keyword, List<Class<? extends Annotation>> types){
		List<Integer> pages = getAnnotationPagesFromCached(keyword, types);
		return pages.get(idx);
	}

	
	
	
	public synchronized Annotation getAnnotationFromCached(int page, int refNo){
		// Searches only the cache and returns null when the page was never looked up or no
		// annotation there has that refNo.
		List<Annotation> annots = getAnnotationsFromCached(page);
		
		if(AssignChecker.isAssigned(annots)){
			for(Annotation annot : annots){
				if(annot.getRefNo() == refNo) return annot;
			}
		}
		return null;
	}
	

	
	
	
	
	
	
	// Service :
	
	
	
	
	public void createUpdateAnnotationNm(Annotation annot){
		// An annotation that already has an Nm keeps it; otherwise it gets a random UUID, which is
		// written to the document and saved when immediate saving is on.
		if(AssignChecker.isAssigned(annot.getNm())) return;
		
		annot.setNm(UUID.randomUUID().toString());
		pdf.updateAnnotationNM(annot);
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();			
	}
	
	
	
	public List<String> getAnnotationNms(int page){
		List<Annotation> annots;
		// Uses the cache only after a complete lookup. Otherwise it reads the PDF directly and
		// does not cache the result.
		if(isAnnotationsLookupProcessed(page)){
			annots = getAnnotationsFromCached(page);
		} else{
			annots = pdf.getAnnotations(page);
		}
		
		List<String> nms;
		if(AssignChecker.isAssigned(annots)){
			nms = new ArrayList<String>();
			for(Annotation annot : annots){
				// Annotations without an Nm get one now, so every returned entry is non-empty.
				// This can write to, and save, the document.
				if(AssignChecker.isEmpty(annot.getNm())) createUpdateAnnotationNm(annot);
				nms.add(annot.getNm());
			}
		} else{
			// Null, not an empty list, when the page has no annotations.
			nms = null;
		}
		
		return nms;
	}
	
	
	
		
	public void fireAnnotationUpdated(AnnotationEvent event){
		// Listeners are called synchronously on the caller's thread, in registration order. The
		// same holds for all the fire methods below.
		for(AnnotationListener listener : listeners){
			listener.onAnnotationUpdated(event);
		}
	}
	
	
	public void fireAnnotationLookuped(AnnotationEvent event){
		for(AnnotationListener listener : listeners){
			listener.onAnnotationLookuped(event);
		}
	}
	
	
	public void fireAnnotationAppearenceChanged(AnnotationEvent event){
		for(AnnotationListener listener : listeners){
			listener.onAnnotationAppearenceChanged(event);
		}
	}
	
	
	public void firePredrawnAnnotationBitmapInvalidated(AnnotationEvent event){
		for(AnnotationListener listener : listeners){
			listener.onPredrawnAnnotationBitmapInvalidated(event);
		}
	}
	
	
	
	
	private void fireAnnotationAdded(AnnotationEvent event){
		for(AnnotationListener listener : listeners){
			listener.onAnnotationAdded(event);
		}
	}
	
	
	private void fireAnnotationRemoved(AnnotationEvent event){
		for(AnnotationListener listener : listeners){
			listener.onAnnotationRemoved(event);
		}
	}
	
	
	public void fireAnnotationTapped(AnnotationEvent event, MotionEvent changing){
		for(AnnotationListener listener : listeners){
			listener.onAnnotationTapped(event, changing);
		}
	}
	
	
	public void addListener(AnnotationListener listener){
		// Duplicates are rejected using the list's equals-based contains, so a listener is never
		// notified twice per event.
		if(listeners.contains(listener)) return;
		listeners.add(listener);
	}
	
	
	public void removeListener(AnnotationListener listener){
		listeners.remove(listener);
	}
	
	
	
	
	
	public void removeAnnotation(Annotation annot){
		// Deselecting first lets selection listeners react while the annotation is still cached
		// and in the document.
		if(annot == selected) deselect();
		uncacheAnnotation(annot);
		pdf.removeAnnotation(annot);
		AnnotationEvent evt = new AnnotationEvent();
		evt.current = annot;
		fireAnnotationRemoved(evt);
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
	}
	
	
	public void removeAnnotation(int page, String nameRefNo){
		Annotation annot = this.findFromLookuped(page, nameRefNo);
		if(annot == null) annot = pdf.getAnnotation(page, nameRefNo);
		if(annot == null) return;
		removeAnnotation(annot);
	}
	
	
	
	public void removeAnnotations(List<Annotation> annots){		
		// Each annotation is removed from the selection, the cache and the document. Listeners
		// then get one removed event for the whole list, followed by at most one save.
		for(Annotation annot : annots){
			if(annot == selected) deselect();
			uncacheAnnotation(annot);
			pdf.removeAnnotation(annot);
		}
		AnnotationEvent evt = new AnnotationEvent();
		evt.currents = annots;
		fireAnnotationRemoved(evt);
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
	}
	
	
	
	public void removeAllAnnotations(int page, String author, boolean skipLookup, boolean server){
		// Unless skipLookup is set, the page is looked up first so that annotations not yet cached
		// are also found and removed.
		if(!skipLookup && !isAnnotationsLookupProcessed(page)) lookupAnnotations(page);
		
		List<Annotation> annots = getAnnotationsFromCached(page);
		if(AssignChecker.isEmpty(annots)) return;
		
		List<Annotation> removeAnnots = new ArrayList<Annotation>();
		// The loop runs from the end, so if uncaching shrinks this same list, the indices still to
		// be visited are unaffected.
		synchronized(annots){
			for(int i = annots.size() - 1; i >= 0; i--){
				Annotation annot = annots.get(i);
				// Non-removable annotations are kept. When author is non-empty, only annotations
				// whose author matches exactly are removed.
				if(!annot.isRemovable()) continue;
				if(!AssignChecker.isEmpty(author) && !author.equals(annot.getAuthor())) continue;
				if(annot == selected) deselect();
				uncacheAnnotation(annot);
				pdf.removeAnnotation(annot);
				// With server false, the removed object is tagged "update_server" = false after
				// removal, so listeners of the removed event can tell a local-only removal.
				if(!server) annot.setUserData("update_server", false);
				removeAnnots.add(annot);
			}
		}
		// The event and the save happen only when at least one annotation was actually removed.
		if(AssignChecker.isAssigned(removeAnnots)){
			AnnotationEvent evt = new AnnotationEvent();
			evt.currents = removeAnnots;
			fireAnnotationRemoved(evt);
			if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		}
	}
	
	
	public void removeAllAnnotations(int page, boolean skipLookup, boolean server){
		this.removeAllAnnotations(page, null, skipLookup, server);
	}
	
	
	
	public void removeAllAnnotations(String author, boolean skipLookup, boolean server){
		// Every page's annotations are first copied into one separate list, so the uncache calls
		// below cannot disturb the loop over them.
		List<Annotation> annots = new ArrayList<Annotation>();
		final int pageCount = pdf.getPageCount();
		for(int i = 1; i <= pageCount; i++){
			if(!skipLookup && !isAnnotationsLookupProcessed(i)) lookupAnnotations(i);
			List<Annotation> pageAnnots = getAnnotationsFromCached(i);
			if(!AssignChecker.isEmpty(pageAnnots)) annots.addAll(pageAnnots);
		}
		
		if(AssignChecker.isEmpty(annots)) return;
		
		List<Annotation> removeAnnots = new ArrayList<Annotation>();
		for(Annotation annot : annots){
			if(!annot.isRemovable()) continue;
			if(!AssignChecker.isEmpty(author) && !author.equals(annot.getAuthor())) continue;
			if(annot == selected) deselect();
			uncacheAnnotation(annot);
			pdf.removeAnnotation(annot);
			if(!server){
				annot.setUserData("update_server", false);
			}
			removeAnnots.add(annot);
		}
		
		if(AssignChecker.isAssigned(removeAnnots)){
			AnnotationEvent evt = new AnnotationEvent();
			evt.currents = removeAnnots;
			fireAnnotationRemoved(evt);
			if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		}
		
	}
	
	
	public void removeAllAnnotations(boolean skipLookup, boolean server){
		removeAllAnnotations(null, skipLookup, server);
	}
	
	
	
	
	
	
	
	private void cacheAnnotation(Annotation annot){
		// The uid check runs under the lock, so the entry added below is never lost by a clear
		// caused by a stale uid.
		synchronized(pageCache){
			if(!pdf.getUnsafeUidForCurrentStateCaching().equals(cacheUid)){
				pageCache.clear();
				cacheUid = pdf.getUnsafeUidForCurrentStateCaching();
			}
			
			// Looks up the page first, without an event, so the new annotation joins the page's
			// full list. The nested lookup takes the same pageCache lock again, which Java
			// monitors allow.
			if(!isAnnotationsLookupProcessed(annot.getPage())) lookupAnnotations(annot.getPage(), false);
			
			PageAnnotations pageAnnots = pageCache.get(annot.getPage());
			// If the page still has no entry, an empty one is created, so a just-started drawing
			// can be shown before the document knows about it.
			if(pageAnnots == null){
				pageAnnots = new PageAnnotations(PageAnnotations.LOOKUP_FLAG_INCLUDE_ALL_ANNOTATIONS);
				pageCache.put(annot.getPage(), pageAnnots);
			}
			synchronized(pageAnnots){
				// addIfValid decides whether the annotation is accepted, so caching can silently
				// do nothing.
				pageAnnots.addIfValid(annot);
			}
		}
	}
	
	
	
	private void uncacheAnnotation(Annotation annot){
		// Null annotations and pages that are not cached are ignored, so callers can uncache
		// without checking first.
		if(annot == null) return;
		
		synchronized(pageCache){
			PageAnnotations pageAnnots = pageCache.get(annot.getPage());
			if(pageAnnots == null) return;
			synchronized(pageAnnots){
				pageAnnots.remove(annot);
			}
		}
	}
	
	
	
	public void unregistAnnotationsFromCacheList(int page){
		synchronized(pageCache){
			// Drops only this page's entry; its next lookup fetches from the PDF again.
			pageCache.remove(page);
		}
	}
	
	
	
	
	public synchronized List<Annotation> getAnnotationsFromCached(int page){		
		// Null when the page was never looked up; otherwise whatever list the page entry holds.
		PageAnnotations pageAnnots = pageCache.get(page);
		if(pageAnnots == null){
			return null;
		} else{
			return pageAnnots.getAllAnnotations();
		}
	}
	
	
	
	
	public List<Annotation> getAnnotationsFromCached(int page, String keyword){
		return this.getAnnotationsFromCached(page, keyword, null);
	}
	
	
	
	public synchronized List<Annotation> getAnnotationsFromCached(int page, String keyword, List<Class<? extends Annotation>> types){
		
		List<Annotation> annots = getAnnotationsFromCached(page);
		// Null for an uncached or empty page. An empty list means the page has annotations but
		// none passed the filters.
		if(AssignChecker.isEmpty(annots)) return null;
		
		List<Annotation> targets = new ArrayList<Annotation>();
		OUTER : for(Annotation annot : annots){
			if(!AssignChecker.isEmpty(keyword)){
				if(!matchesKeyword(annot, keyword)) continue OUTER;
			}
			// Only exact classes match, and the inner break only leaves the type loop, so each
			// annotation is added at most once.
			if(types != null){
				for(Class<?> type : types){
					if(annot.getClass() == type){
						targets.add(annot);
						break;
					}
				}
			} else{
				targets.add(annot);
			}
		}
		
		return targets;
	}
	
	
		
	
	
	public void deselect(){
		// Routes through select(null), so listeners can veto even a deselection.
		if(!isSelected()) return;
		select(null);
	}
	
	
	public void select(Annotation annot){
		// Re-selecting the current annotation is a no-op with no events.
		if(getSelected() == annot) return;
		
		// Detail is loaded before listeners are asked, so they can read subject, author and
		// contents of the new selection.
		if(annot != null && !annot.isDetailLookuped()) lookupAnnotationDetail(annot);
		
		AnnotationEvent evt = new AnnotationEvent();
		evt.prev = selected;
		evt.current = annot;
		
		// any listener may veto the selection change
		for(AnnotationListener listener : listeners){
			// The first listener returning true stops the change. Later listeners are not asked,
			// selected stays as it was, and no changed event fires.
			if(listener.onSelectedAnnotationChanging(evt)) return;
		}
		
		selected = annot;
		for(AnnotationListener listener : listeners){
			listener.onSelectedAnnotationChanged(evt);
		}
	}
	
	
	public boolean isSelected(){
		return selected != null;
	}
	
	
	public Annotation getSelected(){
		return selected;
	}
	
	
	
	
	
	
	
	
	
	
	
	
	// Instant methods :
		
	public void instantHistoryClear(){
		// Setting the history to null disables instantHistoryRegist until instantHistoryInit is
		// called.
		instantHistory = null;
	}
	
	
	public void instantHistoryInit(){
		instantHistory = new LinkedList<String>();
	}
	
	
	public void instantHistoryRegist(Annotation target){
		if(instantHistory == null) return;
		// The key is page, "#@", then Nm; for example page 4 with Nm "abc" gives "4#@abc".
		// instantHistoryUndo splits on the same separator.
		instantHistory.add(target.getPage() + "#@" + target.getNm());
	}
	
	
	public void instantHistoryUndo(){
		try{
			// The entry is popped before it is resolved, so an entry whose annotation is no longer
			// cached is dropped without any removal.
			if(AssignChecker.isEmpty(instantHistory)) return;
			String[] str = instantHistory.removeLast().split("#@");
			// Resolves the annotation only from the cache. If found, removeAnnotation fires the
			// removed event and may save. Parse or lookup errors are logged, not thrown.
			Annotation annot = this.findFromLookuped(Integer.parseInt(str[0]), str[1]);
			if(annot != null) removeAnnotation(annot);
		} catch(Exception e){
			LogUtil.e(e);
		}
	}

	
	
	public List<Annotation> instantGetAnnotations(List<Annotation> exceptionAnnots, List<Class<? extends Annotation>> filterClasses, String filterKeyword){
		// Reads every page straight from the PDF, bypassing the cache, and collects what survives
		// the per-page filtering into one list.
		final List<Annotation> all = new ArrayList<Annotation>();
		List<Annotation> annots;
		final int pageCount = pdf.getPageCount();
		
		for(int i = 1; i <= pageCount; i++){
			annots = pdf.getAnnotations(i);
			if(AssignChecker.isEmpty(annots)) continue;
			// Each page's list is walked from the end, so removing the current element leaves the
			// indices still to be visited unchanged.
			OUTER : for(int j = annots.size() - 1; j >= 0; j--){
				Annotation annot = annots.get(j);
				boolean excepted = false;
				if(AssignChecker.isAssigned(exceptionAnnots)){
					for(int a = 0; a < exceptionAnnots.size(); a++){
						// An annotation is dropped when its refNo equals the refNo of any entry in
						// exceptionAnnots.
						if(annot.getRefNo() == exceptionAnnots.get(a).getRefNo()){
							excepted = true;
							break;
						}
					}
				}
				if(!excepted){
					if(AssignChecker.isAssigned(filterClasses)){
						for(int c = 0; c < filterClasses.size(); c++){
							// An annotation whose exact class is listed in filterClasses is kept
							// and skips the remaining checks.
							if(annot.getClass() == filterClasses.get(c)) continue OUTER;
						}
						annots.remove(annot);
					}
					if(filterKeyword == null || matchesKeyword(annot, filterKeyword)) continue OUTER;
				}
				annots.remove(annot);
			}
			if(AssignChecker.isAssigned(annots)) all.addAll(annots);
		}
		return all;
	}
	
	
	
	
	public void updateAnnotationNameValue(Annotation annot, String key, String value){
		// Only an updated event fires, with no appearance event. The same holds for the
		// string-value variant below.
		pdf.updateAnnotationNameValue(annot, key, value);
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		AnnotationEvent evt = new AnnotationEvent();
		evt.current = annot;
		fireAnnotationUpdated(evt);
	}
	
	
	
	public void updateAnnotationNameValue(int page, String nameRefNo, String key, String value){
		Annotation annot = this.findFromLookuped(page, nameRefNo);
		if(annot == null) annot = pdf.getAnnotation(page, nameRefNo);
		if(annot == null) return;
			
		updateAnnotationNameValue(annot, key, value);
	}
	
	
	
	public void updateAnnotationStringValue(Annotation annot, String key, String value){
		pdf.updateAnnotationStringValue(annot, key, value);
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		AnnotationEvent evt = new AnnotationEvent();
		evt.current = annot;
		fireAnnotationUpdated(evt);
	}
	
	
	
	public void updateAnnotationAuthor(int page, String nameRefNo, String author){
		Annotation annot = this.findFromLookuped(page, nameRefNo);
		if(annot == null) annot = pdf.getAnnotation(page, nameRefNo);
		if(annot == null) return;
		// Passing a null context means the new author does not become the default author.
		updateAnnotationAuthor(null, annot, author);
	}
	
	
	
	public void updateAnnotationAuthor(Context ctx, Annotation annot, String author){
		annot.setAuthor(author);
		pdf.updateAnnotationAuthor(annot);
		// With a context, the author also becomes the default for new annotations and is persisted
		// as a local setting.
		if(ctx != null){
			LibConfiguration.ANNOTATION_AUTHOR = author;
			LibConfiguration.updateLocalSetting(ctx, LibConstant.GLOBAL_CONFKEY_ANNOTATION_AUTHOR, LibConfiguration.ANNOTATION_AUTHOR);
		}
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		AnnotationEvent evt = new AnnotationEvent();
		evt.current = annot;
		fireAnnotationUpdated(evt);
	}
	
	
	
	public void updateAnnotationBorder(Context ctx, Annotation annot, float width, int style){
		annot.setBorderWidth(width);
		annot.setBorderStyle(style);
		pdf.updateAnnotationBorder(annot);
		
		// The width becomes the default for the annotation's kind: ink for freehand; square,
		// circle and line for figures; free text for text boxes; polygons for polygons. The border
		// style is not remembered, and other kinds leave the defaults alone.
		if(annot instanceof InkAnnotation){
			LibConfiguration.ANNOTATION_BORDERWIDTH_FREEHAND = width;
			LibConfiguration.updateLocalSetting(ctx, LibConstant.GLOBAL_CONFKEY_ANNOTATION_BORDERWIDTH_FREEHAND, LibConfiguration.ANNOTATION_BORDERWIDTH_FREEHAND);
		} else if(annot instanceof SquareAnnotation || annot instanceof CircleAnnotation || annot instanceof LineAnnotation){
			LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE = width;
			LibConfiguration.updateLocalSetting(ctx, LibConstant.GLOBAL_CONFKEY_ANNOTATION_BORDERWIDTH_FIGURE, LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE);
		} else if(annot instanceof FreeTextAnnotation){
			LibConfiguration.ANNOTATION_BORDERWIDTH_TEXTBOX = width;
			LibConfiguration.updateLocalSetting(ctx, LibConstant.GLOBAL_CONFKEY_ANNOTATION_BORDERWIDTH_TEXTBOX, LibConfiguration.ANNOTATION_BORDERWIDTH_TEXTBOX);
		} else if(annot instanceof PolygonAnnotation){
			LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON = width;
			LibConfiguration.updateLocalSetting(ctx, LibConstant.GLOBAL_CONFKEY_ANNOTATION_BORDERWIDTH_POLYGON, LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON);
		}
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		
		AnnotationEvent evt = new AnnotationEvent();
		evt.current = annot;
		fireAnnotationUpdated(evt);
		fireAnnotationAppearenceChanged(evt);
	}
	
	
	
	
	public void updateAnnotationColor(int page, String nameRefNo, int color){
		Annotation annot = this.findFromLookuped(page, nameRefNo);
		if(annot == null) annot = pdf.getAnnotation(page, nameRefNo);
		if(annot == null) return;
		
		// Called with a null context, so the colour is not stored as a default.
		this.updateAnnotationColorAndTransparency(null, annot, color);
	}
	
	
	
	public void updateAnnotationColorAndTransparency(Context ctx, Annotation annot, int color){
		updateAnnotationColorAndTransparency(ctx, annot, color, true);
	}
	
	
	public void updateAnnotationColorAndTransparency(Context ctx, Annotation annot, int color, boolean save){
		// The colour includes alpha, so the same value also sets transparency.
		annot.setArgb(color);
		pdf.updateAnnotationColorAndTransparency(annot);
		
		if(ctx != null){
			String key = null;
			int value = 0;
			// The first matching branch wins. Kinds without a branch leave key null, so nothing is
			// persisted for them.
			if(annot instanceof HighlightAnnotation){
				LibConfiguration.ANNOTATION_COLOR_HIGHLIGHT = color;
				key = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_HIGHLIGHT;
				value = LibConfiguration.ANNOTATION_COLOR_HIGHLIGHT;
			} else if(annot instanceof UnderlineAnnotation){
				LibConfiguration.ANNOTATION_COLOR_UNDERLINE = color;
				key = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_UNDERLINE;
				value = LibConfiguration.ANNOTATION_COLOR_UNDERLINE;
			} else if(annot instanceof StrikeOutAnnotation){
				LibConfiguration.ANNOTATION_COLOR_STRIKEOUT = color;
				key = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_STRIKEOUT;
				value = LibConfiguration.ANNOTATION_COLOR_STRIKEOUT;
			} else if(annot instanceof TextAnnotation){
				LibConfiguration.ANNOTATION_COLOR_NOTE = color;
				key = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_NOTE;
				value = LibConfiguration.ANNOTATION_COLOR_NOTE;
			} else if(annot instanceof InkAnnotation){
				LibConfiguration.ANNOTATION_COLOR_FREEHAND = color;
				key = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_FREEHAND;
				value = LibConfiguration.ANNOTATION_COLOR_FREEHAND;
			} else if(annot instanceof SquareAnnotation || annot instanceof CircleAnnotation || annot instanceof LineAnnotation){
				LibConfiguration.ANNOTATION_COLOR_FIGURE = color;
				key = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_FIGURE;
				value = LibConfiguration.ANNOTATION_COLOR_FIGURE;
			} else if(annot instanceof FreeTextAnnotation){
				LibConfiguration.ANNOTATION_COLOR_TEXTBOX = color;
				key = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_TEXTBOX;
				value = LibConfiguration.ANNOTATION_COLOR_TEXTBOX;
			} else if(annot instanceof PolygonAnnotation){
				LibConfiguration.ANNOTATION_COLOR_POLYGON = color;
				key = LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_POLYGON;
				value = LibConfiguration.ANNOTATION_COLOR_POLYGON;
			}
			
			if(key != null) LibConfiguration.updateLocalSetting(ctx, key, value);
		}
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		AnnotationEvent evt = new AnnotationEvent();
		evt.current = annot;
		fireAnnotationUpdated(evt);
		fireAnnotationAppearenceChanged(evt);
		
	}
	
	
	
	public void updateAnnotationInnerColor(int page, String nameRefNo, boolean exist, int color){
		Annotation annot = this.findFromLookuped(page, nameRefNo);
		if(annot == null) annot = pdf.getAnnotation(page, nameRefNo);
		if(annot == null) return;
		updateAnnotationInnerColor(null, annot, exist, color);
	}
	
	
	public void updateAnnotationInnerColor(Context ctx, Annotation annot, boolean exist, int color){
		annot.setHasInnerArgb(exist);
		// The fill colour is combined with the annotation's current alpha, while the persisted
		// default keeps the colour as passed in.
		annot.setInnerArgb(DrawUtil.applyAlpha(color, annot.getAlpha()));
		pdf.updateAnnotationInnerColor(annot);
		
		if(ctx != null){
			// Square and circle share the figure fill default; line annotations get no fill
			// default here.
			if(annot instanceof SquareAnnotation || annot instanceof CircleAnnotation){
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS = exist;
				LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER = color;
				LibConfiguration.updateLocalSetting(ctx, LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_FIGURE_INNER_EXISTS, LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS);
				LibConfiguration.updateLocalSetting(ctx, LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_FIGURE_INNER, LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER);
			} else if(annot instanceof FreeTextAnnotation){
				LibConfiguration.ANNOTATION_COLOR_TEXTBOX_INNER_EXISTS = exist;
				LibConfiguration.ANNOTATION_COLOR_TEXTBOX_INNER = color;
				LibConfiguration.updateLocalSetting(ctx, LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_TEXTBOX_INNER_EXISTS, LibConfiguration.ANNOTATION_COLOR_TEXTBOX_INNER_EXISTS);
				LibConfiguration.updateLocalSetting(ctx, LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_TEXTBOX_INNER, LibConfiguration.ANNOTATION_COLOR_TEXTBOX_INNER);
			} else if(annot instanceof PolygonAnnotation){
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS = exist;
				LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER = color;
				LibConfiguration.updateLocalSetting(ctx, LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_POLYGON_INNER_EXISTS, LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS);
				LibConfiguration.updateLocalSetting(ctx, LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_POLYGON_INNER, LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER);
			}			
		}
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		AnnotationEvent evt = new AnnotationEvent();
		evt.current = annot;
		fireAnnotationUpdated(evt);
		fireAnnotationAppearenceChanged(evt);
	}
	
	
	
	
	public void updateAnnotationSubject(Annotation annot, String subject){
		annot.setSubject(subject);
		pdf.updateAnnotationSubject(annot);
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		AnnotationEvent evt = new AnnotationEvent();
		evt.current = annot;
		fireAnnotationUpdated(evt);
	}
	
	
	
	
	public void updateAnnotationTransparency(Context ctx, Annotation annot, int alpha){
		// Neither a default setting nor the context is involved; only this annotation's alpha
		// changes.
		annot.setAlpha(alpha);
		pdf.updateAnnotationTransparency(annot);
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		AnnotationEvent evt = new AnnotationEvent();
		evt.current = annot;
		fireAnnotationUpdated(evt);
		fireAnnotationAppearenceChanged(evt);
	}
	
	
	
	public void updateAnnotationContents(int page, String nameRefNo, String contents){
		Annotation annot = this.findFromLookuped(page, nameRefNo);
		if(annot == null) annot = pdf.getAnnotation(page, nameRefNo);
		if(annot == null) return;
		// Only free-text annotations need an appearance event, because their drawn text changes
		// with the contents.
		updateAnnotationContents(annot, contents, (annot instanceof FreeTextAnnotation), true);
	}
	
	
	
	public void updateAnnotationContents(Annotation annot, String contents, boolean appearenceChanged, boolean fireEvent){		
		annot.setContents(contents);
		pdf.updateAnnotationContents(annot);
		
		if(annot instanceof FreeTextAnnotation){
			final FreeTextAnnotation ftAnnot = (FreeTextAnnotation) annot;
			final float zoom = pdf.getZoom();
			// Auto-sizing applies only to expandable text boxes. The text bounds are measured at
			// the current zoom, and one unit is added at the bottom as slack.
			if(ftAnnot.isHorizontalExpandable() || ftAnnot.isVerticalExpandable()){		
				RectF textBounds = ftAnnot.getTextBounds(zoom, true);
				textBounds.bottom += 1f;
				
				// When the box may shrink, it is always refitted to the text; otherwise it is
				// refitted only when the text no longer fits. For example, a box 100 high with
				// text reaching 120 grows to fit.
				boolean needAdj = ftAnnot.isBoundsDecreasableForTextFit() ? 
									ftAnnot.isBoundsDecreasableForTextFit()
									: !ftAnnot.area(zoom).contains(textBounds);
									
				if(needAdj){
					// The refitted view rectangle is converted back to page points at the same
					// zoom before the document rectangle is updated.
					ftAnnot.setPgPts(pdf.pgPts(ftAnnot.getPage(), zoom, textBounds));
					pdf.updateAnnotationRectWithCheck(ftAnnot);
				}
			}
			if(annot instanceof TextWidgetAnnotation){
				TextWidgetAnnotation widget = (TextWidgetAnnotation) annot;
				// With a formatter that uses red text, the text colour becomes red or black
				// depending on the formatted contents, and is written to the document.
				if(widget.hasContentsFormatter() && widget.getFormatter().useRedText()){
					widget.setTextArgb(widget.isRedTextInFormatteContents() ? Color.RED : Color.BLACK);
					pdf.updateAnnotationTextColor(widget);
				}
			}
		}

		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		// With fireEvent false nothing fires, though the immediate save above still happens.
		if(fireEvent){
			AnnotationEvent evt = new AnnotationEvent();
			evt.current = annot;
			fireAnnotationUpdated(evt);
			if(appearenceChanged){
				fireAnnotationAppearenceChanged(evt);
			}
		}
	}
	
	
	
	public void updateCreatingAnnotationPage(Annotation annot, int page){
		// Only the cache entry and the page number change, with no document write and no event,
		// for annotations still being created.
		uncacheAnnotation(annot);
		annot.setPage(page);
		cacheAnnotation(annot);
	}
	
	
	
	private void moveAnnotationToPage(Annotation annot, int page){
		uncacheAnnotation(annot);
		// Instant annotations exist only in the cache, so only their page field changes; others
		// are moved in the document too.
		if(annot instanceof InstantAnnotation){
			annot.setPage(page);
		} else{
			pdf.updateAnnotationPage(annot, page);
		}
		// Re-caching puts the annotation under its new page number.
		cacheAnnotation(annot);
		
		AnnotationEvent evt = new AnnotationEvent();
		evt.current = annot;
		fireAnnotationUpdated(evt);
	}
	
	
	
	public void updateFinalizeAnnotationTransformAdj(Annotation annot){		
		// Point-based shapes need their own commit because their points move with the transform.
		// resetAdj runs only after the commit.
		if(annot instanceof InkAnnotation){
			pdf.updateInkAnnotationTransformAdj((InkAnnotation) annot);
		} else if(annot instanceof LineAnnotation){
			pdf.updateLineAnnotationTransformAdj((LineAnnotation) annot);
		} else if(annot instanceof PolygonAnnotation){
			pdf.updatePolygonAnnotationTransformAdj((PolygonAnnotation) annot);
		} else{
			pdf.updateAnnotationTransformAdj(annot);
		}
		annot.resetAdj();
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		AnnotationEvent evt = new AnnotationEvent();
		evt.current = annot;
		fireAnnotationUpdated(evt);
		fireAnnotationAppearenceChanged(evt);
		
		// In double page view an annotation dragged past the page edge moves to the facing page
		if(pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING()){
			final boolean left = pdf.isLeftInDoublePageView(annot.getPage());
			final int pw = pdf.getSinglePageWidth(annot.getPage(), 1f);
			final int otherPageInView = pdf.getOtherPageInDoublePageView(annot.getPage());
			if(left && annot.area(1f).left > pw && pdf.isValidPage(otherPageInView)){
				moveAnnotationToPage(annot, otherPageInView);
				annot.setPositionXAdj(-pw);
				// Line end points are shifted by the same amount, and the head points are cleared,
				// so the line keeps its shape on the new page.
				if(annot instanceof LineAnnotation){
					LineAnnotation line = (LineAnnotation) annot;
					PointF s = line.getStartHead(1f);
					PointF e = line.getEndHead(1f);
					line.setStartHead(new PointF(s.x - pw, s.y), 1f);
					line.setEndHead(new PointF(e.x - pw, e.y), 1f);
					line.setHeadPts(null);
				}
				// The shift is committed by a nested call. With the shift applied, the area no
				// longer crosses the edge, so the nested call does not move the annotation again.
				updateFinalizeAnnotationTransformAdj(annot);
				deselect();
			} else if(!left && annot.area(1f).right < 0 && pdf.isValidPage(otherPageInView)){
				moveAnnotationToPage(annot, otherPageInView);
				annot.setPositionXAdj(pw);
				if(annot instanceof LineAnnotation){
					LineAnnotation line = (LineAnnotation) annot;
					PointF s = line.getStartHead(1f);
					PointF e = line.getEndHead(1f);
					line.setStartHead(new PointF(s.x + pw, s.y), 1f);
					line.setEndHead(new PointF(e.x + pw, e.y), 1f);
					line.setHeadPts(null);
				}
				updateFinalizeAnnotationTransformAdj(annot);
				deselect();
			}
		}
	}
	
	
		
	
	public void updateFreeTextAnnotationFontSize(Context ctx, FreeTextAnnotation annot, float fontSize){
		annot.setFontSize(fontSize);
		pdf.updateFreeTextAnnotationFontSize(annot);
		
		// The size also becomes the text-box default, so ctx must allow updateLocalSetting.
		LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX = fontSize;
		LibConfiguration.updateLocalSetting(ctx, LibConstant.GLOBAL_CONFKEY_ANNOTATION_FONTSIZE_TEXTBOX, LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX);		
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		AnnotationEvent evt = new AnnotationEvent();
		evt.current = annot;
		fireAnnotationUpdated(evt);
		fireAnnotationAppearenceChanged(evt);
	}
	
	
	
	public void updateLineAnnotationHead(Context ctx, LineAnnotation annot, String headStart, String headEnd){
		// Head types are not remembered as defaults, unlike colour or border width.
		annot.setStartHeadType(headStart);
		annot.setEndHeadType(headEnd);
		pdf.updateLineAnnotationHead(annot);
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		AnnotationEvent evt = new AnnotationEvent();
		evt.current = annot;
		fireAnnotationUpdated(evt);
		fireAnnotationAppearenceChanged(evt);
	}
	
	
	
	public void updateNoteAnnotationPosition(int page, String nameRefNo, float zoom, int left, int top){
		// Only a cached object gets an appearance event. A note fetched from the PDF is moved
		// silently, and no save happens in either case.
		Annotation annot = this.findFromLookuped(page, nameRefNo);
		boolean cached = true;
		if(annot == null){
			cached = false;
			annot = pdf.getAnnotation(page, nameRefNo);
		}
		// Only text notes are moved; any other kind, or a missing annotation, returns without
		// change.
		if(annot == null || !(annot instanceof TextAnnotation)) return;
	
		// The current size is measured at the given zoom and kept. For example, a 24×24 note moved
		// to (200, 300) becomes the view rectangle 200,300–224,324, converted to page points.
		final RectangleSelection rectSel = new RectangleSelection(pdf, annot.getPage(), annot.getPgPts());
		final RectF area = rectSel.area(zoom);
		
		final PointF p = new PointF((float) left, (float) top);
		
		annot.setPgPts(pdf.pgPts(page, zoom, new RectF(p.x, p.y, p.x + area.width(), p.y + area.height())));
		pdf.updateAnnotationRect(annot);
		
		if(cached){
			AnnotationEvent evt = new AnnotationEvent();
			evt.current = annot;
			fireAnnotationAppearenceChanged(evt);
		}
	}
	
	
	
	public void updateTextAnnotationName(Context ctx, TextAnnotation annot, String name){
		annot.setName(name);
		pdf.updateTextAnnotationName(annot);
		
		// The icon name becomes the default for new notes and is persisted.
		LibConfiguration.ANNOTATION_NOTE_NAME = name;
		LibConfiguration.updateLocalSetting(ctx, LibConstant.GLOBAL_CONFKEY_ANNOTATION_NOTE_NAME, LibConfiguration.ANNOTATION_NOTE_NAME);
		
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		AnnotationEvent evt = new AnnotationEvent();
		evt.current = annot;
		fireAnnotationUpdated(evt);
		fireAnnotationAppearenceChanged(evt);
	}
	
	
	
	public Annotation findFromLookuped(int page, int refNo){
		List<Annotation> annots = getAnnotationsFromCached(page);
		
		if(AssignChecker.isAssigned(annots)){
			for(Annotation annot : annots){
				// Searches only the cache and requires both the page and the refNo to match.
				if(annot.getPage() != page || annot.getRefNo() != refNo) continue;
				return annot;
			}
		}
		return null;
	}
	
	
	
	public Annotation findFromLookuped(int page, String nameRefNo){
		List<Annotation> annots = getAnnotationsFromCached(page);
		
		if(AssignChecker.isAssigned(annots)){
			for(Annotation annot : annots){
				// Nm is compared through equals on the argument, so cached annotations without an
				// Nm never match.
				if(annot.getPage() == page && nameRefNo.equals(annot.getNm())) return annot;
			}
		}
		return null;
	}
	

	
	
	
	
	// Document save -related methods :
	
	
	
	public void flattenAnnotation(Annotation annot) throws PDFException {
		flattenAnnotation(annot, true);
	}
	
	
	
	public void flattenAnnotation(Annotation annot, boolean fireEvent) throws PDFException {
		// The annotation is deselected and uncached before flattening, because it stops being an
		// annotation once flattened.
		if(annot == selected) deselect();
		uncacheAnnotation(annot);
		
		pdf.flattenAnnotation(annot);
		
		if(fireEvent){
			AnnotationEvent evt = new AnnotationEvent();
			evt.current = annot;
			fireAnnotationFlattened(evt);
		}
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();	
	}
	
	
	
	public List<Annotation> flattenAnnotations(int page, boolean leaveWidget, boolean fireEvent) throws PDFException {
		if(!isAnnotationsLookupProcessed(page)) lookupAnnotations(page, false);
				
		List<Annotation> annots = new ArrayList<Annotation>();
		// The cached list is copied, so flattening, which uncaches each target, cannot disturb
		// this loop.
		List<Annotation> annotsOnPage = getAnnotationsFromCached(page);
		if(AssignChecker.isAssigned(annotsOnPage)) annots.addAll(annotsOnPage);
		
		Annotation target;
		for(int i = annots.size() - 1; i >= 0; i--){
			target = annots.get(i);
			// Links, media, file attachments and text notes are never flattened. With leaveWidget
			// set, form widgets are kept too. Skipped items are taken out of the returned list.
			if(target instanceof LinkAnnotation
					|| target instanceof MediaAnnotation
					|| target instanceof FileAttachmentAnnotation
					|| target instanceof TextAnnotation
					|| (leaveWidget && target instanceof FormFieldWidget)){
				annots.remove(target);
			} else{
				// Each annotation is flattened without its own event; at most one event for the
				// page fires below.
				flattenAnnotation(target, false);
			}
		}
		
		if(fireEvent && AssignChecker.isAssigned(annots)){
			AnnotationEvent evt = new AnnotationEvent();
			evt.currents = annots;
			fireAnnotationFlattened(evt);
		}
		
		return annots;
	}
	
	
	private void fireAnnotationFlattened(AnnotationEvent evt) {
		for(AnnotationListener listener : listeners){
			listener.onAnnotationFlattened(evt);
		}
	}
	
	
		
	public void flattenAllAnnotations(boolean leaveWidget) throws PDFException {
		final List<Annotation> allAnnots = new ArrayList<Annotation>();
		// Pages are flattened without page events, and one event covering every page follows.
		for(int i = 1; i <= pdf.getPageCount(); i++){
			List<Annotation> annots = flattenAnnotations(i, leaveWidget, false);
			if(AssignChecker.isAssigned(annots)) allAnnots.addAll(annots);
		}
		if(AssignChecker.isAssigned(allAnnots)){
			AnnotationEvent evt = new AnnotationEvent();
			evt.currents = allAnnots;
			fireAnnotationFlattened(evt);
		}
	}
	
	
	private void saveDocument(){		
		pdf.save();
	}
	
	
	
	
	
	
	// Annotations instance import/export :
		
	
	public void importFromXFDF(XMLManager xfdf){
		// Only the direct children of the first "annots" element are imported. With none, nothing
		// happens and no event fires.
		final Element[] ae = XMLManager.getChildElements(xfdf.getFirstElementByTagNameFromRootElement("annots"));
		if(!AssignChecker.isAssigned(ae)) return;
		
		final boolean saveImmediately = LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY;
		LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY = false;
				
		final List<Annotation> annots = new ArrayList<Annotation>(ae.length);
		Annotation creating;
		for(Element item : ae){
			// A failing element is logged and skipped, so one bad entry does not stop the rest.
			try{
				creating = this.importAnnotation(item);
				if(creating != null) annots.add(creating);
			} catch(Exception e){
				LogUtil.e(e);
			}
		}		
		LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY = saveImmediately;
		
		final AnnotationEvent evt = new AnnotationEvent();
		evt.currents = annots;
		// The event lists only elements that produced an annotation, which can be empty. Saving
		// happens at most once, after the flag is restored.
		this.fireAnnotationImported(evt);
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
	}
	
	
	
	public void fireAnnotationImported(AnnotationEvent evt){
		for(AnnotationListener listener : listeners){
			listener.onAnnotationImported(evt);
		}
	}
	
	
	
	private Annotation importAnnotation(Element e){
		final String baseTagName = e.getTagName();
		final String pages = e.getAttribute("page");
		final String nm = e.getAttribute("name");
		// Both the page and the name attribute must be non-empty; otherwise the element is
		// ignored.
		if(AssignChecker.isEmpty(new String[]{pages, nm})) return null;
		
		// XFDF pages are zero-based, so page="0" maps to page 1 here. Out-of-range pages are
		// ignored.
		final int page = Integer.parseInt(pages) + 1;
		if(!pdf.isValidPage(page)) return null;
		
		// The lookup fills the cache, so findFromLookuped can spot an annotation already present
		// with the same Nm.
		if(!isAnnotationsLookupProcessed(page)) lookupAnnotations(page, false);
		
		final String replyto = e.getAttribute("inreplyto");
		final String replyType = e.getAttribute("replyType");
		
		// A reply is a "Text" element with inreplyto set and a replyType that is empty or "reply".
		// Replies are handled by lookupOrAddReply.
		boolean isReply = baseTagName.equalsIgnoreCase("Text")
				&& AssignChecker.isAssigned(replyto)
				&& (AssignChecker.isEmpty(replyType) || replyType.equals("reply"));
		
		Annotation creating = null;
		if(isReply){
			creating = this.lookupOrAddReply(page, nm, replyto, e.getAttribute("creationdate"));
		} else{
			// An annotation with the same Nm is updated in place; otherwise one of the element's
			// type is created.
			creating = findFromLookuped(page, nm);
			if(creating == null){				
				ClosedFigureAnnotation figure;
				InkAnnotation ink;
				ImageAnnotation image;
				PolygonAnnotation polygon;
				// New shapes are created with placeholder geometry from (0,0) to (100,100) at zoom
				// 1 and committed without events. The element's real rect and points overwrite
				// this below.
				if(baseTagName.equalsIgnoreCase("Square")){
					figure = addRectangleStart(page);
					creating = figure;
					figure.newDrawStart(0f, 0f, 1f);
					figure.newDrawUpdate(100f, 100f, 1f);
					addClosedFigureEndConfirm(figure, false);
				} else if(baseTagName.equalsIgnoreCase("Circle")){
					figure = addOvalStart(page);
					creating = figure;
					figure.newDrawStart(0f, 0f, 1f);
					figure.newDrawUpdate(100f, 100f, 1f);
					addClosedFigureEndConfirm(figure, false);
				} else if(baseTagName.equalsIgnoreCase("Line")){
					figure = addLineStart(page);
					creating = figure;
					figure.newDrawStart(0f, 0f, 1f);
					figure.newDrawUpdate(100f, 100f, 1f);
					addClosedFigureEndConfirm(figure, false);						
				} else if(baseTagName.equalsIgnoreCase("FreeText")){
					// The typewriter variant is used only when that feature is enabled and intent
					// is "FreeTextTypeWriter", ignoring case.
					final boolean typeWriterExtended = LibConfiguration.USE_ANNOTATION_TYPEWRITER
							&& "FreeTextTypeWriter".equalsIgnoreCase(e.getAttribute("intent"));
					if(typeWriterExtended){
						figure = addTypeWriterStart(page);
						creating = figure;
					} else{
						figure = addTextBoxStart(page);
						creating = figure;
					}
					figure.newDrawStart(0f, 0f, 1f);
					figure.newDrawUpdate(100f, 100f, 1f);
					addClosedFigureEndConfirm(figure, false);
				} else if(baseTagName.equalsIgnoreCase("Ink")){
					ink = addFreehandStart(page);
					creating = ink;
					ink.newLineStart(0f, 0f, 1f);
					ink.newLineAppend(0f, 0f, 1f);
					ink.newLineEnd();
					addFreehandEndConfirm(ink, false);
				} else if(baseTagName.equalsIgnoreCase("Text")){
					TextAnnotation note = addNote(null, null, page, 1.0f, 100, 100, false);
					creating = note;
				} else if(baseTagName.equalsIgnoreCase("Highlight")){
					// Markups are created over a placeholder caret range from 0 to 1; the imported
					// coords replace their quad points later.
					TextMarkupAnnotation markup = addHihglight(page, new CaretPosition(0, 0), new CaretPosition(0, 1), false);
					creating = markup;
				} else if(baseTagName.equalsIgnoreCase("Underline")){
					TextMarkupAnnotation markup = addUnderline(page, new CaretPosition(0, 0), new CaretPosition(0, 1), false);
					creating = markup;
				} else if(baseTagName.equalsIgnoreCase("StrikeOut")){
					TextMarkupAnnotation markup = addStrikeOut(page, new CaretPosition(0, 0), new CaretPosition(0, 1), false);
					creating = markup;
				} else if(baseTagName.equalsIgnoreCase("Stamp")){
					// A stamp is created only when its appearance decodes to a bitmap; otherwise
					// creating stays null and the element is skipped.
					Bitmap bmp = decodeAppearanceBitmap(e);
					if(!AssignChecker.isEmpty(bmp)){
						image = addImageStart(page, bmp);
						creating = image;
						image.newDrawStart(0f, 0f, 1f);
						image.newDrawUpdate(100f, 100f, 1f);
						image.newDrawEnd(100f, 100f, 1f);
						addImageEndConfirm(image, false);					
					}
				} else if(baseTagName.equalsIgnoreCase("Polygon")){
					// Polygons start with three vertices; the imported vertices replace them
					// below.
					polygon = addPolygonStart(page, 3);
					creating = polygon;
					polygon.newDrawStart(0f, 0f, 1f);
					polygon.newDrawUpdate(100f, 100f, 1f);
					polygon.newDrawEnd(100f, 100f, 1f);
					addPolygonEndConfirm(polygon, false);
				}
						
				// The newly generated Nm is replaced by the imported name, so a later import of
				// the same element finds and updates this annotation.
				if(creating != null){
					creating.setNm(nm);
					pdf.updateAnnotationNM(creating);
				}
			}
			
			// These kinds are not imported, even when a matching annotation already exists, so
			// such elements return null.
			if(creating instanceof FormFieldWidget
					|| creating instanceof StickerAnnotation
					|| creating instanceof MediaAnnotation
					|| creating instanceof LinkAnnotation
					|| creating instanceof UnknownAnnotation
					|| (creating != null && creating.isQuizToggleLayer())) creating = null;
			
			// Detail is loaded so the getters below hold current values for the
			// compare-before-write checks.
			if(creating != null) lookupAnnotationDetail(creating);
		}
		
		if(creating == null) return null;
		
		final String rect = e.getAttribute("rect");
		if(AssignChecker.isAssigned(rect)){
			// rect is "x1,y1,x2,y2" in page points, for example "10,20,110,70". It is written only
			// when any coordinate differs.
			final String[] v = rect.split(",");
			final double[] n = new double[]{
				Double.parseDouble(v[0]),
				Double.parseDouble(v[1]),
				Double.parseDouble(v[2]),
				Double.parseDouble(v[3])
			};
			double[] adjProgingc = creating.getPgPts();
			if(adjProgingc[0] != n[0] || adjProgingc[1] != n[1] || adjProgingc[2] != n[2] || adjProgingc[3] != n[3]){
				creating.setPgPts(n);
				pdf.updateAnnotationRect(creating);
			}
		}
		
		String s = e.getAttribute("subject");
		// A missing subject becomes "", so an existing subject is cleared rather than kept.
		if(AssignChecker.isEmpty(s)) s = "";
		if(!s.equals(creating.getSubject())){
			creating.setSubject(s);
			pdf.updateAnnotationSubject(creating);
		}
		
		String r;
		final boolean removeWhiteSpaces = !(creating instanceof FreeTextAnnotation);
		Element contentsRichElem = XMLManager.getFirstChildElementByTagName(e, "contents-richtext");
		// Rich text takes precedence over plain contents. Its paragraphs are joined with newlines,
		// and white space is kept only for free text.
		if(contentsRichElem != null){
			r = collectText(contentsRichElem, "\n", removeWhiteSpaces);
		} else{
			Element contentsElement = XMLManager.getFirstChildElementByTagName(e, "contents");
			r = contentsElement == null ? null : XMLManager.getTextValue(contentsElement);
		}
		if(AssignChecker.isEmpty(r)) r = "";
		if(!r.equals(creating.getContents())){
			creating.setContents(r);
			pdf.updateAnnotationContents(creating);
		}
		
		// The XFDF title attribute holds the author.
		r = e.getAttribute("title");
		if(AssignChecker.isEmpty(r)) r = "";
		if(!r.equals(creating.getAuthor())){
			creating.setAuthor(r);
			pdf.updateAnnotationAuthor(creating);
		}
		
		final String opacity = e.getAttribute("opacity");
		// Opacity is scaled to 0–255 and truncated: "0.5" gives 127 (127.5 cut down), and a
		// missing opacity gives 255.
		final int a = (int) ((AssignChecker.isAssigned(opacity) ? Double.parseDouble(opacity) : 1d) * 255d);
			
		final String color = e.getAttribute("color");
		final String defaultappearance = XMLManager.getTextValueOfFirstChildElementByTagName(e, "defaultappearance");
		if(creating instanceof FreeTextAnnotation){
			int value = 0;
			try{
				// The text colour comes from the "r g b rg" operator in defaultappearance. For
				// example, "0 0 1 rg" gives components 0, 0 and 255. If parsing fails, black (0)
				// is used and the error is logged.
				String[] components = RegexUtil.findFirst(defaultappearance, "([\\d\\.]+[\\s]{1}[\\d\\.]+[\\s]{1}[\\d\\.]+)[\\s]{1}rg", 1).split(" ");
				value = DrawUtil.getColor24((int) (Double.parseDouble(components[0]) * 255d), (int) (Double.parseDouble(components[1]) * 255d), (int) (Double.parseDouble(components[2]) * 255d));
			} catch(Exception exception){
				LogUtil.e(exception);
			}
			creating.setArgb(DrawUtil.applyAlpha(value, a));
			// For free text the color attribute is the fill colour; for example "#FF0000" parses
			// as 0xFF0000. Without it, the figure fill default is used and marked as absent.
			if(creating.isInnerColorUsable()){
				if(AssignChecker.isAssigned(color)){
					value = Integer.parseInt(color.replace("#", ""), 16);
					creating.setHasInnerArgb(true);
				} else{
					value = LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER;
					creating.setHasInnerArgb(false);
				}
				creating.setInnerArgb(DrawUtil.applyAlpha(value, a));
			}						
		} else if(!isReply){
			// A missing color gives argb 0 for other kinds.
			if(AssignChecker.isEmpty(color)){
				creating.setArgb(0);
			} else{
				creating.setArgb(DrawUtil.applyAlpha(Integer.parseInt(color.replace("#", ""), 16), a));
			}			
			if(creating.isInnerColorUsable()){
				String interiorColor = e.getAttribute("interior-color");
				int value;
				if(AssignChecker.isAssigned(interiorColor)){
					value = Integer.parseInt(interiorColor.replace("#", ""), 16);
					creating.setHasInnerArgb(true);
				} else{
					value = LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER;
					creating.setHasInnerArgb(false);
				}
				creating.setInnerArgb(DrawUtil.applyAlpha(value, a));				
			}
		}
		
		// Reply colours are never written to the document.
		if(!isReply){
			pdf.updateAnnotationColorAndTransparency(creating);
			pdf.updateAnnotationInnerColor(creating);
		}
				
		
		if(creating instanceof FreeTextAnnotation){
			final FreeTextAnnotation freeTextAnnot = (FreeTextAnnotation) creating;
			float f = 12f;
			try{
				// The font size is the number before "Tf", for example "/Helv 14 Tf" gives 14. It
				// stays 12 when absent or unparsable.
				f = Float.parseFloat(RegexUtil.findFirst(defaultappearance, "([\\d\\.]+)[\\s]{1}Tf", 1));
			} catch(Exception exception){
				LogUtil.d(exception);
			}
			if(f != freeTextAnnot.getFontSize()){
				freeTextAnnot.setFontSize(f);
				pdf.updateFreeTextAnnotationFontSize(freeTextAnnot);
			}
		}
		
		if(creating.isBorderWidthUsable()){
			String width = e.getAttribute("width");
			// A missing width attribute means width 1.
			float bw = AssignChecker.isAssigned(width) ? Float.parseFloat(width) : 1f;
			if(bw != creating.getBorderWidth()){
				creating.setBorderWidth(bw);
				pdf.updateAnnotationBorder(creating);
			}
		}
				
		if(creating instanceof LineAnnotation){
			LineAnnotation lineAnnot = (LineAnnotation) creating;
			s = e.getAttribute("head");
			// Head and tail values outside the allowed head types, or missing ones, become "None".
			String headStart = (AssignChecker.isEmpty(s) || !AssignChecker.inSilently(s, LineAnnotation.getAllowedtHeadTypes(), true)) ? "None" : s;
			String headEnd = e.getAttribute("tail");
			if(AssignChecker.isEmpty(headEnd) || !AssignChecker.inSilently(headEnd, LineAnnotation.getAllowedtHeadTypes(), true)) headEnd = "None";
			if(!lineAnnot.getStartHeadType().equals(headStart) || !lineAnnot.getEndHeadType().equals(headEnd)){
				lineAnnot.setStartHeadType(headStart);
				lineAnnot.setEndHeadType(headEnd);
				pdf.updateLineAnnotationHead(lineAnnot);
			}
			// start and end are "x,y" pairs and form headPts as [sx, sy, ex, ey]. Missing
			// attributes make the parse throw, which importFromXFDF logs.
			final String[] se = e.getAttribute("start").split(",");
			final String[] ee = e.getAttribute("end").split(",");
			double[] adj = new double[]{
				Double.parseDouble(se[0]),
				Double.parseDouble(se[1]),
				Double.parseDouble(ee[0]),
				Double.parseDouble(ee[1])
			};
			final double[] headPtsIn = lineAnnot.getHeadPts();
			if(headPtsIn == null || headPtsIn[0] != adj[0] || headPtsIn[1] != adj[1] || headPtsIn[2] != adj[2] || headPtsIn[3] != adj[3]){
				lineAnnot.setHeadPts(adj);
				pdf.updateLineAnnotationTransformAdj(lineAnnot);
			}
		} else if(creating instanceof InkAnnotation){
			InkAnnotation inkAnnot = (InkAnnotation) creating;
			final Element[] linelistElems = XMLManager.getChildElementsByTagName(XMLManager.getFirstChildElementByTagName(e, "inklist"), "gesture");			
			List<double[]> lines = new ArrayList<double[]>();
			double[] dpts;
			for(Element lineElem : linelistElems){
				String linelistText = XMLManager.getTextValue(lineElem);
				// Each gesture is split on commas and semicolons into one flat list; for example
				// "1,2;3,4" gives [1, 2, 3, 4].
				final String[] v = linelistText.split("[,;]{1}");
				dpts = new double[v.length];
				for(int i = 0; i < v.length; i++){
					dpts[i] = Double.parseDouble(v[i]);
				}
				lines.add(dpts);
			}
			pdf.updateInkAnnotationPoints(inkAnnot, lines);
		} else if(creating instanceof TextMarkupAnnotation){
			TextMarkupAnnotation markupAnnot = (TextMarkupAnnotation) creating;
			// coords are flattened into quad points in the same order as in the attribute.
			final String[] v = e.getAttribute("coords").split(",");
			final double[] quadPoints = new double[v.length];
			for(int i = 0; i < v.length; i++){
				quadPoints[i] = Double.parseDouble(v[i]);
			}
			pdf.updateTextMarkupAnnotationPoints(markupAnnot, quadPoints);
		} else if(creating instanceof TextAnnotation){
			TextAnnotation noteAnnot = (TextAnnotation) creating;
			s = e.getAttribute("icon");
			// An icon that is unknown or missing falls back to the first allowed note name.
			if(AssignChecker.isEmpty(s) || !AssignChecker.inSilently(s, TextAnnotation.NAMES, true)) s = TextAnnotation.NAMES[0];
			if(!noteAnnot.getName().equals(s)){
				noteAnnot.setName(s);
				pdf.updateTextAnnotationName(noteAnnot);
			}	
			
			Element userDataElems = XMLManager.getFirstChildElementByTagName(e, "user-properties");
			// Only these five user-property keys are imported; others are ignored.
			if(AssignChecker.isAssigned(userDataElems)){
				importUserData(noteAnnot, userDataElems, "EX_ICON");
				importUserData(noteAnnot, userDataElems, "EX_ICON_WIDTH");
				importUserData(noteAnnot, userDataElems, "EX_ICON_HEIGHT");
				importUserData(noteAnnot, userDataElems, "EX_URL");
				importUserData(noteAnnot, userDataElems, "EX_IMAGE");
			}
		} else if(creating instanceof PolygonAnnotation){
			PolygonAnnotation polygonAnnot = (PolygonAnnotation) creating;
			final Element[] verticesElems = XMLManager.getChildElementsByTagName(e, "vertices");			
			List<double[]> vertices = new ArrayList<double[]>();
			double[] dpts;
			for(Element verticeElem : verticesElems){
				String linelistText = XMLManager.getTextValue(verticeElem);
				final String[] v = linelistText.split("[,;]{1}");
				dpts = new double[v.length];
				for(int i = 0; i < v.length; i++){
					dpts[i] = Double.parseDouble(v[i]);
				}
				vertices.add(dpts);
			}
			pdf.updatePolygonAnnotationPoints(polygonAnnot, vertices);
		}
		
		s = e.getAttribute("creationdate");
		// Dates are copied only when present and different, so a missing date never clears an
		// existing one.
		if(AssignChecker.isAssigned(s) && !s.equals(creating.getCreationDate())){
			creating.setCreationDate(s);
			pdf.updateAnnotationCreationDate(creating);
		}
		
		s = e.getAttribute("date");
		if(AssignChecker.isAssigned(s) && !s.equals(creating.getM())){
			creating.setM(s);
			pdf.updateAnnotationModifiedDate(creating);
		}
				
		return creating;
	}
	
	
	
	private static void importUserData(TextAnnotation annot, Element e, String key){
		// The child named after the key provides a type attribute and text, which are converted
		// together. A null conversion leaves the user data untouched.
		Element userDataElem = XMLManager.getFirstChildElementByTagName(e, key);
		if(AssignChecker.isAssigned(userDataElem)){
			Object userData = TextAnnotationUserData.convertToObjectWithType(userDataElem.getAttribute("type"), userDataElem.getTextContent());
			if(AssignChecker.isAssigned(userData)){
				annot.setUserData(key, userData);
			}
		}
	}
	
	
	
	private Reply lookupOrAddReply(final int page, final String nm, final String replyTo, final String creationDate){
		
		// The parent is resolved by its Nm to a reference number, and its existing replies are
		// fetched with the third argument true.
		final int replyToRefNo = pdf.annotGetRefNumFromNm(page, replyTo);
		final List<Reply> replies = pdf.getAnnotationReplies(page, replyToRefNo, true);
		
		Reply creating = null;
		if(AssignChecker.isAssigned(replies)){
			
			// A reply with the same Nm is reused, so importing the same element twice does not
			// duplicate it.
			for(Reply reply : replies){
				if(nm.equals(reply.getNm())){
					creating = reply;
					break;
				}
			}
			
			if(creating == null){			
				// keep replies ordered by creation date
				try{
					// Keeps replies in date order: the new reply goes before the first existing
					// one created later. For example, with replies at D1 and D3, a reply at D2 is
					// inserted before D3. A date that fails to parse is logged, and the reply is
					// appended.
					final long cd = PDFUtil.toDate(creationDate).getTime();
					for(Reply reply : replies){
						if(PDFUtil.toDate(reply.getCreationDate()).getTime() > cd){
							creating = insertReplyBefore(page, replyToRefNo, reply.getRefNo(), null, null, null);
							break;
						}
					}
				} catch(Exception e){
					LogUtil.e(e);
				}
			}
		}		
		
		// Appended at the end when no later reply exists or the insert failed.
		if(creating == null){
			creating = addReply(page, replyToRefNo, null, null, null);
		}
		
		if(creating != null){
			creating.setNm(nm);
			pdf.updateAnnotationNM(creating);
		}

		return creating;
	}
	
	
	
	private void exportReplies(Element parent, Annotation annot){
		// Replies come from a PDF lookup rather than the cache.
		List<Reply> replies = instantLookupAnnotationReplies(annot);
		if(AssignChecker.isEmpty(replies)) return;
		
		for(Reply reply : replies){
			exportReply(parent, reply);
		}
	}
	
	
	
	private void exportReply(Element parent, Reply reply){
		// Every reply, however deeply nested, becomes a "text" element directly under the same
		// parent, written depth-first after the reply it answers.
		final Element elem = parent.getOwnerDocument().createElement("text");
		parent.appendChild(elem);
		reply.exportToXFDF(this, elem);
		
		
		if(reply.hasReplies()){
			for(Reply current : reply.getReplies()){
				exportReply(parent, current);
			}
		}
	}
	
	
	
	private static String getRichText(Element parent, boolean removeWhiteSpaces){
		// Reads only the element's direct text and CDATA children. An empty node becomes "\n" when
		// removeWhiteSpaces is set, and nothing otherwise.
		if(parent == null) return "";
		
		final NodeList nodes = parent.getChildNodes();
		Node node;
		final StringBuffer sb = new StringBuffer();
		for(int i = 0; i < nodes.getLength(); i++){
			node = nodes.item(i);
			if(node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE){
				final String v = node.getNodeValue();
				sb.append(AssignChecker.isEmpty(v) ? (removeWhiteSpaces ? "\n" : "") : v);
			}
		}
		return sb.toString();
	}
	
	
	
	private String collectText(Element contentsRichElem, String prefix, boolean removeWhiteSpaces){
		// Recursively joins the element's own text and then each child's collected text, each
		// piece preceded by prefix. The first prefix is removed at the end. For example,
		// <body><p>A</p><p>B</p></body> with "\n" first builds "\nA\nB" and returns "A\nB".
		final StringBuffer sb = new StringBuffer();
		
		
		if(contentsRichElem != null){
			String text = getRichText(contentsRichElem, removeWhiteSpaces);
			if(AssignChecker.isAssigned(text)){
				if(prefix != null) sb.append(prefix);
				sb.append(text);
			}
			Element[] paragraphElems = XMLManager.getChildElements(contentsRichElem);
			if(AssignChecker.isAssigned(paragraphElems)){
				for(int i = 0; i < paragraphElems.length; i++){
					text = collectText(paragraphElems[i], prefix, removeWhiteSpaces);
					if(AssignChecker.isAssigned(text)){
						if(prefix != null) sb.append(prefix);
						sb.append(text);
					}
				}
			}
		}
		
		String s = sb.toString();
		if(s.length() > 0 && prefix != null && prefix.length() > 0){
			s = s.substring(prefix.length());
		}
		return s;
	}
	
	
	public void exportToXFDF(XMLManager xfdf, List<Annotation> annots){		
		final Element annotsElem = xfdf.getFirstElementByTagNameFromRootElement("annots");
		Annotation annot;
		for(int i = 0; i < annots.size(); i++){
			annot = annots.get(i);
			final String typeName = annot.getTypeName().toLowerCase();

			// These kinds are never exported; unlike the merging overload, instant annotations are
			// not excluded here.
			if(annot instanceof FormFieldWidget
					|| annot instanceof StickerAnnotation
					|| annot instanceof MediaAnnotation
					|| annot instanceof LinkAnnotation
					|| annot instanceof FileAttachmentAnnotation
					|| annot instanceof UnknownAnnotation
					|| annot.isQuizToggleLayer()) continue;

			final boolean needRelease = !annot.isDetailLookuped();
			if(needRelease) lookupAnnotationDetail(annot);

			// A new element is always appended, named by the lower-cased type name, even if one
			// with the same name already exists.
			final Element annotElem = xfdf.getDocument().createElement(typeName);
			annotsElem.appendChild(annotElem);
			// An export error is logged, and the possibly partial element stays in the document.
			try{
				annot.exportToXFDF(this, annotElem);
				exportReplies(annotsElem, annot);
			} catch(Exception e){
				LogUtil.e(e);
			}

			if(needRelease) releaseAnnotationDetail(annot);
		}
	}
	
	
	
	public void exportToXFDF(XMLManager xfdf, int[] pages, String[] typeNames){
		exportToXFDF(xfdf, pages, typeNames, null);
	}
	
	
	
	public void exportToXFDF(XMLManager xfdf, int[] pages, String[] typeNames, String[] authors){
		final boolean saveImmediately = LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY;
		// The flag stays cleared for the whole export, so detail loading cannot trigger saves.
		LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY = false;
		
		final boolean pageFilter = AssignChecker.isAssigned(pages);
		final boolean typeFilter = AssignChecker.isAssigned(typeNames);
		final boolean authorFilter = AssignChecker.isAssigned(authors);
		
		// Lookup is skipped only when that setting is on and the document was opened from a
		// fast-open stream; the export then covers only pages already cached.
		final boolean skipLookup = LibConfiguration.XFDF_EXPORTTIME_DONT_LOOKUP_ANNOTATIONS_WITH_FASTOPEN
				&& pdf.getOpenFrom() == PDF.OpenFrom.FastopenStream;
		if(!skipLookup) lookupAllAnnotationsSync(false);
		
		final Element annotsElem = xfdf.getFirstElementByTagNameFromRootElement("annots");
		
		// existing elements stay only when they pass the filters and still match a looked-up, non-reply annotation
		final Element[] existings = XMLManager.getChildElements(annotsElem);
		if(AssignChecker.isAssigned(existings)){
			for(Element elem : existings){
				// Page attributes are zero-based; for example page="2" is compared as page 3.
				final int page = Integer.parseInt(elem.getAttribute("page")) + 1;
				if(!pageFilter || AssignChecker.in(page, pages)){
					final String title = elem.getAttribute("title");
					if((!typeFilter || AssignChecker.inSilently(elem.getTagName(), typeNames, false))
							&& (!authorFilter || (!AssignChecker.isEmpty(title) && AssignChecker.inSilently(title, authors)))){
						final String replyType = elem.getAttribute("replyType");
						final boolean isReply = elem.getTagName().equalsIgnoreCase("Text")
								&& AssignChecker.isAssigned(elem.getAttribute("inreplyto"))
								&& (AssignChecker.isEmpty(replyType) || replyType.equals("reply"));
						final String nm = elem.getAttribute("name");
						// An element stays only when it passes every active filter and matches a
						// cached, non-reply annotation by name. All others are removed, including
						// every reply, which is rewritten from the document below.
						if(!AssignChecker.isEmpty(nm) && findFromLookuped(page, nm) != null && !isReply) continue;
					}
				}
				annotsElem.removeChild(elem);
			}
		}
		
		final Map<String, Element[]> elemsByType = new HashMap<String, Element[]>();
		final int pageCount = pdf.getPageCount();
		for(int i = 1; i <= pageCount; i++){
			// Only pages within the page filter are exported; pages outside it keep their elements
			// only if the pruning above kept them.
			if(pageFilter && !AssignChecker.in(i, pages)) continue;
			
			List<Annotation> annots = getAnnotationsFromCached(i);
			if(AssignChecker.isEmpty(annots)) continue;
			
			for(int j = 0; j < annots.size(); j++){
				Annotation annot = annots.get(j);
				final String typeName = annot.getTypeName().toLowerCase();
				// Instant annotations and the unsupported kinds are skipped, as are types not
				// listed when a type filter is active.
				if(annot instanceof InstantAnnotation
						|| annot instanceof FormFieldWidget
						|| annot instanceof StickerAnnotation
						|| annot instanceof MediaAnnotation
						|| annot instanceof LinkAnnotation
						|| annot instanceof FileAttachmentAnnotation
						|| annot instanceof UnknownAnnotation
						|| annot.isQuizToggleLayer()
						|| (typeFilter && !AssignChecker.inSilently(typeName, typeNames, false))) continue;
				
				final boolean needRelease = !annot.isDetailLookuped();
				if(needRelease) lookupAnnotationDetail(annot);
				
				// Annotations without an author, or whose author is not listed, are skipped when
				// an author filter is active, and their temporarily loaded detail is released.
				if(authorFilter && (AssignChecker.isEmpty(annot.getAuthor()) || !AssignChecker.inSilently(annot.getAuthor(), authors))){
					if(needRelease) releaseAnnotationDetail(annot);
					continue;
				}
				
				// Existing elements are read once per tag name and remembered. Elements appended
				// during this export are not in that snapshot, so they are never matched again.
				Element[] elems = elemsByType.get(typeName);
				if(elems == null){
					elems = XMLManager.getChildElementsByTagName(annotsElem, typeName);
					if(elems == null) elems = new Element[0];
					elemsByType.put(typeName, elems);
				}
				
				Element annotElem = null;
				if(AssignChecker.isAssigned(elems)){
					for(int k = 0; k < elems.length; k++){
						// An element whose name attribute equals the annotation's Nm is
						// overwritten in place; otherwise a new element is appended.
						if(AssignChecker.isAssigned(annot.getNm()) && annot.getNm().equals(elems[k].getAttribute("name"))){
							annotElem = elems[k];
							break;
						}
					}
				}
				if(annotElem == null){
					annotElem = xfdf.getDocument().createElement(typeName);
					annotsElem.appendChild(annotElem);
				}
				try{
					annot.exportToXFDF(this, annotElem);
					exportReplies(annotsElem, annot);
				} catch(Exception e){
					LogUtil.e(e);
				}
				
				if(needRelease) releaseAnnotationDetail(annot);
			}
		}
		
		LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY = saveImmediately;
		// The flag is restored without saving; a save is made only when the PDF reports itself
		// corrupted after a save.
		if(pdf.isCorruptedAfterSave()) pdf.save();
	}
	
	
	
	public String exportToXFDF(List<Annotation> annots){				
		String retVal = null;
		// Returns null when creating, filling or writing the XFDF fails.
		try{
			XMLManager xfdf = pdf.getUserDataService().newXFDF();		
			exportToXFDF(xfdf, annots);
			retVal = xfdf.writeToString();
		} catch(Exception e){
			LogUtil.e(e);
		}
		return retVal;
	}
	
	
	public String exportToPlainText(List<Annotation> annots){
		final StringBuffer sb = new StringBuffer();		
		Annotation annot;
		for(int i = 0; i < annots.size(); i++){
			annot = annots.get(i);

			boolean needRelease = !annot.isDetailLookuped();
			if(needRelease) lookupAnnotationDetail(annot);

			// Each annotation block starts with "* * *", then "subject ( N page, author )", the
			// creation and modification dates if present, the contents, and the marked text of
			// text markups.
			sb.append("* * *\n\n");
			sb.append((AssignChecker.isAssigned(annot.getSubject()) ? annot.getSubject() : "") + " ");
			sb.append("( " + annot.getPage() + " page, " + (AssignChecker.isAssigned(annot.getAuthor()) ? annot.getAuthor() : "") + " )" + "\n");

			String c = annot.getCreationDate();
			String m = annot.getM(); 
			// A date that cannot be parsed is logged; that block then lacks the rest of its date
			// line.
			try{
				if(AssignChecker.isAssigned(c) || AssignChecker.isAssigned(m)){
					if(AssignChecker.isAssigned(c)) sb.append("created : " + PDFUtil.toDate(c).toString() + " ");
					if(AssignChecker.isAssigned(m)) sb.append("modified : " + PDFUtil.toDate(m).toString());
					sb.append("\n");
				}	
			} catch(Exception e){
				LogUtil.e(e);
			}	

			if(AssignChecker.isAssigned(annot.getContents())){
				sb.append("\n" + annot.getContents() + "\n");
			}

			if(annot instanceof TextMarkupAnnotation){
				final List<String> sl = getMarkedText((TextMarkupAnnotation) annot);
				if(AssignChecker.isAssigned(sl)){
					sb.append("\n");
					for(String s : sl){
						sb.append(s);
					}
					sb.append("\n");
				}
			}
			sb.append("\n");

			if(needRelease) releaseAnnotationDetail(annot);
		}
		
		return sb.toString();
	}
	
	
	private static void initNewAnnotation(Annotation annot){
		// Marked as detail-loaded so select does not try to load detail from the document for an
		// annotation not yet written. It also gets its type's display name as subject, a fresh
		// UUID Nm and the default author.
		annot.setDetailLookuped(true);
		annot.setSubject(annot.getDisplayedTypeName());
		annot.setNm(UUID.randomUUID().toString());
		annot.setAuthor(LibConfiguration.ANNOTATION_AUTHOR);
	}
	
	
	
	private static Bitmap decodeAppearanceBitmap(Element annotElem){
		// The "appearance" child must hold Base64 without line wrapping. It returns null when the
		// text is empty, when decoding fails, or when BitmapFactory cannot read the bytes.
		final String appearance = XMLManager.getTextValueOfFirstChildElementByTagName(annotElem, "appearance");
		if(!AssignChecker.isEmpty(appearance)){
			try{
				final ByteArrayInputStream bais = new ByteArrayInputStream(appearance.getBytes("UTF-8"));	
				return BitmapFactory.decodeStream(new Base64InputStream(bais, Base64.NO_WRAP));
			} catch(Exception e){
				LogUtil.e(e);
			}
		}
		return null;
	}
	
	
	
	
	
	public LineAnnotation addArrowStart(int page){
		// An arrow is a line whose start head is "OpenArrow"; its end head stays "None".
		LineAnnotation annot = addLineStart(page);
		annot.setStartHeadType("OpenArrow");
		return annot;
	}
	
	
	
	public InkAnnotation addFreehandStart(int page){
		// The ink is cached as soon as drawing starts, so strokes show before the document knows
		// about it. getNowCreatingFreehand returns it until confirm or cancel.
		InkAnnotation annot = new InkAnnotation(pdf, page, null, false);
		annot.setArgb(LibConfiguration.ANNOTATION_COLOR_FREEHAND);
		annot.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_FREEHAND);
		initNewAnnotation(annot);
		cacheAnnotation(annot);
		
		creatingFreehand = annot;
		
		return annot;
	}
	
	
	
	public InkAnnotation addFreehandEndConfirm(InkAnnotation annot){
		return addFreehandEndConfirm(annot, true);
	}
	
	
	public InkAnnotation addFreehandEndConfirm(InkAnnotation annot, boolean fireEvent){
		// Predraw is turned on before the ink is written to the document.
		annot.setBitmapLookupTimePredraw(true);
		// If the document rejects the ink, it is uncached and null is returned, with no event,
		// save or history entry.
		if(!pdf.addInk(annot)){
			uncacheAnnotation(annot);
			return null;
		}
		
		if(fireEvent){
			final AnnotationEvent evt = new AnnotationEvent();
			evt.current = annot;
			fireAnnotationAdded(evt);
		}
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		creatingFreehand = null;
		
		// Registered for undo only after a successful add.
		instantHistoryRegist(annot);
		
		return annot;
	}
	
	
	
	public void addFreehandEndCancel(InkAnnotation annot){
		// Drops the cached drawing and the creating reference without touching the document.
		uncacheAnnotation(annot);
		creatingFreehand = null;
	}
	
	
	
	public LineAnnotation addLineStart(int page){
		LineAnnotation annot = new LineAnnotation(pdf, page, null, null, "None", "None");
		// Lines take the figure defaults: outline colour, fill presence, fill colour with the
		// annotation's alpha, and width.
		annot.setArgb(LibConfiguration.ANNOTATION_COLOR_FIGURE);
		annot.setHasInnerArgb(LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS);
		annot.setInnerArgb(DrawUtil.applyAlpha(LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER, annot.getAlpha()));
		annot.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE);
		
		initClosedFigure(annot);
		
		return annot;
	}
	
	
	
	public FreeTextAnnotation addTextBoxStart(int page){
		FreeTextAnnotation annot = new FreeTextAnnotation(pdf, page, null);
		annot.setFontSize(LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX);
		annot.setArgb(LibConfiguration.ANNOTATION_COLOR_TEXTBOX);
		annot.setHasInnerArgb(LibConfiguration.ANNOTATION_COLOR_TEXTBOX_INNER_EXISTS);
		annot.setInnerArgb(DrawUtil.applyAlpha(LibConfiguration.ANNOTATION_COLOR_TEXTBOX_INNER, annot.getAlpha()));
		annot.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_TEXTBOX);
		
		initClosedFigure(annot);
		
		return annot;
	}
	
	
	
	public FreeTextTypeWriterAnnotation addTypeWriterStart(int page){
		// Returns null when the typewriter feature is off; callers must check the result.
		if(!LibConfiguration.USE_ANNOTATION_TYPEWRITER) return null;
		
		final FreeTextTypeWriterAnnotation annot = new FreeTextTypeWriterAnnotation(pdf, page, null);
		annot.setFontSize(LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX);
		annot.setArgb(LibConfiguration.ANNOTATION_COLOR_TEXTBOX);
		
		initClosedFigure(annot);
		return annot;
	}
	
	
	
	public SquareAnnotation addRectangleStart(int page){
		SquareAnnotation annot = new SquareAnnotation(pdf, page, null);		
		annot.setArgb(LibConfiguration.ANNOTATION_COLOR_FIGURE);
		annot.setHasInnerArgb(LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS);
		annot.setInnerArgb(DrawUtil.applyAlpha(LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER, annot.getAlpha()));
		annot.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE);

		initClosedFigure(annot);
		
		return annot;
	}
	
	
	
	
	public CircleAnnotation addOvalStart(int page){
		CircleAnnotation annot = new CircleAnnotation(pdf, page, null);
		annot.setArgb(LibConfiguration.ANNOTATION_COLOR_FIGURE);
		annot.setHasInnerArgb(LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER_EXISTS);
		annot.setInnerArgb(DrawUtil.applyAlpha(LibConfiguration.ANNOTATION_COLOR_FIGURE_INNER, annot.getAlpha()));
		annot.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_FIGURE);

		initClosedFigure(annot);
		
		return annot;
	}
	
	
	
	public PolygonAnnotation addPolygonStart(int page, int vertexCount){
		final PolygonAnnotation annot = new PolygonAnnotation(pdf, page, null);
		// vertexCount sets how many points the polygon is drawn with.
		annot.setVertexCount(vertexCount);
		annot.setArgb(LibConfiguration.ANNOTATION_COLOR_POLYGON);
		annot.setHasInnerArgb(LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER_EXISTS);
		annot.setBorderWidth(LibConfiguration.ANNOTATION_BORDERWIDTH_POLYGON);
		annot.setInnerArgb(DrawUtil.applyAlpha(LibConfiguration.ANNOTATION_COLOR_POLYGON_INNER, annot.getAlpha()));
		
		initNewAnnotation(annot);
		
		// Cached at start, like closed figures, so it can be drawn while in progress.
		cacheAnnotation(annot);
		return annot;
	}
	
	
	
	public PolygonAnnotation addPolygonEndConfirm(PolygonAnnotation annot){
		return addPolygonEndConfirm(annot, true);
	}
	
	
	
	public PolygonAnnotation addPolygonEndConfirm(PolygonAnnotation annot, boolean fireEvent){
		// A rejected polygon is uncached and null is returned with no event.
		if(!pdf.addPolygon(annot)){
			uncacheAnnotation(annot);
			return null;
		}
		
		if(fireEvent){
			final AnnotationEvent evt = new AnnotationEvent();
			evt.current = annot;
			fireAnnotationAdded(evt);
		}
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		// Also clears creatingFreehand.
		creatingFreehand = null;
		
		instantHistoryRegist(annot);
		
		return annot;
	}
	
	
	
	// Closed figures are cached as soon as drawing starts.
	private void initClosedFigure(ClosedFigureAnnotation figureAnnot){
		// Initialised before caching, so the cached object already has its Nm and author.
		initNewAnnotation(figureAnnot);
		cacheAnnotation(figureAnnot);
	}
	
	
	
	public void addClosedFigureEndConfirm(ClosedFigureAnnotation figureAnnot){
		addClosedFigureEndConfirm(figureAnnot, true);
	}
	
	
	
	
	public void addClosedFigureEndConfirm(ClosedFigureAnnotation figureAnnot, boolean fireEvent){
		// On failure the figure is uncached and the method returns quietly; callers get no
		// indication.
		if(!pdf.addClosedFigure(figureAnnot)){
			uncacheAnnotation(figureAnnot);
			return;
		}
		
		if(fireEvent){
			final AnnotationEvent evt = new AnnotationEvent();
			evt.current = figureAnnot;
			fireAnnotationAdded(evt);
		}
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		// Only figures actually added are registered for undo.
		instantHistoryRegist(figureAnnot);
	}

	
	
	public void addClosedFigureEndCancel(ClosedFigureAnnotation figureAnnot){
		uncacheAnnotation(figureAnnot);
	}
	
	
	
	public TextMarkupAnnotation addUnderline(int page, CaretPosition textStart, CaretPosition textEnd){
		return addUnderline(page, textStart, textEnd, true);
	}
	
	
	
	public TextMarkupAnnotation addUnderline(int page, CaretPosition textStart, CaretPosition textEnd, boolean fireEvent){
		UnderlineAnnotation annot = new UnderlineAnnotation(pdf, page, null, null);
		// The colour is the underline default; the caret range gives the marked text.
		annot.setArgb(LibConfiguration.ANNOTATION_COLOR_UNDERLINE);
		
		return confirmTextMarkup(annot, textStart, textEnd, fireEvent);
	}
	
	
	
	public TextMarkupAnnotation addStrikeOut(int page, CaretPosition textStart, CaretPosition textEnd){
		return addStrikeOut(page, textStart, textEnd, true);
	}
	
	
	
	
	public TextMarkupAnnotation addStrikeOut(int page, CaretPosition textStart, CaretPosition textEnd, boolean fireEvent){
		// The colour is the strike-out default.
		StrikeOutAnnotation annot = new StrikeOutAnnotation(pdf, page, null, null);
		annot.setArgb(LibConfiguration.ANNOTATION_COLOR_STRIKEOUT);
		
		return confirmTextMarkup(annot, textStart, textEnd, fireEvent);
	}
	
	
	
	public TextMarkupAnnotation addHihglight(int page, CaretPosition textStart, CaretPosition textEnd){
		return addHihglight(page, textStart, textEnd, true);
	}
	
	
	
	public TextMarkupAnnotation addHihglight(int page, CaretPosition textStart, CaretPosition textEnd, boolean fireEvent){
		// The colour is the highlight default.
		HighlightAnnotation annot = new HighlightAnnotation(pdf, page, null, null);
		annot.setArgb(LibConfiguration.ANNOTATION_COLOR_HIGHLIGHT);
		
		return confirmTextMarkup(annot, textStart, textEnd, fireEvent);
	}
	
	
	
	
	
	
	
	
	private TextMarkupAnnotation confirmTextMarkup(TextMarkupAnnotation textMarkupAnnot, CaretPosition textStart, CaretPosition textEnd, boolean fireEvent){
		// Unlike figures, text markups are cached only after the document accepts them, so a
		// failed add leaves the cache untouched and returns null.
		initNewAnnotation(textMarkupAnnot);
		if(!pdf.addTextMarkup(textMarkupAnnot, textStart, textEnd)){
			return null;
		}
		
		cacheAnnotation(textMarkupAnnot);
		
		if(fireEvent){
			final AnnotationEvent evt = new AnnotationEvent();
			evt.current = textMarkupAnnot;
			fireAnnotationAdded(evt);
		}
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		instantHistoryRegist(textMarkupAnnot);
		return textMarkupAnnot;
	}
	
	

		
	public TextAnnotation addNote(String subject, String contents, int page, float zoom, int x, int y, boolean fireEvent){
		// A note without user data.
		return this.addNote(subject, contents, page, zoom, x, y, null, fireEvent);
	}
	
	
	
	public TextAnnotation addNote(String subject, String contents, int page, float zoom, int x, int y){
		// A note without user data that fires the added event.
		return this.addNote(subject, contents, page, zoom, x, y, true);
	}
	
	
	
	public TextAnnotation addNote(String subject, String contents, int page, float zoom, int x, int y, TextAnnotationUserData userData, boolean fireEvent){
		// The icon name and colour come from the note defaults.
		TextAnnotation annot = new TextAnnotation(pdf, page, null, LibConfiguration.ANNOTATION_NOTE_NAME);
		annot.setArgb(LibConfiguration.ANNOTATION_COLOR_NOTE);
		if(userData != null){
			// The five user-data keys match the ones importAnnotation reads back from
			// user-properties. The image is stored as a Base64 string.
			annot.setUserData("EX_ICON", userData.exIcon);
			annot.setUserData("EX_ICON_WIDTH", userData.exIconWidth);
			annot.setUserData("EX_ICON_HEIGHT", userData.exIconHeight);
			annot.setUserData("EX_URL", userData.exURL);
			annot.setUserData("EX_IMAGE", TextAnnotationUserData.convertBitmapToBase64String(userData.exImage));
			
		}
		
		initNewAnnotation(annot);
		
		// A given subject replaces the type-name subject set by initNewAnnotation.
		if(subject != null) annot.setSubject(subject);
		
		// The note is placed at view point (x, y) at the given zoom; if the document rejects it,
		// null is returned and nothing is cached.
		if(!pdf.addNote(annot, zoom, x, y)){
			return null;
		}
		
		if(AssignChecker.isAssigned(contents)){
			// Contents are written only after the note exists in the document, with no events,
			// because the added event below covers it.
			updateAnnotationContents(annot, contents, false, false);
		}
		
		cacheAnnotation(annot);
		
		if(fireEvent){
			final AnnotationEvent evt = new AnnotationEvent();
			evt.current = annot;
			fireAnnotationAdded(evt);
		}
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		instantHistoryRegist(annot);
		
		return annot;
	}
	

	
	public SquareAreaSelectionAnnotation addSquareAreaSelectionStart(int page){
		// A page holds at most one area selection: any existing ones are uncached before the new
		// one is created.
		final PageAnnotations pageAnnots = this.getPageAnnotationsFromCached(page);
		if(pageAnnots != null){
			final List<InstantAnnotation> ins = pageAnnots.getInstantAnnotations();
			if(AssignChecker.isAssigned(ins)){
				List<AreaSelectionAnnotation> rem = new ArrayList<AreaSelectionAnnotation>();
				for(Annotation i : ins){
					if(i instanceof AreaSelectionAnnotation){
						rem.add((AreaSelectionAnnotation) i);
					}
				}
				for(Annotation areaSelect : rem){
					uncacheAnnotation(areaSelect);
				}
			}
		}
		
		SquareAreaSelectionAnnotation selectionAnnot = new SquareAreaSelectionAnnotation(pdf, page, null);
		// The selection lives only in the cache and is never written to the document.
		cacheAnnotation(selectionAnnot);
		return selectionAnnot;
	}
	
	
	
	public void addSquareAreaSelectionEndConfirm(SquareAreaSelectionAnnotation areaSelectAnnot){
		// The drawn area is measured at zoom 100 and converted to page points at the same zoom, so
		// the stored rectangle does not depend on the zoom used while drawing.
		areaSelectAnnot.setPgPts(pdf.pgPts(areaSelectAnnot.getPage(), 100f, areaSelectAnnot.area(100f)));
		
		AnnotationEvent evt = new AnnotationEvent();
		evt.current = areaSelectAnnot;
		// Fires an added event but never saves, since nothing was written.
		fireAnnotationAdded(evt);
	}
	
	
	
	public void removeAreaSelection(int page){
		final AreaSelectionAnnotation areaSelect = this.getAreaSelection(page);
		
		// Deselected first, so listeners see it leave the selection while it is still cached.
		if(areaSelect != null && selected == areaSelect) deselect();
		
		if(areaSelect != null) uncacheAnnotation(areaSelect);
	}
	
	
	
	public AreaSelectionAnnotation getAreaSelection(int page){
		// Returns the first area selection among the page's instant annotations, or null when the
		// page is uncached or has none.
		PageAnnotations pageAnnots = getPageAnnotationsFromCached(page);
		if(pageAnnots == null) return null;
		
		List<InstantAnnotation> instants = pageAnnots.getInstantAnnotations();
		if(!AssignChecker.isAssigned(instants)) return null;
		
		for(Annotation annot : instants){
			if(annot instanceof AreaSelectionAnnotation){
				return (AreaSelectionAnnotation) annot;
			}
		}
		
		return null;
		
	}
	
	
	
	public boolean isAreaSelectionExists(int page){
		// True only when the page is cached and holds an area selection.
		return getAreaSelection(page) != null;
	}
	
	

	
	
	
	public Reply addReply(int page, int pageRefNo, String author, String contents, Context ctx){
		// A reply is attached to the annotation whose reference number is pageRefNo. The given
		// author and contents replace the defaults from initNewAnnotation.
		final Reply reply = new Reply(pdf, page);
		initNewAnnotation(reply);
		
		reply.setAuthor(author);
		reply.setContents(contents);
		// Null means the document rejected the reply. No event fires here; addAnnotationReply
		// fires one.
		if(!pdf.addReply(page, pageRefNo, reply)) return null;
		
		// With a context, the author becomes and is persisted as the default author.
		if(ctx != null){
			LibConfiguration.ANNOTATION_AUTHOR = author;
			LibConfiguration.updateLocalSetting(ctx, LibConstant.GLOBAL_CONFKEY_ANNOTATION_AUTHOR, LibConfiguration.ANNOTATION_AUTHOR);
		}
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		return reply;
	}
	
	
	
	
	
	/**
	 * A reply by the configured author under annot; with fireEvent the added event fires.
	 */
	public Reply addAnnotationReply(Annotation annot, String contents, boolean fireEvent){
		// The reply is built without a context, so the default author is not rewritten.
		final Reply reply = addReply(annot.getPage(), annot.getRefNo(), LibConfiguration.ANNOTATION_AUTHOR, contents, null);
		if(reply != null && fireEvent){
			final AnnotationEvent evt = new AnnotationEvent();
			evt.current = reply;
			fireAnnotationAdded(evt);
		}
		return reply;
	}
	
	
	
	public Reply insertReplyAfter(int page, int pageReftNo, int annotRefNo, String author, String contents, Context ctx){
		// Like addReply, but the new reply goes right after the reply with annotRefNo.
		final Reply reply = new Reply(pdf, page);
		initNewAnnotation(reply);
		
		reply.setAuthor(author);
		reply.setContents(contents);
		if(!pdf.insertReplyAfter(page, pageReftNo, reply, annotRefNo)) return null;
		
		if(ctx != null){
			LibConfiguration.ANNOTATION_AUTHOR = author;
			LibConfiguration.updateLocalSetting(ctx, LibConstant.GLOBAL_CONFKEY_ANNOTATION_AUTHOR, LibConfiguration.ANNOTATION_AUTHOR);
		}
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		return reply;
	}
	
	
	
	
	
	
	public Reply insertReplyBefore(int page, int pageReftNo, int annotRefNo, String author, String contents, Context ctx){
		// Like addReply, but the new reply goes right before the reply with annotRefNo;
		// lookupOrAddReply uses this to keep date order.
		final Reply reply = new Reply(pdf, page);
		initNewAnnotation(reply);
		
		reply.setAuthor(author);
		reply.setContents(contents);
		if(!pdf.insertReplyBefore(page, pageReftNo, reply, annotRefNo)) return null;
		
		if(ctx != null){
			LibConfiguration.ANNOTATION_AUTHOR = author;
			LibConfiguration.updateLocalSetting(ctx, LibConstant.GLOBAL_CONFKEY_ANNOTATION_AUTHOR, LibConfiguration.ANNOTATION_AUTHOR);
		}
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		return reply;
	}
	
	
	
	public List<Reply> instantLookupAnnotationReplies(Annotation annot){
		// Fetched from the PDF with the second argument false; the result is not cached.
		return pdf.getAnnotationReplies(annot, false);
	}
	
	
	public ImageAnnotation addImageStart(int page, String src){
		// Cached at start like a closed figure; the image comes from a file path.
		final ImageAnnotation annot = new ImageAnnotation(pdf, page, null);
		annot.setSrcPath(src);
		initClosedFigure(annot);
		return annot;
	}
	
	
	public ImageAnnotation addImageStart(int page, Bitmap bitmap){
		// Same as the path variant, but the image comes from an in-memory bitmap.
		final ImageAnnotation annot = new ImageAnnotation(pdf, page, null);
		annot.setSrc(bitmap);
		initClosedFigure(annot);
		return annot;
	}
	
	
	public void addImageEndConfirm(ImageAnnotation annot){
		addImageEndConfirm(annot, true);
	}
	
	
	public void addImageEndConfirm(ImageAnnotation annot, boolean fireEvent){
		// A rejected image is uncached and the method returns without event or save.
		if(!pdf.addImage(annot)){
			uncacheAnnotation(annot);
			return;
		}
		
		if(fireEvent){
			final AnnotationEvent evt = new AnnotationEvent();
			evt.current = annot;
			fireAnnotationAdded(evt);
		}
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		instantHistoryRegist(annot);
	}
	
	
	
	public void addImageEndCancel(ImageAnnotation annot){
		uncacheAnnotation(annot);
	}
	
	
	public ScreenAnnotation addScreen(int page, float zoom, RectF viewRect, File srcFile, String mime, Bitmap presentImage, int posterType, boolean removePosterAfterEvent){
		// Returns null when the source file does not exist.
		if(!srcFile.exists()) return null;
		
		final ScreenAnnotation annot = new ScreenAnnotation(pdf, page, null, null, null);
		initNewAnnotation(annot);
		// Screens are fully opaque and have no border.
		annot.setAlpha(255);
		annot.setBorderWidth(0f);
		
		
		// The view rectangle is converted to page points at the given zoom. The added event always
		// fires, unlike the other add methods.
		if(!pdf.addScreen(annot, srcFile, mime, presentImage, posterType, removePosterAfterEvent, new RectangleSelection(pdf, page, pdf.pgPts(page, zoom, viewRect)))) return null;
		cacheAnnotation(annot);
		
		final AnnotationEvent evt = new AnnotationEvent();
		evt.current = annot;
		fireAnnotationAdded(evt);
		
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		return annot;
	}
	
	
	
	public FileAttachmentAnnotation addFileAttachment(String source, int page, float zoom, int left, int top){
		return addFileAttachment(source, page, zoom, left, top, true);
	}

	
	
	public FileAttachmentAnnotation addFileAttachment(String source, int page, float zoom, int left, int top, boolean fireEvent){
		// The icon name and colour come from the file-attachment defaults.
		final FileAttachmentAnnotation annot = new FileAttachmentAnnotation(pdf, page, null, LibConfiguration.ANNOTATION_FILEATTACHMENT_NAME);
		annot.setSrcPath(source);
		annot.setArgb(LibConfiguration.ANNOTATION_COLOR_FILEATTACHMENT);		
		
		initNewAnnotation(annot);
		
		// The attachment is placed at view point (left, top) at the given zoom.
		if(!pdf.addFileAttachment(annot, zoom, left, top, false)){
			return null;
		}
		
		cacheAnnotation(annot);
		
		if(fireEvent){
			final AnnotationEvent evt = new AnnotationEvent();
			evt.current = annot;
			fireAnnotationAdded(evt);
		}
				
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		instantHistoryRegist(annot);
		
		return annot;
	}
	
	
	
	
	public void toggleHighlightLinks(int page){
		if(!LibConfiguration.LINK_HIGHLIGHT) return;
		
		// Highlight state from an earlier document state is forgotten before the toggle is chosen.
		if(!pdf.getUnsafeUidForCurrentStateCaching().equals(linkHighlightUid)){
			highlightedPages.clear();
			linkHighlightUid = pdf.getUnsafeUidForCurrentStateCaching();
		}
		
		// An unhighlighted page is highlighted and a highlighted one is cleared.
		highlightLinks(page, !highlightedPages.contains(page));
	}
	
	
	
	public void highlight(LinkAnnotation annot){
		if(!LibConfiguration.LINK_HIGHLIGHT) return;
		
		// Highlights one link without recording its page, so toggleHighlightLinks does not know
		// about it.
		annot.setLinkHighlightColor(579338325);
		AnnotationEvent evt = new AnnotationEvent();
		evt.current = annot;
		this.fireAnnotationAppearenceChanged(evt);
	}
	
	
	
	public void highlightLinks(int page, boolean highlight){
		if(!LibConfiguration.LINK_HIGHLIGHT) return;
		
		// Link lookup may fire a lookup event first; a page without links returns without an
		// event.
		final List<Annotation> links = getLinks(page);
		if(AssignChecker.isEmpty(links)) return;
		
		LinkAnnotation link;
		for(Annotation annot : links){
			link = (LinkAnnotation) annot;
			// A highlight colour of 0 clears the highlight.
			link.setLinkHighlightColor(highlight ? 579338325 : 0);
		}
		
		if(highlight){
			if(!highlightedPages.contains(page)) highlightedPages.add(page);
		} else{
			// Boxing the page makes remove work by value; remove(int) would treat the page as an
			// index.
			highlightedPages.remove(new Integer(page));
		}
		
		AnnotationEvent evt = new AnnotationEvent();
		evt.currents = links;
		this.fireAnnotationAppearenceChanged(evt);
	}
	
	
	
	public void updateAnnotationInstantNoDisplayForDelegateDrawOnly(Annotation annot, boolean no, boolean fireEvent){
		// Changes only a display flag in the document, with no save.
		pdf.updateAnnotationInstantNoDisplay(annot, no);
		
		if(fireEvent){
			AnnotationEvent evt = new AnnotationEvent();
			evt.current = annot;
			fireAnnotationUpdated(evt);
			
			fireAnnotationAppearenceChanged(evt);
		}
	}
	
	
	
	public void updateAnnotationInstantNoDisplayForDelegateDrawOnly(List<Annotation> annots, boolean no, boolean fireEvent){		
		if(AssignChecker.isEmpty(annots)) return;
		
		for(int i = 0; i < annots.size(); i++){
			// Events, when requested, fire once for the whole list after every annotation is
			// updated.
			pdf.updateAnnotationInstantNoDisplay(annots.get(i), no);
		}
		if(fireEvent){
			AnnotationEvent evt = new AnnotationEvent();
			evt.currents = annots;
			fireAnnotationUpdated(evt);
			fireAnnotationAppearenceChanged(evt);
		}
	}
	
	
	
	public void onscreenAllMarkupAnnotations(){
        // A null filter shows every markup annotation.
        setMarkupAnnotationScreenFilter(null);
	}
	
	
	
	public void offscreenAllMarkupAnnotations(){
		// Hides every markup annotation, except those that isScreenDisplayed always shows.
		setMarkupAnnotationScreenFilter(new MarkupAnnotationScreenFilter(){

			@Override
			public final boolean isDisplayed(MarkupAnnotation annot){
				return false;
			}
			
		});
	}
	
	
	
	public void setMarkupAnnotationScreenFilterForAuthor(final String author){
		final AnnotationService thiz = this;
		setMarkupAnnotationScreenFilter(new MarkupAnnotationScreenFilter(){

			@Override
			public final boolean isDisplayed(MarkupAnnotation annot){
				// Detail is loaded on demand so the author is known. A null author shows
				// everything; otherwise only exact matches are shown.
				if(!annot.isDetailLookuped()) thiz.lookupAnnotationDetail(annot);
				return author == null || author.equals(annot.getAuthor());
			}
			
		});
	}
	
	
	
	
	public void setMarkupAnnotationScreenFilterForAuthors(final String[] authors){
		final AnnotationService thiz = this;
		setMarkupAnnotationScreenFilter(new MarkupAnnotationScreenFilter(){

			@Override
			public final boolean isDisplayed(MarkupAnnotation annot){
				if(!annot.isDetailLookuped()) thiz.lookupAnnotationDetail(annot);
				// A null array shows every markup annotation; otherwise the author must be one of
				// those listed.
				return authors == null ? true : AssignChecker.inSilently(annot.getAuthor(), authors);
			}
			
		});
	}
	
	
	
	public void setMarkupAnnotationScreenFilter(MarkupAnnotationScreenFilter filter){
		// The filter is stored first, so isOffscreenMarkupAnnotation below already uses it.
		this.screenFilter = filter;
		List<Annotation> appliedAnnots = new ArrayList<Annotation>();
		final int pageCount = pdf.getPageCount();
		
		for(int i = 1; i <= pageCount; i++){
			// Only cached pages are re-evaluated; pages looked up later are filtered when they are
			// checked.
			PageAnnotations pageAnnots = getPageAnnotationsFromCached(i);
			if(pageAnnots != null){
				List<Annotation> markups = pageAnnots.getMarkupAnnotations();
				if(AssignChecker.isAssigned(markups)){
					for(Annotation markup : markups){
						// Delegated-draw markups become editable exactly when they are hidden.
						if(markup.isDelegatedDraw()){
							pdf.annotSetEditable(markup, isOffscreenMarkupAnnotation(markup));
						}
					}
					appliedAnnots.addAll(markups);
				}
			}
		}
		
		if(AssignChecker.isAssigned(appliedAnnots)){
			AnnotationEvent evt = new AnnotationEvent();
			evt.currents = appliedAnnots;
			// One appearance event lists every markup annotation on cached pages, shown or hidden.
			fireAnnotationAppearenceChanged(evt);
		}
		
	}
	
	
	
	public boolean isOffscreenMarkupAnnotation(Annotation annot){
		// Non-markup annotations never count as hidden.
		return annot instanceof MarkupAnnotation ? (!isScreenDisplayed((MarkupAnnotation) annot)) : false;
	}
	
	
	
	public boolean isScreenDisplayed(MarkupAnnotation annot){
		try{
			// In edu documents, quiz toggle layers and stickers are always shown. If this check
			// throws, the annotation is shown too.
			if(pdf.isEdupdf() && (annot.isQuizToggleLayer() || annot instanceof StickerAnnotation)){
				return true;
			}
		} catch(Exception e){
			LogUtil.e(e);
			return true;
		}
		// Form widgets are always shown.
		if(annot instanceof FormFieldWidget) return true;
		try{
			// The filter is read into a local, so a concurrent filter change cannot switch filters
			// mid-check. A filter that throws is logged and the annotation is shown.
			final MarkupAnnotationScreenFilter filter = this.screenFilter;
			return filter == null || filter.isDisplayed(annot);
		} catch(Exception e){
			LogUtil.e(e);
		}
		return true;
	}
	
	
	
	
	
	
	
	
	// Quiz-related methods :
	
	
	public List<String> getQuizWordBlockNms(int page){
		List<Annotation> annots;
		// Reads the cache only after a complete lookup; otherwise it reads the PDF without
		// caching.
		if(isAnnotationsLookupProcessed(page)){
			annots = getAnnotationsFromCached(page);
		} else{
			annots = pdf.getAnnotations(page);
		}
		
		List<String> nms;
		if(AssignChecker.isAssigned(annots)){
			nms = new ArrayList<String>();
			for(Annotation annot : annots){
				// Only quiz word blocks are listed. Ones without an Nm get one now, which may save
				// the document. Null is returned for a page without annotations.
				if(annot.isQuizToggleLayerWordBlock()){
					if(AssignChecker.isEmpty(annot.getNm())) createUpdateAnnotationNm(annot);
					nms.add(annot.getNm());
				}
			}
		} else{
			nms = null;
		}
		
		return nms;
	}
	
	
	public List<SquareAnnotation> getQuizDropBoxesFromCached(int page){
		List<SquareAnnotation> retVal = new ArrayList<SquareAnnotation>();		
		List<Class<? extends Annotation>> squareClass = new ArrayList<Class<? extends Annotation>>();
		squareClass.add(SquareAnnotation.class);
		// Only exact SquareAnnotation objects are considered.
		List<Annotation> annots = this.getAnnotationsFromCached(page, null, squareClass);
		// Returns an empty list, not null, when the page has no cached squares.
		if(!AssignChecker.isAssigned(annots)) return retVal;
		
		for(Annotation annot : annots){
			if(annot instanceof SquareAnnotation){
				SquareAnnotation s = (SquareAnnotation) annot;
				if(s.isQuizDropbox()) retVal.add(s);
			}
		}
		
		return retVal;		
	}
	
	
	
	
	
		
	public int getAnnotationTransparency(int page, String nameRefNo){
		return pdf.getAnnotationTransparency(page, nameRefNo);
	}
	
	
	
	public List<Annotation> resetAnnotationsVisibleInPage(int page){
		// The page is looked up first, which fires the lookup event.
		if(!isAnnotationsLookupProcessed(page)){
			lookupAnnotations(page);
		}
		List<Annotation> annots = getAnnotationsFromCached(page);
		if(AssignChecker.isEmpty(annots)) return null;
		
		List<Annotation> restores = new ArrayList<Annotation>();
		for(Annotation annot : annots){
			// Only annotations the document reports as restored are returned; no event fires and
			// nothing is saved.
			if(pdf.restoreAnnotationVisible(annot)){
				restores.add(annot);
			}
		}
		return restores;
	}
	
	
	
	
	
	
	
	// Quizdrop animation :
	
	
	public List<StickerAnnotation> resetStickerAnnotationsInPage(int page, int autoReset){
		if(!isAnnotationsLookupProcessed(page)){
			lookupAnnotations(page);
		}
		List<Annotation> annots = getAnnotationsFromCached(page);
		if(AssignChecker.isEmpty(annots)) return null;
		
		List<StickerAnnotation> restored = new ArrayList<StickerAnnotation>();
		for(Annotation annot : annots){
			if(!(annot instanceof StickerAnnotation)){
				continue;
			}
			
			StickerAnnotation stickerAnnot = (StickerAnnotation) annot;
			
			// An autoReset of 0 or less resets every sticker; a positive value resets only
			// stickers with that auto-reset value. For example, 2 leaves a sticker with 1 alone.
			if(autoReset > 0 && stickerAnnot.getQuizDragndropAnimationAutoReset() != autoReset){
				continue;
			} else{
				stickerAnnot.reset();
				restored.add(stickerAnnot);
			}
		}
		
		// Saves once after all stickers are reset; no event fires.
		if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
		
		return restored;
	}
	
	
	
	
	
	
	
	// Link service :
	
	
	public List<Annotation> getLinks(int page){
		// Looks up the page on first use, firing a lookup event; only exact LinkAnnotation objects
		// are returned.
		if(!isAnnotationsLookupProcessed(page)) lookupAnnotations(page);
		List<Class<? extends Annotation>> types = new ArrayList<Class<? extends Annotation>>();
		types.add(LinkAnnotation.class);
		return getAnnotationsFromCached(page, null, types);
	}
	
	
	public boolean hasLinks(int page){
		List<Annotation> links = getLinks(page);
		// False both when the page has no annotations (null) and when none of them are links
		// (empty list).
		return AssignChecker.isAssigned(links);
	}
	
	
	/**
	 * Get link data structured as below.
	 * <pre>
	 * 	{@code 
	 * 	<?xml version="1.0" encoding="utf-8"?>
	 * 	<links>
	 * 		<link page="pageNumberOfCurrentLink" type="actionKind" destPage="targetPageNumberOfCurrentLink" destURI="url" rect="pdfRectangularCoordinate" />
	 * 	</links>
	 * 	}
	 * </pre>
	 * @return packed xml string.
	 */
	public String getLinkListAsXML(){
		// Looks up every page in turn, so the first call can be slow on a large document.
		final StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<links>");
		
		final int pageCount = pdf.getPageCount();
		for(int i = 1; i <= pageCount; i++){
			String xml = buildLinksXml(i);
			if(AssignChecker.isAssigned(xml)) sb.append(xml);
		}
		
		sb.append("</links>");
		return sb.toString();
	}
	
	
	/**
	 * Same as 'getLinkListAsXML()' but for single page.
	 * See {@link #getLinkListAsXML()}
	 * @param page 1-based page number.
	 * @return packed xml string.
	 */
	public String getLinkListAsXML(int page){
		final StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<links>");
		
		// Pages without links produce an empty links element.
		String xml = buildLinksXml(page);
		if(AssignChecker.isAssigned(xml)) sb.append(xml);
		
		sb.append("</links>");
		return sb.toString();
	}
	
	
	private String buildLinksXml(int page){
		final List<Annotation> links = getLinks(page);
		if(AssignChecker.isEmpty(links)) return null;
		
		final StringBuffer sb = new StringBuffer();
		Action action;
		double[] pgPts;
		for(Annotation annot : links){
			// The "D" action is tried first and "U" is used as a fallback; links with neither are
			// skipped.
			action = Action.fromAnnotation(pdf, annot, "D");
			if(action == null) action = Action.fromAnnotation(pdf, annot, "U");
			if(action == null) continue;
			// Only action kinds 1 and 4 are written. Every action is disposed after use, whether
			// or not it was written.
			if(AssignChecker.in(action.getKind(), new int[]{1, 4})){
				sb.append("<link ");
					sb.append("page=\"" + page + "\" ");
					sb.append("type=\"" + action.getKind() + "\" ");
					sb.append("destPage=\"" + action.getDestPage() + "\" ");
					// The URI is HTML-escaped; a null URI is written as the text "null".
					sb.append("destURI=\"" + (action.getDestURI() == null ? null : TextUtils.htmlEncode(action.getDestURI())) + "\" ");
					pgPts = annot.getPgPts();
					// rect lists the annotation's pgPts as x1,y1,x2,y2.
					sb.append("rect=\"" + pgPts[0] + "," + pgPts[1] + "," + pgPts[2] + "," + pgPts[3] + "\" ");
				sb.append("/>");
			}
			action.dispose();
		}
		
		return sb.toString();
	}
	
	
	
	// Text-markup service :
	
	
	public List<List<String>> getMarkedTextListFromCached(int page, String[] authors){
		List<List<String>> sls = new ArrayList<List<String>>();
		List<String> sl;
		// Reads only the cache, without any lookup, so an uncached page gives an empty list.
		List<Annotation> annots = getAnnotationsFromCached(page);
		if(annots == null) return sls;
		for(Annotation annot : annots){
			// Non-markup annotations are skipped. With authors given, only markups whose author is
			// listed pass.
			if(!(annot instanceof TextMarkupAnnotation)
					|| (authors == null ? false : (!AssignChecker.inSilently(annot.getAuthor(), authors, false)))){
				continue;
			}
			
			sl = getMarkedText((TextMarkupAnnotation) annot);
			// Markups with no marked text are left out, so the outer list can be shorter than the
			// number of markups.
			if(AssignChecker.isAssigned(sl)){
				sls.add(sl);
			}
		}
		return sls;
	}
	
	
	public List<String> getMarkedText(TextMarkupAnnotation markupAnnot){
		return pdf.getMarkedText(markupAnnot);
	}
	
	
	public String getMarkedTextString(TextMarkupAnnotation markupAnnot){
		List<String> sl = getMarkedText(markupAnnot);
		// The pieces are concatenated without separators; null when there is no marked text.
		if(!AssignChecker.isAssigned(sl)) return null;
		
		StringBuffer sb = new StringBuffer();
		for(String s : sl){
			sb.append(s);
		}
		return sb.toString();
	}
	
	
	public String getAnnotationMarkedTextString(int page, String nameRefNo){
		// Fetched from the PDF, not the cache; null for non-markup or missing annotations.
		Annotation annot = pdf.getAnnotation(page, nameRefNo);
		return (annot != null && annot instanceof TextMarkupAnnotation) ? getMarkedTextString(((TextMarkupAnnotation) annot)) : null;
	}
	
	
	public String getMarkedTextListToXML(int page){
		try{
			StringBuffer xfdf = new StringBuffer();
			xfdf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			// The result has a "marks" root with one child per markup, named by its lower-cased
			// type and carrying its Nm as the name attribute.
			xfdf.append("<marks/>");		
			XMLManager xfdfManager = new XMLManager(xfdf.toString(), "UTF-8");
			Element rootElem = xfdfManager.getDocumentElement();
			
			Element elem;
			
			if(!isAnnotationsLookupProcessed(page)) lookupAnnotations(page);			
			List<Annotation> annots = getAnnotationsFromCached(page);
			if(AssignChecker.isAssigned(annots)){
				for(Annotation annot : annots){
					if(annot instanceof TextMarkupAnnotation){
						TextMarkupAnnotation textMarkup = (TextMarkupAnnotation) annot;
						List<String> strings = getMarkedText(textMarkup);
						if(AssignChecker.isAssigned(strings)){
							elem = xfdfManager.getDocument().createElement(annot.getTypeName().toLowerCase());
							StringBuffer s = new StringBuffer();
							// Pieces are joined with spaces and trimmed; for example ["Hello",
							// "world"] becomes "Hello world".
							for(String string : strings){
								s.append(string + " ");
							}
							elem.setTextContent(s.toString().trim());
							elem.setAttribute("name", annot.getNm());
							rootElem.appendChild(elem);
						}
					}	
				}
			}
			
			// Returns null when building or writing the XML fails.
			return xfdfManager.writeToString();
		}catch(Exception e){
			LogUtil.e(e);
		}
		return null;
	}
	
	
	// Drawing temp :
	
	public InkAnnotation getNowCreatingFreehand(){
		// Null outside a freehand drawing.
		return creatingFreehand != null && creatingFreehand instanceof InkAnnotation ? (InkAnnotation) creatingFreehand : null;
	}
	
	
	
	// Form-related :
	
	
	public String getFormFieldTitleFromAnnotation(int page, String nameRefNo){
		// Null when forms are disabled, or when the annotation is not a form widget.
		if(!LibConfiguration.USE_FORM) return null;
		Annotation annot = pdf.getAnnotation(page, nameRefNo);		
		return annot != null && annot instanceof FormFieldWidget ? ((FormFieldWidget) annot).getField().getTitle() : null;
	}
	
	
	
	
	
	// UI :
	
	
	public void uiAddFileAttachment(Context ctx, final String source, final int page, final float zoom, final int left, final int top, final Workable<FileAttachmentAnnotation> callback){
		// The StateObject carries the result from the background task to the completion task. The
		// callback receives null when the attachment failed.
		final StateObject<FileAttachmentAnnotation> result = new StateObject<FileAttachmentAnnotation>();
		ThreadUtil.uiBackgroundExecuteWithProgressDialog(ctx, Message.PROCESSING, new Runnable(){
			@Override
			public final void run(){
				result.value = addFileAttachment(source, page, zoom, left, top);
			}
		}, new Runnable(){
			@Override
			public final void run(){
				if(callback != null) callback.work(result.value);
			}
		});
	}
	
	
	
	public void uiAddReply(final Context ctx, final Annotation annot, final Runnable onDone){
		final int pad = (int) LibConfiguration.dip2pixel(5f);
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		final EditText authorEdit = new EditText(ctx);
		authorEdit.setHint(Message.AUTHOR);
		authorEdit.setText(LibConfiguration.ANNOTATION_AUTHOR);
		authorEdit.setSingleLine(true);
		// In collaboration mode the author field cannot be focused, so the current default author
		// is used.
		if(LibConfiguration.USE_COLLABORATION){
			authorEdit.setFocusable(false);
			authorEdit.setFocusableInTouchMode(false);
		}
		layout.addView(authorEdit, lp);
		
		final EditText contentsEdit = new EditText(ctx);
		contentsEdit.setHint(Message.PLEASE_INPUT_CONTENTS);
		layout.addView(contentsEdit, lp);
		
		if(SystemUtil.needWhiteBackgroundForTheme(ctx)) layout.setBackgroundColor(Color.WHITE);
		
		new AlertDialog.Builder(ctx).setTitle(Message.REPLY).setView(layout)
				.setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener(){
			@Override
			public final void onClick(DialogInterface dialog, int which){
				SystemUtil.hideSoftInput(authorEdit.hasFocus() ? authorEdit : contentsEdit, null);
				String author = authorEdit.getText().toString();
				// An empty author falls back to the default, and empty contents become
				// Message.NONE.
				if(AssignChecker.isEmpty(author)) author = LibConfiguration.ANNOTATION_AUTHOR;
				String contents = contentsEdit.getText().toString();
				if(AssignChecker.isEmpty(contents)) contents = Message.NONE;
				// The context is passed on, so the author entered becomes the default. onDone runs
				// only when the reply was added.
				if(addReply(annot.getPage(), annot.getRefNo(), author, contents, ctx) != null){
					if(onDone != null) onDone.run();
				}
			}
		}).show();
		// Focus is requested after show so typing starts in the contents field.
		contentsEdit.requestFocus();
	}
	
	
	
	public void uiHandleReply(final Context ctx, final Reply reply, final Runnable onDone){
		final List<String> items = new ArrayList<String>();
		items.add(Message.REPLY);
		// Delete is offered only for replies without replies of their own.
		if(!reply.hasReplies()) items.add(Message.DELETE);
		
		new AlertDialog.Builder(ctx)
				.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener(){
			@Override
			public final void onClick(DialogInterface dialog, int which){
				String item = items.get(which);
				if(item.equals(Message.REPLY)){
					uiAddReply(ctx, reply, onDone);
					return;
				}
				if(item.equals(Message.DELETE)){
					// The reply is removed straight through the document, with no cache change and
					// no event; only onDone tells the caller.
					pdf.removeAnnotation(reply);
					if(LibConfiguration.SAVE_ANNOTATION_IMMEDIATELY) saveDocument();
					if(onDone != null) onDone.run();
				}
			}
		}).show();
	}
	
	
	
	public void uiRemoveAnnotationIfConfirm(Context ctx, final Annotation annot){
		new AlertDialog.Builder(ctx).setMessage(Message.WOULDYOU_DELETE_THIS_ANNOTATION)
				.setPositiveButton(Message.CONFIRM, new DialogInterface.OnClickListener(){
			@Override
			public final void onClick(DialogInterface dialog, int which){
				// Removal goes through removeAnnotation, so selection, cache, events and saving
				// are all handled.
				removeAnnotation(annot);
			}
		}).setNegativeButton(Message.CANCEL, null).show();
	}
	
	
	
	
	
	// PDFListener :
	
	
	@Override
	public void onClose(PDFEvent event){}
	
	
	@Override
	public void onMemoryLack(PDFEvent event){}
	
	
	@Override
	public void onOpen(PDFEvent event){
		// A new document state empties the page cache. Link highlights are forgotten and instant
		// history is disabled until instantHistoryInit is called.
		if(!pdf.getUnsafeUidForCurrentStateCaching().equals(cacheUid)){
			synchronized(pageCache){
				pageCache.clear();
			}
			cacheUid = pdf.getUnsafeUidForCurrentStateCaching();
		}
		highlightedPages.clear();
		instantHistoryClear();
	}
	
	
	@Override
	public void onPDFReady(PDFEvent event){}
	
	
	@Override
	public void onStatusChanged(PDFEvent event){}
	
	
	@Override
	public void onStatusChanging(PDFEvent event){
		// Any page-related status change drops the selection, which listeners can still veto.
		if(event.pageEvented && isSelected()) deselect();
	}
	
	
	
	
	
	// Misc :
	
	
	public String getImageAnnotationToXFDF(ImageAnnotation annot){
		// Image data is exported only when the stamp-image setting is on; otherwise null is
		// returned.
		if(LibConfiguration.XFDF_STAMP_INCLUDE_IMAGE_DATA){
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final Base64OutputStream bos = new Base64OutputStream(baos, Base64.NO_WRAP);
			
			try{
				boolean done = pdf.getAnnotationImageData(annot, bos);
				// The Base64 stream is closed before reading, so its final encoded block reaches
				// the byte buffer. Null is returned when the PDF reports failure or an I/O error
				// occurs.
				bos.close();
				if(done) return baos.toString("UTF-8");
			} catch(IOException ex){
				LogUtil.e(ex);
			} finally{
				try{
					baos.close();
				} catch(Exception e){
					LogUtil.e(e);
				}
			}
		}
		return null;
	}
	
}
