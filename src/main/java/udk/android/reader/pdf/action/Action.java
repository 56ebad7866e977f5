/*
 * Holds one annotation action: its kind, destination page, URI or file name, and possibly an
 * embedded file. fromAnnotation only delegates to PDF. The file getters return null or 0 when no
 * file is held, and a date lookup that throws IOException also yields null. After dispose drops
 * the file, writeContentToStream throws.
 */
package udk.android.reader.pdf.action;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.annotation.Annotation;

/**
 * 주석의 동작. kind: 1 페이지로 가기, 4 URI 열기, 17 들어 있는 파일 (destURI 는 그 파일 이름).
 */
public class Action {

	private final Annotation caller;
	private final int kind, destPage;
	private final String destURI;
	private PDEmbeddedFile file;

	public Action(Annotation caller, int kind, int destPage, String destURI, PDEmbeddedFile file) {
		this.caller = caller;
		this.kind = kind;
		this.destPage = destPage;
		this.destURI = destURI;
		this.file = file;
	}

	/**
	 * key 가 null 이면 주석의 /A, 아니면 /AA 의 그 트리거 ("D" 누름, "U" 뗌). 없으면 null.
	 */
	public static Action fromAnnotation(PDF pdf, Annotation annot, String key) {
		return pdf.getAnnotationAction(annot, key);
	}

	public Object getCaller() { return caller; }
	public int getKind() { return kind; }
	public int getDestPage() { return destPage; }
	public String getDestURI() { return destURI; }
	public String getContentType() { return file == null ? null : file.getSubtype(); }
	/**
	 * Returns destURI again, because no separate file description is stored.
	 */
	public String getFileDesc() { return destURI; }
	public long getFileSize() { return file == null ? 0 : file.getSize(); }
	public Date getFileCreationDate() { return date(file == null ? null : safe(true)); }
	public Date getFileModDate() { return date(file == null ? null : safe(false)); }

	/**
	 * Chooses the creation or the modification date. An IOException from the embedded file becomes
	 * null.
	 */
	private Calendar safe(boolean creation) {
		try {
			return creation ? file.getCreationDate() : file.getModDate();
		} catch (IOException e) {
			return null;
		}
	}

	private static Date date(Calendar c) { return c == null ? null : c.getTime(); }

	public void writeContentToStream(OutputStream out) throws IOException {
		if(file == null) throw new IOException("no embedded file");
		// Writes the whole content in one call and leaves flushing and closing the stream to the
		// caller.
		out.write(file.toByteArray());
	}

	public void dispose() { file = null; }
}
