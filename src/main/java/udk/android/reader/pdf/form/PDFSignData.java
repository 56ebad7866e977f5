package udk.android.reader.pdf.form;

/**
 * 서명 필드의 서명 (/V 의 /Contents 바이트)
 */
public class PDFSignData {

	private final byte[] contents;

	public PDFSignData(byte[] contents) { this.contents = contents; }

	public byte[] getContents() { return contents; }
}
