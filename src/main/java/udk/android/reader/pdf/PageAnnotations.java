/*
 * Collects the annotations of one page, filing each into a per-kind list and into a combined list,
 * while lookup flags given at construction decide which kinds are kept. addIfValid tests the
 * annotation's class in a fixed order and appends it only when the matching flag bit is set,
 * except that instant annotations are kept regardless of flags. Per-kind lists stay null until
 * their first addition, so their getters can return null, whereas the combined list exists from
 * construction. remove drops an annotation from every list, and both add and remove synchronize on
 * the instance.
 */
package udk.android.reader.pdf;

import java.util.ArrayList;
import java.util.List;

import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.InstantAnnotation;
import udk.android.reader.pdf.annotation.LinkAnnotation;
import udk.android.reader.pdf.annotation.MediaAnnotation;
import udk.android.reader.pdf.annotation.WidgetAnnotation;
import com.draledex.commonlib.util.AssignChecker;
import udk.android.util.BitUtil;

public class PageAnnotations {

	/**
	 * Each flag is a single bit parsed from a binary string, giving 1, 2, 4 and 8, so the combined
	 * value below is 15.
	 */
	public static final int LOOKUP_FLAG_INCLUDE_WIDGET_ANNOATIONS = Integer.valueOf("0001",2);
	public static final int LOOKUP_FLAG_INCLUDE_MEDIA_ANNOTATIONS = Integer.valueOf("0010",2);
	public static final int LOOKUP_FLAG_INCLUDE_LINK_ANNOTATIONS = Integer.valueOf("0100",2);
	public static final int LOOKUP_FLAG_INCLUDE_MARKUP_ANNOTATIONS = Integer.valueOf("1000",2);
	public static final int LOOKUP_FLAG_INCLUDE_ALL_ANNOTATIONS =
		LOOKUP_FLAG_INCLUDE_WIDGET_ANNOATIONS
		| LOOKUP_FLAG_INCLUDE_MEDIA_ANNOTATIONS
		| LOOKUP_FLAG_INCLUDE_LINK_ANNOTATIONS
		| LOOKUP_FLAG_INCLUDE_MARKUP_ANNOTATIONS;

	/**
	 * Holds every accepted annotation in insertion order, across all kinds.
	 */
	private List<Annotation> allAnnotations;
	private List<WidgetAnnotation> widgetAnnotations;
	private List<MediaAnnotation> mediaAnnotations;
	private List<LinkAnnotation> linkAnnotations;
	private List<InstantAnnotation> instantAnnotations;
	private List<Annotation> markupAnnotations;

	/**
	 * Bit mask built from the LOOKUP_FLAG constants; nothing changes it after construction.
	 */
	private int lookupFlags;
	
	public PageAnnotations(int lookupFlags){
		// Init
		this.lookupFlags = lookupFlags;
		this.allAnnotations = new ArrayList<Annotation>();
	}
	
	/**
	 * Branch order matters: an annotation is filed under the first class it matches, so it lands
	 * in at most one per-kind list, and anything that is not a widget, media, link or instant
	 * annotation is treated as markup. An annotation whose kind is not enabled by the flags is
	 * dropped without notice.
	 */
	public synchronized void addIfValid(Annotation annotation){
		if(annotation instanceof WidgetAnnotation){
			if(this.isWidgetAnnotationsLookup()){
				if(this.widgetAnnotations==null) this.widgetAnnotations = new ArrayList<WidgetAnnotation>();
				this.widgetAnnotations.add((WidgetAnnotation)annotation);
				this.allAnnotations.add(annotation);
			}
		}else if(annotation instanceof MediaAnnotation){
			if(this.isMediaAnnotationsLookup()){
				if(this.mediaAnnotations==null) this.mediaAnnotations = new ArrayList<MediaAnnotation>();
				this.mediaAnnotations.add((MediaAnnotation)annotation);
				this.allAnnotations.add(annotation);
			}
		}else if(annotation instanceof LinkAnnotation){
			if(this.isLinkAnnotationsLookup()){
				if(this.linkAnnotations==null) this.linkAnnotations = new ArrayList<LinkAnnotation>();
				this.linkAnnotations.add((LinkAnnotation)annotation);
				this.allAnnotations.add(annotation);
			}
		}else if(annotation instanceof InstantAnnotation){
			// No flag gates this branch, so instant annotations are kept under any lookup flags,
			// including 0.
			if(this.instantAnnotations==null) this.instantAnnotations = new ArrayList<InstantAnnotation>();
			this.instantAnnotations.add((InstantAnnotation)annotation);
			this.allAnnotations.add(annotation);
		}else{
			if(this.isMarkupAnnotationsLookup()){
				if(this.markupAnnotations==null) this.markupAnnotations = new ArrayList<Annotation>();
				this.markupAnnotations.add(annotation);
				this.allAnnotations.add(annotation);
			}
		}
	}
	
