package udk.android.reader.pdf;

import java.io.File;

/**
 * 꾸러미 문서의 한 항목: 원본 PDF (src) 의 pageFrom..pageTo 가 꾸러미의 startInDocument..endInDocument 이다.
 */
public class PackagedPDFDocumentEntry {

	private String src;
	private int pageFrom;
	private int pageTo;
	private int startInDocument;
	private int endInDocument;

	public String getSrc() { return src; }

	public void setSrc(String src) { this.src = src; }

	public int getPageFrom() { return pageFrom; }

	public void setPageFrom(int pageFrom) { this.pageFrom = pageFrom; }

	public void setPageTo(int pageTo) { this.pageTo = pageTo; }

	public int getPageCount() { return pageTo - pageFrom + 1; }

	public int getStartInDocument() { return startInDocument; }

	public void setStartInDocument(int startInDocument) { this.startInDocument = startInDocument; }

	public int getEndInDocument() { return endInDocument; }

	public void setEndInDocument(int endInDocument) { this.endInDocument = endInDocument; }

	/**
	 * 이 항목의 원본을 열 때 쓸 임시 파일 경로 (임시 폴더의 prefix + 원본 파일 이름)
	 */
	public String prepareGetTempPath(String prefix) {
		return new File(System.getProperty("java.io.tmpdir"), prefix + new File(src).getName()).getAbsolutePath();
	}
}
