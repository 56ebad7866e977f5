package udk.android.reader.pdf;

/**
 * 페이지 위의 링크: 문서 안의 페이지 또는 URI 로 간다.
 */
public class Link {
	private double[] pgPts; // 링크 영역 (페이지 좌표 x1,y1,x2,y2)
	private int destPage; // 0 이면 페이지 링크가 아니다
	private String destURI;

	public Link(double[] pgPts, int destPage, String destURI) {
		this.pgPts = pgPts;
		this.destPage = destPage;
		this.destURI = destURI;
	}

	public boolean isForPage() { return destPage > 0; }
	public boolean isForURI() { return destURI != null; }
	public int getDestPage() { return destPage; }
	public String getDestURI() { return destURI; }
	public double[] getPgPts() { return pgPts; }
}
