package udk.android.reader.pdf;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import udk.android.reader.pdf.annotation.Annotation;
import udk.android.util.LogUtil;

/**
 * 페이지를 바꾼 새 문서를 만든다
 */
public class PageTransformService {

	private final PDF pdf;

	PageTransformService(PDF pdf) {
		this.pdf = pdf;
	}

	/**
	 * 오려내기: page 에서 점들 {x,y,x,y...} (페이지 좌표) 이 둘러싼 부분만 보이는 한 쪽짜리 PDF 를 path 에 쓴다
	 */
	public boolean scrap2(int page, double[] pdfPts, String path) {
		if(pdfPts == null || pdfPts.length < 6 || path == null) return false;
		try (PDDocument out = new PDDocument()) {
			PDPage p = out.importPage(pdf.copyPage(page));
			double[] r = Annotation.bounds(pdfPts);
			PDRectangle box = new PDRectangle((float) r[0], (float) r[1], (float) (r[2] - r[0]), (float) (r[3] - r[1]));
			p.setMediaBox(box);
			p.setCropBox(box);
			// 둘레 밖은 가린다: 내용 앞에 둘레로 자르기 (clip)
			try (PDPageContentStream cs = new PDPageContentStream(out, p, PDPageContentStream.AppendMode.PREPEND, false)) {
				cs.moveTo((float) pdfPts[0], (float) pdfPts[1]);
				for(int i = 2; i + 1 < pdfPts.length; i += 2) cs.lineTo((float) pdfPts[i], (float) pdfPts[i + 1]);
				cs.closePath();
				cs.clip();
			}
			out.save(new File(path));
			return true;
		} catch (IOException e) {
			LogUtil.e(e);
			return false;
		}
	}
}
