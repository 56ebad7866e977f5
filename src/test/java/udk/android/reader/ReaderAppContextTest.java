package udk.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.view.pdf.PDFView;

/**
 * The reader context started by PDFView knows the documents the view opens until it closes them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderAppContextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PDFView open(PDFView view) throws Exception {
		File file = tmp.newFile();
		PDDocument doc = new PDDocument();
		doc.addPage(new PDPage());
		doc.save(file);
		doc.close();
		view.openPDF(file.getPath(), 1);
		return view;
	}

	@Test
	public void tracksTheDocumentsAViewOpens() throws Exception {
		PDFView view = new PDFView(RuntimeEnvironment.getApplication());
		open(view);
		PDF pdf = view.getPDF();
		String uid = pdf.getUnsafeUidForOpenTime();
		assertSame(pdf, ReaderAppContext.getInstance().getActiveDoc(uid));
		assertSame(pdf.getFormService(), ReaderAppContext.getInstance().getFormService(pdf));
		view.closePDF();
		assertNull(ReaderAppContext.getInstance().getActiveDoc(uid));
	}

	@Test
	public void aFreshStartRestoresTheAuthorAnnotationServiceSaved() throws Exception {
		PDFView view = open(new PDFView(RuntimeEnvironment.getApplication()));
		view.getAnnotationService().updateAnnotationAuthor(view.getContext(), view.getAnnotationService().addNote(null, "memo", 1, 1f, 100, 100), "홍길동");
		LibConfiguration.ANNOTATION_AUTHOR = "User";
		ReaderAppContext.getInstance().end();
		new PDFView(RuntimeEnvironment.getApplication());
		assertEquals("홍길동", LibConfiguration.ANNOTATION_AUTHOR);
		LibConfiguration.ANNOTATION_AUTHOR = "User";
	}
}
