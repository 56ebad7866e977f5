/*
 * Tests the PDF workflow client classes against a local engine that runs on a free port for the
 * whole class, with files in a class-wide temporary folder. The engine covers PDF generation,
 * document manipulation and background job control. Each client is built from host and port and
 * reports results as numeric codes, 1 for a finished synchronous call. Job queue state carries
 * over between tests: the background test stops the CONVERT worker and then leaves it running.
 */
package com.draledex.commonlib;

import static org.junit.Assert.*;

import com.draledex.commonlib.ezpdf.ezpdfworkflow.*;
import com.draledex.commonlib.util.SocketUtil;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** The workflow clients against the engine stand-in (stubs/). */
public class EzPdfWorkflowTest {
	/**
	 * ClassRule, so the folder outlives every test and the static helpers can resolve names inside
	 * it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static EzWorkflowEngineStub engine;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, and getPort reads back the one chosen.
		engine = new EzWorkflowEngineStub(0).start();
		port = engine.getPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		engine.stop();
	}

	static String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/**
	 * Writes the text as UTF-8 and returns its full path, ready to pass to the clients.
	 */
	static String write(String name, String text) throws Exception {
		Files.write(new File(path(name)).toPath(), text.getBytes("UTF-8"));
		return path(name);
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	@Test
	public void generatePdfInForegroundWithPlugins() throws Exception {
		String doc = write("doc one.txt", "first line\nsecond line");
		GenPDF gen = new GenPDF("127.0.0.1", port);
		// The file names contain spaces, so the client has to encode paths in its request. With
		// these flag bits the engine also writes the extracted text beside the output as a .TXT
		// file, which the next line reads.
		assertEquals(1, gen.GeneratePDF(doc, path("out one.pdf"), 0x0001 | 0x0004));
		assertTrue(read(path("out one.pdf") + ".TXT").contains("second line"));
		ManPDF man = new ManPDF("127.0.0.1", port);
		// In foreground mode each call waits for its result, so the output file can be read right
		// away.
		man.SetBackgroundMode(false);
		assertEquals(1, man.GetEmbeddedDoc(path("out one.pdf"), path("back.txt")));
		assertEquals("first line\nsecond line", read(path("back.txt")));
		assertEquals("1", man.GetPDFInfo(path("out one.pdf"), "PAGES"));
		// a missing input is the engine's error, handed to the caller
		assertTrue(gen.GeneratePDF(path("none.txt"), path("x.pdf"), 0) < 0);
		assertTrue(gen.GetLastErrorMessage(), gen.GetLastErrorMessage().contains("none.txt"));
		// nobody listening
		assertEquals(-1, new GenPDF("127.0.0.1", 1).GeneratePDF(doc, path("x.pdf"), 0));
	}

	@Test
	public void backgroundJobsQueueCancelAndFinish() throws Exception {
		Job job = new Job("127.0.0.1", port);
		GenPDF gen = new GenPDF("127.0.0.1", port);
		String doc = write("bg.txt", "background");
		// Stopping the worker first keeps the submitted jobs waiting in the queue, so the counts
		// and the cancel below see them; status 0 marks a queued job.
		assertEquals(0, job.StopWorker("CONVERT", 0));
		assertEquals(0, job.GetWorkerStatus("CONVERT"));
		int first = gen.ExtBatchGeneratePDF(doc, path("bg1.pdf"), 0);
		int second = gen.BatchGeneratePDF(doc, 0);
		// Job ids grow, so the later submission gets the larger id.
		assertTrue(first > 0 && second > first);
		assertEquals(2, gen.GetQueueLength());
		assertEquals(2, job.GetJobListLength());
		assertEquals(2, job.EnumJobInfo());
		assertEquals(0, gen.GetJobStatus(first));
		assertEquals(1, job.CancelJob(first));
		// A cancelled job is removed, so its status turns negative.
		assertTrue(job.GetJobStatus(first) < 0);
		assertEquals(0, job.StartWorker("CONVERT"));
		// Polls up to 100 times at 50 ms, about 5 seconds, until status 100 marks the job done.
		for (int i = 0; i < 100 && job.GetJobStatus(second) != 100; i++) Thread.sleep(50);
		assertEquals(100, job.GetJobStatus(second));
		// BatchGeneratePDF was given no output path, so the PDF appears beside the input with .PDF
		// appended.
		assertTrue(new File(doc + ".PDF").isFile());
		// The cancelled job never wrote its output.
		assertFalse(new File(path("bg1.pdf")).exists());
		assertEquals(0, job.ClearJobResults());
		// Clearing results also forgets finished jobs, so their status turns negative.
		assertTrue(job.GetJobStatus(second) < 0);
		assertEquals(0, job.PutMessage("M1", "hello world"));
		assertEquals("hello world", job.GetMessage("M1"));
		assertEquals("hello world", job.GetMessageEx("M1", 0));
		// SubmitJob sends a raw command line. EncodeParam keeps each path a single parameter, and
		// with true the call waits for the job, so the file exists when it returns.
		assertTrue(job.SubmitJob("/CONVERT DOC=" + WorkflowObj.EncodeParam(doc) + " PDF=" + WorkflowObj.EncodeParam(path("sub.pdf")), true) > 0);
		assertTrue(new File(path("sub.pdf")).isFile());
	}

	@Test
	public void pluginCommandsWorkOnTheFilesGiven() throws Exception {
		GenPDF gen = new GenPDF("127.0.0.1", port);
		gen.GeneratePDF(write("a.txt", "alpha page"), path("a.pdf"), 0);
		gen.GeneratePDF(write("b.txt", "beta page"), path("b.pdf"), 0);
		ManPDF man = new ManPDF("127.0.0.1", port);
		man.SetBackgroundMode(false);
		// Input files are joined with a | separator.
		assertEquals(1, man.MergePDFFile(path("m.pdf"), path("a.pdf") + "|" + path("b.pdf")));
		assertEquals("2", man.GetPDFInfo(path("m.pdf"), "PAGES"));
		// Each TOC line is title, tab, page; a leading tab nests the entry one level deeper.
		assertEquals(1, man.MakeBMFromTOC(path("m.pdf"), write("toc.txt", "Alpha\t1\n\tBeta\t2\n")));
		assertEquals(1, man.ExtractTOC(path("m.pdf"), path("toc-out.txt")));
		// The extracted TOC uses CRLF line ends although the input used LF.
		assertEquals("Alpha\t1\r\n\tBeta\t2\r\n", read(path("toc-out.txt")));
		// Splitting every 1 page writes prefix_N files into the target folder, so page 2 becomes
		// part_2.pdf.
		assertEquals(1, man.SplitPDFFile(path("m.pdf"), path("split"), 1, "part", path("split.log")));
		assertTrue(new File(path("split/part_2.pdf")).isFile());
		assertEquals(1, man.ExtractText(path("split/part_2.pdf"), path("p2.txt"), 1, 1));
		assertEquals("beta page", read(path("p2.txt")).trim());
		assertEquals(1, man.EncryptPDFEx(path("a.pdf"), path("enc.pdf"), "", "owner", "", "user", 0));
		assertEquals("NONE", man.GetPDFInfo(path("enc.pdf"), "PAGES")); // needs the user password
		assertEquals(1, man.DecryptPDFEx(path("enc.pdf"), path("dec.pdf"), "", "user"));
		// "0" reports that the decrypted copy is no longer encrypted.
		assertEquals("0", man.GetPDFInfo(path("dec.pdf"), "ENCRYPTED"));
		assertEquals(1, man.SetWaterMark(path("a.pdf"), path("wm.pdf"), "DRAFT", 0, 40, 50, "", 0, 0));
		assertEquals(1, man.ExtractIndexText(path("wm.pdf"), path("wm.txt")));
		assertTrue(read(path("wm.txt")).contains("DRAFT"));
		assertEquals(1, man.MakeBookmarkByFontInfo(path("wm.pdf"), "Doc", "40", "", ""));
		assertEquals(1, man.ExtractPBM(path("wm.pdf"), path("bm.txt")));
		// The "40" given here matches the 40 passed to SetWaterMark, and the watermark text DRAFT
		// shows up as a child of the Doc entry.
		assertEquals("Doc\t1\r\n\tDRAFT\t1\r\n", read(path("bm.txt")));
		String xmp = "<?xpacket begin='' id='W5M0MpCehiHzreSzNTczkc9d'?><x:xmpmeta xmlns:x='adobe:ns:meta/'/><?xpacket end='w'?>";
		assertEquals(1, man.ImportXMP(path("a.pdf"), write("in.xmp", xmp)));
		assertEquals(1, man.ExportXMP(path("a.pdf"), path("out.xmp")));
		// The XMP packet must come back unchanged.
		assertEquals(xmp, read(path("out.xmp")));

		// A blank 20 by 10 image is enough for a one-page conversion.
		BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(img, "png", new File(path("i.png")));
		ManPDFLite lite = new ManPDFLite("127.0.0.1", port);
		lite.SetBackgroundMode(false);
		assertEquals(1, lite.ConvertIMG2PDF(path("i.png"), path("i.pdf")));
		assertEquals("1", lite.GetPDFInfo(path("i.pdf"), "PAGES"));
		// A missing file reads as NONE, the same answer given for the encrypted file above.
		assertEquals("NONE", lite.GetPDFInfo(path("missing.pdf"), "PAGES"));
	}

	@Test
	public void socketUtilSendsOneRequestWithoutLineEnd() throws Exception {
		String doc = write("s.txt", "socket");
		// The request is sent with no line end, and the engine's reply must begin with a success
		// status.
		String reply = SocketUtil.requestSimply("127.0.0.1", port, "JOB SYNC=1 /CONVERT DOC=" + WorkflowObj.EncodeParam(doc) + " PDF=" + WorkflowObj.EncodeParam(path("s.pdf")));
		assertTrue(reply, reply.startsWith("RESULT STAT=1 "));
		assertTrue(new File(path("s.pdf")).isFile());
	}
}
