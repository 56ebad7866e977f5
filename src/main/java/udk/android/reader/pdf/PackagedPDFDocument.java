package udk.android.reader.pdf;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.draledex.commonlib.util.AssignChecker;
import udk.android.util.LogUtil;
import udk.android.util.xml.XMLManager;

/**
 * Joins page ranges of several source PDFs, listed as "item" elements under "items", into one
 * continuous page numbering that starts at 1.
 */
public class PackagedPDFDocument {
	
	List<PackagedPDFDocumentEntry> entries;
	private boolean validPackage;
	private int pageCount;

	public PackagedPDFDocument(String packageDocument) {
		// Initialize
		this.validPackage = false;
		
		// Parse
		try {
			XMLManager xmlManager = new XMLManager(packageDocument,"UTF-8");
			Element[] items = XMLManager.getElementsByTagName(xmlManager.getFirstElementByTagNameFromRootElement("items"),"item");
			if(AssignChecker.isAssigned(items)){
				this.entries = new ArrayList<PackagedPDFDocumentEntry>();
				this.pageCount = 0;
				for(int i=0;i<items.length;i++){
					PackagedPDFDocumentEntry entry = new PackagedPDFDocumentEntry();
					entry.setSrc(items[i].getAttribute("src"));
					entry.setPageFrom(Integer.parseInt(items[i].getAttribute("pageFrom")));
					entry.setPageTo(Integer.parseInt(items[i].getAttribute("pageTo")));
					// Entries are laid end to end. If the first entry's getPageCount is 3 and the
					// second's is 5, they cover pages 1–3 and 4–8, and pageCount ends at 8.
					entry.setStartInDocument(this.pageCount+1);
					entry.setEndInDocument(entry.getStartInDocument()+entry.getPageCount()-1);
					this.entries.add(entry);
					
					this.pageCount += entry.getPageCount();
					
				}
				// This is reached only after every item has parsed. A missing or non-numeric
				// pageFrom or pageTo throws into the catch and leaves validPackage false.
				this.validPackage = true;
			}
		}catch(Exception e){
			LogUtil.e(e);
		}
		LogUtil.d("## PackagedPDFDocument created : "+this.validPackage);
	}
	
	public int getEntryCount(){
		return this.entries.size();
	}
	
	public PackagedPDFDocumentEntry getEntryForPage(int pageNo){
		for(int i=0;i<this.entries.size();i++){
			PackagedPDFDocumentEntry target = this.entries.get(i);
			// Relies on the entries being in ascending order, so the first entry whose end reaches
			// pageNo holds it. A page past the last entry gives null.
			if(pageNo<=target.getEndInDocument()){
				return target;
			}
		}
		return null;
	}
	
	public int getEntryStartInDocument(int entryIndex){
		return this.entries.get(entryIndex).getStartInDocument();
	}
	
	public int getPageCount(){
		return this.pageCount;
	}
	
	public int getRealPageForDocumentPage(int pageNo){
		PackagedPDFDocumentEntry entry = this.getEntryForPage(pageNo);
		// Maps a document page back to its source page. With start 4 and pageFrom 10, page 6
		// becomes 12. Gives 0 when no entry holds the page.
		return entry==null?0:(pageNo-entry.getStartInDocument()+entry.getPageFrom());
	}
	
	public String getRealSrcForDocumentPage(int pageNo){
		PackagedPDFDocumentEntry entry = this.getEntryForPage(pageNo);
		return entry==null?null:entry.getSrc();
	}
	
	public boolean isValidPackageDocument(){
		return this.validPackage;
	}
	
	public String prepareGetTempPathForDocumentPage(int pageNo,String prefix){
		PackagedPDFDocumentEntry entry = this.getEntryForPage(pageNo);
		return entry==null?null:entry.prepareGetTempPath(prefix);
	}
	
}
