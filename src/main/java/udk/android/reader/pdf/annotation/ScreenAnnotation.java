package udk.android.reader.pdf.annotation;

import udk.android.reader.pdf.PDF;

/**
 * 미디어 화면 (/Screen): 재생할 파일과 그 MIME 형식
 */
public class ScreenAnnotation extends MediaAnnotation {

	private final String mediaPath, mime;

	public ScreenAnnotation(PDF pdf, int page, double[] pgPts, String mediaPath, String mime) {
		super(pdf, page, pgPts);
		this.mediaPath = mediaPath;
		this.mime = mime;
	}

	@Override
	public String getTypeName() { return "Screen"; }

	public String getMediaPath() { return mediaPath; }
	public String getMime() { return mime; }
}
