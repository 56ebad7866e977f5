/*
 * File attachment: the icon name is fixed at construction, and the path of the file to attach is
 * set later.
 */
package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

/**
 * 파일 첨부 (/FileAttachment). name 은 아이콘 이름, srcPath 는 붙일 파일.
 */
public class FileAttachmentAnnotation extends MarkupAnnotation {

	/**
	 * Icon names offered for this type; the constructor accepts any name without checking against
	 * it.
	 */
	public static final String[] NAMES = { "GraphPushPin", "PaperclipTag", "Paperclip", "PushPin" };

	private String name;
	private String srcPath;

	public FileAttachmentAnnotation(PDF pdf, int page, double[] pgPts, String name) {
		super(pdf, page, pgPts);
		this.name = name;
	}

	@Override
	public String getTypeName() { return "FileAttachment"; }

	public String getName() { return name; }
	public String getSrcPath() { return srcPath; }
	public void setSrcPath(String srcPath) { this.srcPath = srcPath; }
}
