/*
 * Tests FileAttachmentService on a one-page PDF written here. Constructing the service must throw
 * an Error while USE_EXTRACT_DATA is off. Once the flag is on, the file note.txt is attached twice
 * with changed content and once more with a name and a description. Two entries remain, and the
 * entry named note.txt exports the bytes of the last write, even after the document is saved and
 * reopened. Deleting note.txt succeeds once, fails the second time, and leaves one entry.
 */
package udk.android.reader.pdf.fileattachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.res.Message;

/**
 * Embedded files of a PDF made here: attach, list, export, delete, saved and read again. The service exists
 * only where the host turns USE_EXTRACT_DATA on.
 */
@RunWith(RobolectricTestRunner.class)
public class FileAttachmentServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs even when a test fails midway, so the flag never leaks into other tests.
	 */
	@After
	public void tearDown() {
		LibConfiguration.USE_EXTRACT_DATA = false;
	}

	@Test
	public void attachesListsExportsAndDeletes() throws Exception {
		File file = tmp.newFile("doc.pdf");
		PDDocument doc = new PDDocument();
		doc.addPage(new PDPage());
		doc.save(file);
		doc.close();
		PDF pdf = new PDF();
		pdf.open(file.getPath());
		// fail throws AssertionError, which is itself an Error. So if no error occurs, it lands in
		// the catch, and the message check below fails the test.
		try {
			new FileAttachmentService(pdf);
			fail();
		} catch (Error e) {
			assertEquals(Message.ERROR_NO_PERMISSION, e.getMessage());
		}

		LibConfiguration.USE_EXTRACT_DATA = true;
		FileAttachmentService fas = new FileAttachmentService(pdf);
		File note = tmp.newFile("note.txt");
		Files.write(note.toPath(), "first".getBytes(StandardCharsets.UTF_8));
		assertTrue(fas.attachFile("a note", note, false));
		Files.write(note.toPath(), "second".getBytes(StandardCharsets.UTF_8));
		// Attaching the same file again with new content must still succeed, and the count below
		// shows it did not add a third entry.
		assertTrue(fas.attachFile("a note", note, false));
		assertTrue(fas.attachFile("memo.txt", "other", note, false));
		assertEquals(2, fas.getAttachedFileList().size());
		assertEquals("note.txt", fas.getAttachedFileList().get(1).getName());

		// After saving, the same pdf is reopened, and fas keeps working on it.
		pdf.save();
		pdf.open(file.getPath());
		DocumentAttachedFile attached = fas.getAttachedFileList().get(1);
		File out = new File(tmp.getRoot(), "out.txt");
		// The exported bytes must be the second write, which is the content at the last attach.
		assertTrue(fas.exportAttachedFileData(attached, out.getPath()));
		assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(out.toPath()));

		assertTrue(fas.deleteAttachedFile("note.txt"));
		assertFalse(fas.isAttachedFile(note));
		// Deleting a name that is already gone returns false.
		assertFalse(fas.deleteAttachedFile("note.txt"));
		assertEquals(1, fas.getAttachedFileList().size());
	}
}