	public List<Annotation> getAllAnnotations(){
		return this.allAnnotations;
	}
	
	/**
	 * Like the other per-kind getters, this returns null until an annotation of this kind has been
	 * added.
	 */
	public List<InstantAnnotation> getInstantAnnotations(){
		return this.instantAnnotations;
	}
	
	public List<LinkAnnotation> getLinkAnnotations(){
		return this.linkAnnotations;
	}
	
	public List<Annotation> getMarkupAnnotations(){
		return this.markupAnnotations;
	}
	
	public List<MediaAnnotation> getMediaAnnotations(){
		return this.mediaAnnotations;
	}
	
	public List<WidgetAnnotation> getWidgetAnnotations(){
		return this.widgetAnnotations;
	}
	
	public boolean hasAnnotations(){
		return AssignChecker.isAssigned(this.allAnnotations);
	}
	
	public boolean hasInstantAnnotations(){
		return AssignChecker.isAssigned(this.instantAnnotations);
	}
	
	public boolean hasLinkAnnotations(){
		return AssignChecker.isAssigned(this.linkAnnotations);
	}
	
	public boolean hasMarkupAnnotations(){
		return AssignChecker.isAssigned(this.markupAnnotations);
	}
	
	public boolean hasMediaAnnotations(){
		return AssignChecker.isAssigned(this.mediaAnnotations);
	}
	
	public boolean hasWidgetAnnotations(){
		return AssignChecker.isAssigned(this.widgetAnnotations);
	}
	
	/**
	 * True only when all four bits are set, for example with flags 15; instant annotations play no
	 * part because they are never filtered.
	 */
	public boolean isCompleteLookup(){
		return 
			this.isWidgetAnnotationsLookup()
			&& this.isMediaAnnotationsLookup()
			&& this.isLinkAnnotationsLookup()
			&& this.isMarkupAnnotationsLookup();
	}
	
	public boolean isLinkAnnotationsLookup(){
		return BitUtil.isSetted(this.lookupFlags, LOOKUP_FLAG_INCLUDE_LINK_ANNOTATIONS);
	}
	
	public boolean isMarkupAnnotationsLookup(){
		return BitUtil.isSetted(this.lookupFlags, LOOKUP_FLAG_INCLUDE_MARKUP_ANNOTATIONS);
	}
	
	public boolean isMediaAnnotationsLookup(){
		return BitUtil.isSetted(this.lookupFlags, LOOKUP_FLAG_INCLUDE_MEDIA_ANNOTATIONS);
	}
	
	public boolean isWidgetAnnotationsLookup(){
		return BitUtil.isSetted(this.lookupFlags, LOOKUP_FLAG_INCLUDE_WIDGET_ANNOATIONS);
	}
	
	/**
	 * Tries every non-null list because the annotation's kind is not checked again; List.remove
	 * drops only the first element equal to it.
	 */
	public synchronized void remove(Annotation annotation){
		this.allAnnotations.remove(annotation);
		if(this.widgetAnnotations!=null) this.widgetAnnotations.remove(annotation);
		if(this.mediaAnnotations!=null) this.mediaAnnotations.remove(annotation);
		if(this.linkAnnotations!=null) this.linkAnnotations.remove(annotation);
		if(this.instantAnnotations!=null) this.instantAnnotations.remove(annotation);
		if(this.markupAnnotations!=null) this.markupAnnotations.remove(annotation);
	}
	
}
