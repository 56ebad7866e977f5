package com.draledex.commonlib.ezpdf.ezpdfworkflow;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Stand-in for the ezPDF Workflow job-queue engine (EZWFLOWENGINE, a Windows server product that
 * can't be had), speaking the protocol that WorkflowObj and its clients use: one request line per
 * connection, one reply line (UTF-8, CR LF). It keeps jobs, queues, workers (one per queue name)
 * and PUT/GET messages, and does each job's work on the files it names with Apache PDFBox:
 * documents (PDF, images, text) to PDF, text extraction, embedded files, merge/split, encryption,
 * XMP, bookmarks from/to TOC text files or by font size, watermark, image and header/footer stamping,
 * PDF info.
 * Start: java ... EzWorkflowEngineStub [port] (default 715).
 */
public class EzWorkflowEngineStub {
	static class Job {
		int id;
		String queue;
		List<Map<String, String>> steps = new ArrayList<>();
		int stat; // 0 waiting or running, 1 done, <0 failed
		int curCmd;
		String error = "";
		String output = "";
	}

	private final ServerSocket server;
	private final Map<Integer, Job> jobs = new LinkedHashMap<>();
	private final Map<String, Deque<Job>> queues = new LinkedHashMap<>();
	private final Set<String> stoppedWorkers = new HashSet<>();
	private final Map<String, String> messages = new HashMap<>();
	private int nextJobId = 1;
	private volatile boolean running = true;

	public EzWorkflowEngineStub(int port) throws IOException {
		server = new ServerSocket(port);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		EzWorkflowEngineStub engine = new EzWorkflowEngineStub(args.length > 0 ? Integer.parseInt(args[0]) : 715);
		System.out.println("ezPDF workflow engine stand-in on port " + engine.getPort());
		engine.start();
		Thread.sleep(Long.MAX_VALUE); // serves until the process is stopped
	}

	public EzWorkflowEngineStub start() {
		Thread acceptor = new Thread(() -> {
			while (running) {
				try {
					Socket s = server.accept();
					Thread t = new Thread(() -> serve(s));
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "ez-engine");
		acceptor.setDaemon(true);
		acceptor.start();
		Thread worker = new Thread(this::work, "ez-worker");
		worker.setDaemon(true);
		worker.start();
		return this;
	}

	public void stop() throws IOException {
		running = false;
		server.close();
		synchronized (this) {
			notifyAll();
		}
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			String request = readRequest(socket);
			String reply = handle(request);
			OutputStream os = socket.getOutputStream();
			os.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
			os.flush();
		} catch (Exception e) {
			// client went away
		}
	}

	/** A line up to LF; a request sent without one (SocketUtil) ends when no more bytes come. */
	private static String readRequest(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		socket.setSoTimeout(10000);
		while (true) {
			int b;
			try {
				b = in.read();
			} catch (SocketTimeoutException e) {
				break;
			}
			if (b < 0 || b == '\n') break;
			buf.write(b);
			socket.setSoTimeout(300);
		}
		String line = buf.toString("UTF-8");
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}

	static String enc(String v) {
		return WorkflowObj.EncodeParam(v == null ? "" : v);
	}

	/** KEY=value fields of one segment; a leading '-' (HTML page options) is dropped. */
	static Map<String, String> fields(String text) {
		Map<String, String> map = new LinkedHashMap<>();
		for (String token : text.trim().split(" +")) {
			int eq = token.indexOf('=');
			if (eq > 0) map.put(token.substring(token.startsWith("-") ? 1 : 0, eq), WorkflowObj.DecodeParam(token.substring(eq + 1)));
		}
		return map;
	}

	synchronized String handle(String line) {
		String[] words = line.split(" ");
		Map<String, String> params = fields(line);
		switch (words[0]) {
			case "JOB":
				return submit(line);
			case "STAT": {
				Job job = jobs.get(toInt(params.get("JOBID"), -1));
				if (job == null) return "RESULT STAT=-1 ERROR=" + enc("no such job");
				if (job.stat == 0) return "RESULT STAT=0 JOBID=" + job.id + " CURCMD=" + job.curCmd;
				return "RESULT STAT=" + job.stat + " JOBID=" + job.id + (job.stat < 0 ? " ERROR=" + enc(job.error) : " OUTPUT=" + enc(job.output));
			}
			case "JOBINFO":
				if (words.length > 1 && (words[1].equals("LENGTH") || words[1].equals("ENUM"))) {
					return "JOBINFO LENGTH=" + waiting(params.get("QUEUE")).size();
				} else if (words.length > 1 && words[1].equals("CANCEL")) {
					int id = toInt(params.get("JOBID"), -2), count = 0;
					for (Job job : waiting(null)) {
						if (id == -1 || job.id == id) {
							queues.get(job.queue).remove(job);
							job.stat = -3;
							job.error = "cancelled";
							count++;
						}
					}
					return count == 0 && id != -1 ? "JOBINFO STAT=-1 ERROR=" + enc("no waiting job " + id) : "JOBINFO STAT=" + count;
				}
				break;
			case "CLEAR":
				jobs.values().removeIf(job -> job.stat != 0);
				return "RESULT STAT=0";
			case "PUT":
				if (words.length < 2) break;
				messages.put(words[1], line.length() > 5 + words[1].length() ? line.substring(5 + words[1].length()) : "");
				return "RESULT STAT=0";
			case "GET": {
				String value = words.length < 2 ? null : messages.get(words[1]);
				if (value == null) return "RESULT STAT=-1 ERROR=" + enc("no message");
				if (!params.containsKey("BLOCK")) return value;
				int from = Math.min(value.length(), toInt(params.get("BLOCK"), 0) * 1024);
				return value.substring(from, Math.min(value.length(), from + 1024));
			}
			case "WORKER": {
				String name = params.get("NAME");
				if (words.length < 2 || name == null) break;
				if (words[1].equals("START")) {
					stoppedWorkers.remove(name);
					notifyAll();
				} else if (words[1].equals("STOP")) {
					stoppedWorkers.add(name);
				} else if (!words[1].equals("STATE")) {
					break;
				}
				return "WORKER " + words[1] + " " + name + " STAT=0" + (words[1].equals("STATE") ? " START=" + (stoppedWorkers.contains(name) ? 0 : 1) : "");
			}
		}
		return "RESULT STAT=-1 ERROR=" + enc("unknown command");
	}

	private List<Job> waiting(String queue) {
		List<Job> list = new ArrayList<>();
		for (Map.Entry<String, Deque<Job>> e : queues.entrySet()) {
			if (queue == null || queue.equals(e.getKey())) list.addAll(e.getValue());
		}
		return list;
	}

	private String submit(String line) {
		String[] segments = line.split("/");
		Job job = new Job();
		for (int i = 1; i < segments.length; i++) {
			String seg = segments[i].trim();
			if (seg.isEmpty()) continue;
			Map<String, String> step = fields(seg);
			step.put("QUEUE", seg.split(" ")[0]);
			job.steps.add(step);
		}
		if (job.steps.isEmpty()) return "RESULT STAT=-1 ERROR=" + enc("empty job");
		job.id = nextJobId++;
		job.queue = job.steps.get(0).get("QUEUE");
		jobs.put(job.id, job);
		if ("1".equals(fields(segments[0]).get("SYNC"))) {
			run(job);
			return job.stat < 0 ? "RESULT STAT=" + job.stat + " JOBID=" + job.id + " ERROR=" + enc(job.error)
					: "RESULT STAT=1 JOBID=" + job.id + " OUTPUT=" + enc(job.output);
		}
		queues.computeIfAbsent(job.queue, q -> new ArrayDeque<>()).add(job);
		notifyAll();
		return "RESULT STAT=0 JOBID=" + job.id;
	}

	private void work() {
		while (running) {
			Job job = null;
			synchronized (this) {
				for (Map.Entry<String, Deque<Job>> e : queues.entrySet()) {
					if (!stoppedWorkers.contains(e.getKey()) && !e.getValue().isEmpty()) {
						job = e.getValue().poll();
						break;
					}
				}
				if (job == null) {
					try {
						wait(500);
					} catch (InterruptedException e) {
						return;
					}
					continue;
				}
			}
			run(job);
		}
	}

	private void run(Job job) {
		try {
			for (int i = 0; i < job.steps.size(); i++) {
				job.curCmd = i + 1;
				Map<String, String> step = job.steps.get(i);
				String out = !step.containsKey("CMD") ? convert(step) : plugin(step.get("CMD"), step);
				if (out != null) job.output = out;
			}
			job.stat = 1;
		} catch (Exception e) {
			job.error = String.valueOf(e.getMessage());
			job.stat = -2;
		}
	}

	// ---------------------------------------------------------------- the work

	static int toInt(String v, int def) {
		try {
			return Integer.parseInt(v);
		} catch (Exception e) {
			return def;
		}
	}

	static File file(Map<String, String> p, String key) {
		String v = p.get(key);
		if (v == null || v.isEmpty()) throw new IllegalArgumentException(key + " missing");
		return new File(v.replace('\\', '/'));
	}

	static File need(File f) {
		if (!f.isFile()) throw new IllegalArgumentException("no file " + f);
		return f;
	}

	static void write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static boolean isImage(File f) {
		return f.getName().toLowerCase().matches(".*\\.(png|jpe?g|gif|bmp)");
	}

	private String convert(Map<String, String> p) throws IOException {
		File doc = need(file(p, "DOC")), pdf = file(p, "PDF");
		if (doc.getName().toLowerCase().endsWith(".pdf")) {
			Files.copy(doc.toPath(), pdf.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			return null;
		}
		PDRectangle size = "LETTER".equalsIgnoreCase(p.get("PAGE_PAPER")) ? PDRectangle.LETTER : PDRectangle.A4;
		if ("2".equals(p.get("PAGE_ORIENT"))) size = new PDRectangle(size.getHeight(), size.getWidth());
		try (PDDocument d = new PDDocument()) {
			if (isImage(doc)) {
				addImagePage(d, doc);
			} else {
				String text = new String(Files.readAllBytes(doc.toPath()), StandardCharsets.UTF_8);
				if (doc.getName().toLowerCase().matches(".*\\.html?")) text = text.replaceAll("(?s)<[^>]*>", "");
				addTextPages(d, size, text.split("\r?\n"), p.get("PAGE_HEADER"), p.get("PAGE_FOOTER"));
			}
			d.save(pdf);
		}
		return null;
	}

	static PDType1Font font() {
		return new PDType1Font(Standard14Fonts.FontName.HELVETICA);
	}

	/** Helvetica carries Latin-1 only; other characters show as '?'. */
	static String printable(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) sb.append(c == '\t' ? ' ' : c < 0x20 || c > 0xff ? '?' : c);
		return sb.toString();
	}

	static void addTextPages(PDDocument d, PDRectangle size, String[] lines, String header, String footer) throws IOException {
		int perPage = (int) ((size.getHeight() - 100) / 14), i = 0;
		do {
			PDPage page = new PDPage(size);
			d.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(d, page)) {
				cs.setFont(font(), 11);
				if (header != null && !header.isEmpty()) text(cs, 50, size.getHeight() - 30, header);
				if (footer != null && !footer.isEmpty()) text(cs, 50, 25, footer);
				for (int n = 0; n < perPage && i < lines.length; n++, i++) text(cs, 50, size.getHeight() - 60 - n * 14, lines[i]);
			}
		} while (i < lines.length);
	}

	static void text(PDPageContentStream cs, float x, float y, String s) throws IOException {
		cs.beginText();
		cs.newLineAtOffset(x, y);
		cs.showText(printable(s));
		cs.endText();
	}

	static void addImagePage(PDDocument d, File img) throws IOException {
		PDImageXObject image = PDImageXObject.createFromFileByContent(img, d);
		PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
		d.addPage(page);
		try (PDPageContentStream cs = new PDPageContentStream(d, page)) {
			cs.drawImage(image, 0, 0);
		}
	}

	static String text(PDDocument d, int start, int end) throws IOException {
		PDFTextStripper stripper = new PDFTextStripper();
		if (start > 0) stripper.setStartPage(start);
		if (end > 0) stripper.setEndPage(end);
		return stripper.getText(d);
	}

	static Map<String, PDComplexFileSpecification> embedded(PDDocument d) throws IOException {
		PDDocumentNameDictionary names = d.getDocumentCatalog().getNames();
		if (names == null || names.getEmbeddedFiles() == null || names.getEmbeddedFiles().getNames() == null) return new LinkedHashMap<>();
		return new LinkedHashMap<>(names.getEmbeddedFiles().getNames());
	}

	static void embed(PDDocument d, String name, File in) throws IOException {
		PDEmbeddedFile ef;
		try (InputStream is = new FileInputStream(in)) {
			ef = new PDEmbeddedFile(d, is);
		}
		ef.setSize((int) in.length());
		PDComplexFileSpecification fs = new PDComplexFileSpecification();
		fs.setFile(name);
		fs.setEmbeddedFile(ef);
		Map<String, PDComplexFileSpecification> map = embedded(d);
		map.put(name, fs);
		PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
		tree.setNames(map);
		PDDocumentNameDictionary names = d.getDocumentCatalog().getNames();
		if (names == null) names = new PDDocumentNameDictionary(d.getDocumentCatalog());
		names.setEmbeddedFiles(tree);
		d.getDocumentCatalog().setNames(names);
	}

	static void extract(PDDocument d, String name, File out) throws IOException {
		Map<String, PDComplexFileSpecification> map = embedded(d);
		PDComplexFileSpecification fs = name != null ? map.get(name) : map.isEmpty() ? null : map.values().iterator().next();
		if (fs == null) throw new IllegalArgumentException("no embedded file " + (name == null ? "" : name));
		Files.write(out.toPath(), fs.getEmbeddedFile().toByteArray());
	}

	/** "title<TAB>page" per line, one leading tab per level below the top. */
	static void outlineToText(PDOutlineNode node, PDDocument d, int level, StringBuilder sb) throws IOException {
		for (PDOutlineItem item : node.children()) {
			PDPage page = item.findDestinationPage(d);
			for (int i = 0; i < level; i++) sb.append('\t');
			sb.append(item.getTitle()).append('\t').append(page == null ? 0 : d.getPages().indexOf(page) + 1).append("\r\n");
			outlineToText(item, d, level + 1, sb);
		}
	}

	static void textToOutline(PDDocument d, File toc, boolean append) throws IOException {
		PDDocumentOutline outline = d.getDocumentCatalog().getDocumentOutline();
		if (outline == null || !append) {
			outline = new PDDocumentOutline();
			d.getDocumentCatalog().setDocumentOutline(outline);
		}
		List<PDOutlineNode> parents = new ArrayList<>();
		parents.add(outline);
		for (String line : new String(Files.readAllBytes(toc.toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
			if (line.trim().isEmpty()) continue;
			int level = 0;
			while (line.charAt(level) == '\t') level++;
			String[] cols = line.trim().split("\t");
			int pageNo = Math.max(1, Math.min(d.getNumberOfPages(), cols.length > 1 ? toInt(cols[cols.length - 1].trim(), 1) : 1));
			PDOutlineItem item = new PDOutlineItem();
			item.setTitle(cols[0]);
			item.setDestination(d.getPage(pageNo - 1));
			level = Math.min(level, parents.size() - 1);
			parents.get(level).addLast(item);
			while (parents.size() > level + 1) parents.remove(parents.size() - 1);
			parents.add(item);
		}
	}

	static void stamp(PDDocument d, int from, int to, StampAction action) throws IOException {
		int n = d.getNumberOfPages();
		for (int i = Math.max(1, from); i <= (to > 0 ? Math.min(to, n) : n); i++) {
			PDPage page = d.getPage(i - 1);
			try (PDPageContentStream cs = new PDPageContentStream(d, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
				action.draw(cs, page.getMediaBox());
			}
		}
	}

	interface StampAction {
		void draw(PDPageContentStream cs, PDRectangle box) throws IOException;
	}

	static void protect(PDDocument d, String owner, String user, int sec, File out) throws IOException {
		AccessPermission ap = new AccessPermission();
		if ((sec & 1) != 0) ap.setCanPrint(false);
		if ((sec & 2) != 0) ap.setCanModify(false);
		if ((sec & 4) != 0) ap.setCanExtractContent(false);
		StandardProtectionPolicy policy = new StandardProtectionPolicy(owner, user, ap);
		policy.setEncryptionKeyLength(128);
		d.protect(policy);
		d.save(out);
	}

	private String plugin(String cmd, Map<String, String> p) throws IOException {
		if (cmd == null) throw new IllegalArgumentException("CMD missing");
		switch (cmd) {
			case "Convert2PDF":
				try (PDDocument d = new PDDocument()) {
					addImagePage(d, need(file(p, "IMG")));
					d.save(file(p, "PDF"));
				}
				return null;
			case "MergePDFFile": {
				PDFMergerUtility merger = new PDFMergerUtility();
				for (int i = 1; i <= toInt(p.get("COUNT"), 0); i++) merger.addSource(need(file(p, "IN" + i)));
				merger.setDestinationFileName(file(p, "PDF").getPath());
				merger.mergeDocuments(null);
				return null;
			}
			case "MergePDFFileWithXTOC": {
				PDFMergerUtility merger = new PDFMergerUtility();
				List<String[]> parts = new ArrayList<>();
				for (String line : new String(Files.readAllBytes(need(file(p, "XTOC")).toPath()), StandardCharsets.UTF_8).split("\r?\n")) {
					String[] cols = line.split("\t");
					if (cols.length < 2) continue;
					parts.add(cols);
					merger.addSource(need(new File(cols[1].trim())));
				}
				File pdf = file(p, "PDF");
				merger.setDestinationFileName(pdf.getPath());
				merger.mergeDocuments(null);
				try (PDDocument d = Loader.loadPDF(pdf)) {
					PDDocumentOutline outline = new PDDocumentOutline();
					int page = 0;
					for (String[] cols : parts) {
						PDOutlineItem item = new PDOutlineItem();
						item.setTitle(cols[0]);
						item.setDestination(d.getPage(page));
						outline.addLast(item);
						try (PDDocument part = Loader.loadPDF(new File(cols[1].trim()))) {
							page += part.getNumberOfPages();
						}
					}
					d.getDocumentCatalog().setDocumentOutline(outline);
					d.save(pdf);
				}
				return null;
			}
		}
		File pdf = file(p, "PDF");
		try (PDDocument d = Loader.loadPDF(need(pdf))) {
			switch (cmd) {
				case "ExtractIndexText":
				case "ExtractText":
					write(file(p, "OUT"), text(d, toInt(p.get("STARTPAGE"), 0), toInt(p.get("ENDPAGE"), 0)));
					return null;
				case "ExtractIndexTextEx": {
					String[] range = p.getOrDefault("PGINFO", "").split("-");
					write(file(p, "OUT"), text(d, toInt(range[0], 0), toInt(range[range.length - 1], 0)));
					return null;
				}
				case "HTMLFilter": {
					StringBuilder html = new StringBuilder("<html><body>\r\n");
					for (String line : text(d, 0, 0).split("\r?\n"))
						html.append("<p>").append(line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</p>\r\n");
					write(file(p, "OUT"), html.append("</body></html>\r\n").toString());
					return null;
				}
				case "ExtractTOCFromText": {
					StringBuilder toc = new StringBuilder();
					for (String line : text(d, toInt(p.get("STARTPAGE"), 0), toInt(p.get("ENDPAGE"), 0)).split("\r?\n")) {
						java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(.*?\\S)[ .·]{2,}(\\d+)\\s*$").matcher(line);
						if (m.matches()) toc.append(m.group(1)).append('\t').append(m.group(2)).append("\r\n");
					}
					write(file(p, "OUT"), toc.toString());
					return null;
				}
				case "MakeHLIndex":
				case "MakeHLIndexFile": {
					Map<String, Set<Integer>> index = new TreeMap<>();
					for (int i = 1; i <= d.getNumberOfPages(); i++)
						for (String word : text(d, i, i).toLowerCase().split("[^\\p{L}\\p{N}]+"))
							if (!word.isEmpty()) index.computeIfAbsent(word, k -> new TreeSet<>()).add(i);
					StringBuilder sb = new StringBuilder();
					for (Map.Entry<String, Set<Integer>> e : index.entrySet())
						sb.append(e.getKey()).append('\t').append(e.getValue().toString().replaceAll("[\\[\\] ]", "")).append("\r\n");
					if (cmd.equals("MakeHLIndexFile")) {
						write(file(p, "OUT"), sb.toString());
						return null;
					}
					File tmp = File.createTempFile("hlindex", ".txt");
					write(tmp, sb.toString());
					embed(d, "HLINDEX", tmp);
					tmp.delete();
					break;
				}
				case "EmbedIndex":
					embed(d, "INDEX", need(file(p, "IN")));
					break;
				case "EmbedDoc":
					embed(d, "DOC", need(file(p, "IN")));
					break;
				case "EmbedNamedFile":
					embed(d, p.getOrDefault("NAME", file(p, "IN").getName()), need(file(p, "IN")));
					break;
				case "GetEmbeddedIndex":
					extract(d, "INDEX", file(p, "OUT"));
					return null;
				case "GetEmbeddedDoc":
					extract(d, "DOC", file(p, "OUT"));
					return null;
				case "GetEmbeddedTOC":
					extract(d, "TOC", file(p, "OUT"));
					return null;
				case "GetEmbeddedFile":
					extract(d, embedded(d).containsKey(file(p, "OUT").getName()) ? file(p, "OUT").getName() : null, file(p, "OUT"));
					return null;
				case "ExtractTOC":
				case "ExtractPBM": {
					StringBuilder sb = new StringBuilder();
					if (d.getDocumentCatalog().getDocumentOutline() != null) outlineToText(d.getDocumentCatalog().getDocumentOutline(), d, 0, sb);
					write(file(p, "OUT"), sb.toString());
					return null;
				}
				case "MakeBMFromTOC":
				case "MakeBMFromTOCEx":
					textToOutline(d, need(file(p, "IN")), "1".equals(p.get("APPEND")));
					if ("0".equals(p.get("NOEMBEDDING"))) embed(d, "TOC", file(p, "IN"));
					break;
				case "MakeBookmarkByFontInfo": {
					// LEVELn: "size" or "font name,size"; lines set in that font become level-n bookmarks
					PDDocumentOutline outline = new PDDocumentOutline();
					PDOutlineItem root = new PDOutlineItem();
					root.setTitle(p.getOrDefault("ROOT", "").isEmpty() ? pdf.getName() : p.get("ROOT"));
					root.setDestination(d.getPage(0));
					outline.addLast(root);
					List<PDOutlineNode> parents = new ArrayList<>(Collections.singletonList(root));
					PDFTextStripper stripper = new PDFTextStripper() {
						@Override
						protected void writeString(String line, List<org.apache.pdfbox.text.TextPosition> pos) throws IOException {
							for (int level = 3; level >= 1 && !pos.isEmpty(); level--) {
								String[] spec = p.getOrDefault("LEVEL" + level, "").split(",");
								float size = spec[spec.length - 1].trim().isEmpty() ? -1 : Float.parseFloat(spec[spec.length - 1].trim());
								String name = spec.length > 1 ? spec[0].trim().toLowerCase() : "";
								if (Math.abs(pos.get(0).getFontSizeInPt() - size) < 0.5 && pos.get(0).getFont().getName().toLowerCase().contains(name)) {
									PDOutlineItem item = new PDOutlineItem();
									item.setTitle(line.trim());
									item.setDestination(d.getPage(getCurrentPageNo() - 1));
									int at = Math.min(level - 1, parents.size() - 1);
									parents.get(at).addLast(item);
									while (parents.size() > at + 1) parents.remove(parents.size() - 1);
									parents.add(item);
									return;
								}
							}
						}
					};
					stripper.setSortByPosition(true);
					stripper.getText(d);
					d.getDocumentCatalog().setDocumentOutline(outline);
					break;
				}
				case "SplitPDFFile":
				case "MultiPDF2Split": {
					File folder = file(p, cmd.equals("SplitPDFFile") ? "OUTFOLDER" : "FOLDER");
					folder.mkdirs();
					String prefix = p.getOrDefault("PREFIX", "");
					if (prefix.isEmpty()) prefix = pdf.getName().replaceAll("(?i)\\.pdf$", "");
					List<PDDocument> pages = new Splitter().split(d);
					StringBuilder log = new StringBuilder();
					for (int i = 0; i < pages.size(); i++) {
						File out = new File(folder, prefix + "_" + (i + 1) + ".pdf");
						try (PDDocument part = pages.get(i)) {
							part.save(out);
						}
						log.append(out.getPath()).append("\r\n");
					}
					if (p.containsKey("LOG") && !p.get("LOG").isEmpty()) write(file(p, "LOG"), log.toString());
					return String.valueOf(pages.size());
				}
				case "EncryptPDF":
					protect(d, p.getOrDefault("NEWPW", ""), "", toInt(p.get("SEC"), 0), file(p, "NEWPDF"));
					return null;
				case "EncryptPDFEx":
					protect(d, p.getOrDefault("NEWPW", ""), p.getOrDefault("NEWUSRPW", ""), toInt(p.get("SEC"), 0), file(p, "NEWPDF"));
					return null;
				case "ImportXMP":
					try (InputStream in = new FileInputStream(need(file(p, "XML")))) {
						d.getDocumentCatalog().setMetadata(new PDMetadata(d, in));
					}
					break;
				case "ExportXMP": {
					PDMetadata meta = d.getDocumentCatalog().getMetadata();
					if (meta == null) throw new IllegalArgumentException("no XMP metadata");
					Files.write(file(p, "XML").toPath(), meta.toByteArray());
					return null;
				}
				case "GetPDFInfo": {
					PDDocumentInformation info = d.getDocumentInformation();
					switch (p.getOrDefault("INFO", "").toUpperCase()) {
						case "PAGES": case "PAGECOUNT": return String.valueOf(d.getNumberOfPages());
						case "TITLE": return String.valueOf(info.getTitle());
						case "AUTHOR": return String.valueOf(info.getAuthor());
						case "SUBJECT": return String.valueOf(info.getSubject());
						case "KEYWORDS": return String.valueOf(info.getKeywords());
						case "CREATOR": return String.valueOf(info.getCreator());
						case "PRODUCER": return String.valueOf(info.getProducer());
						case "VERSION": return String.valueOf(d.getVersion());
						case "ENCRYPTED": return d.isEncrypted() ? "1" : "0";
						default: throw new IllegalArgumentException("unknown INFO " + p.get("INFO"));
					}
				}
				case "SetWaterMark": {
					String text = p.getOrDefault("TXT", "");
					float size = Math.max(8, toInt(p.get("TXTSIZE"), 48));
					PDImageXObject img = p.containsKey("IMG") && !p.get("IMG").isEmpty() ? PDImageXObject.createFromFileByContent(need(file(p, "IMG")), d) : null;
					stamp(d, 0, 0, (cs, box) -> {
						if (!text.isEmpty()) {
							cs.setNonStrokingColor(Color.LIGHT_GRAY);
							cs.setFont(font(), size);
							text(cs, box.getWidth() / 10, box.getHeight() / 2, text);
						}
						if (img != null) cs.drawImage(img, (box.getWidth() - img.getWidth()) / 2, (box.getHeight() - img.getHeight()) / 2);
					});
					d.save(file(p, "OUT"));
					return null;
				}
				case "AppendImage": {
					PDImageXObject img = PDImageXObject.createFromFileByContent(need(file(p, "IMG")), d);
					float x = toInt(p.get("X"), 0), y = toInt(p.get("Y"), 0);
					stamp(d, toInt(p.get("SP"), 0), toInt(p.get("EP"), 0), (cs, box) -> cs.drawImage(img, x, y));
					d.save(p.containsKey("ORG") && !p.get("ORG").isEmpty() ? file(p, "ORG") : pdf);
					return null;
				}
				case "AppendHeaderFooter": {
					String[] mgn = p.getOrDefault("MGN", "").split(",");
					float top = toInt(mgn[0], 20), bottom = mgn.length > 1 ? toInt(mgn[1], 20) : 20, left = mgn.length > 2 ? toInt(mgn[2], 20) : 20;
					stamp(d, toInt(p.get("SP"), 0), toInt(p.get("EP"), 0), (cs, box) -> {
						cs.setFont(font(), 10);
						if (!p.getOrDefault("HDR", "").isEmpty()) text(cs, left, box.getHeight() - top - 10, p.get("HDR"));
						if (!p.getOrDefault("FTR", "").isEmpty()) text(cs, left, bottom, p.get("FTR"));
					});
					break;
				}
				case "DecryptPDFEx":
					break;
				default:
					throw new IllegalArgumentException("unsupported command " + cmd);
			}
			if (!cmd.equals("DecryptPDFEx")) {
				d.save(pdf);
				return null;
			}
		} catch (org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException e) {
			if (!cmd.equals("DecryptPDFEx")) throw e;
		}
		String pw = p.getOrDefault("OLDPW", "").isEmpty() ? p.getOrDefault("OLDUSRPW", "") : p.get("OLDPW");
		try (PDDocument d = Loader.loadPDF(need(pdf), pw)) {
			d.setAllSecurityToBeRemoved(true);
			d.save(file(p, "NEWPDF"));
		}
		return null;
	}
}
