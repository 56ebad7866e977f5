/*
 * Tests under Robolectric that check the ReaderAppContext singleton as PDFView drives it. Opening
 * a document through a view must register it and its form service by the document's uid, and
 * closing must remove it. Ending the context and then building a new view must reload the saved
 * annotation author into LibConfiguration. A reportFatal call made on a background thread must
 * return once the dialog's negative button is pressed. The tests change singleton and static
 * settings, and they set those back before they finish.
 */
package udk.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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

	/**
	 * Writes a blank one-page PDF into the temporary folder and closes the PDFBox document so the
	 * file is complete before the view reads it. It then opens the file in the given view and
	 * returns that view so a call can be chained onto it.
	 */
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
		// The uid is read while the document is still open so the same key can be looked up again
		// after closePDF.
		String uid = pdf.getUnsafeUidForOpenTime();
		// assertSame requires the very instance the view holds, not an equal copy.
		assertSame(pdf, ReaderAppContext.getInstance().getActiveDoc(uid));
		assertSame(pdf.getFormService(), ReaderAppContext.getInstance().getFormService(pdf));
		view.closePDF();
		assertNull(ReaderAppContext.getInstance().getActiveDoc(uid));
	}

	@Test
	public void aFreshStartRestoresTheAuthorAnnotationServiceSaved() throws Exception {
		PDFView view = open(new PDFView(RuntimeEnvironment.getApplication()));
		// The note gets a null subject, and its author is changed through the service, which is
		// expected to store the author as a local setting.
		view.getAnnotationService().updateAnnotationAuthor(view.getContext(), view.getAnnotationService().addNote(null, "memo", 1, 1f, 100, 100), "홍길동");
		// Overwriting the static field first means the assertion below can only pass if the value
		// is loaded again from storage.
		LibConfiguration.ANNOTATION_AUTHOR = "User";
		// The context is ended so that building the next view starts it again and loads the saved
		// settings.
		ReaderAppContext.getInstance().end();
		new PDFView(RuntimeEnvironment.getApplication());
		assertEquals("홍길동", LibConfiguration.ANNOTATION_AUTHOR);
		// The static field is shared across tests in the same run, so it is set back here.
		LibConfiguration.ANNOTATION_AUTHOR = "User";
	}

	@Test
	public void aFatalReportOffTheUiThreadReturnsWhenTheCloseButtonIsPressed() throws Exception {
		// A real Activity is set as the UI context so the fatal report has somewhere to show its
		// dialog.
		ReaderAppContext.getInstance().setUIContext(Robolectric.buildActivity(Activity.class).setup().get());
		Thread reporter = new Thread(() -> ReaderAppContext.getInstance().reportFatal("test", 1, "broken"));
		// The thread is a daemon so that a reporter that never returns cannot keep the test JVM
		// alive.
		reporter.setDaemon(true);
		reporter.start();
		// Polls at most 100 times at 50 ms each, about 5 s. It idles the main looper each round so
		// the dialog work posted from the reporter thread can run.
		for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Waits at most 5 s. The UI context is cleared before the assertion so a failure does not
		// leave the activity set for later tests.
		reporter.join(5000);
		ReaderAppContext.getInstance().setUIContext(null);
		assertFalse(reporter.isAlive());
	}
}
