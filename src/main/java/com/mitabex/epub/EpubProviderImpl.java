package com.mitabex.epub;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.OcfAbstractContainer;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.TextInput;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.epub.model.attr.Version;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.http.Part;
import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.http.parse.PathParser;
import org.simpleframework.transport.Server;
import org.simpleframework.transport.connect.Connection;
import org.simpleframework.transport.connect.SocketConnection;
import org.simpleframework.util.buffer.Allocator;
import org.simpleframework.util.buffer.ArrayAllocator;

/* package */ class EpubProviderImpl implements EpubProvider, Container {
	/**
	 * Held only for asset access, display metrics and the Volley queue; destroy() sets it to null.
	 */
	private Context context;

	/**
	 * Source of every book entry; handle() answers 500 once this is null, which is how requests
	 * after destroy() fail.
	 */
	private EpubDRM drm;
	private EpubDBImpl db;
	private EpubSettings settings;

	/**
	 * Zero until run() claims a port, and run() treats a zero here as failure.
	 */
	private int port;
	private Server contentServer;
	private Connection contentConn;
	/**
	 * Buffers of BUFFER_SIZE bytes are shared by the server; the allocator is closed last in
	 * destroy().
	 */
	private Allocator contentAllocator;
	/**
	 * Created lazily on the first livebook request and stopped in destroy().
	 */
	private RequestQueue queue;

	/**
	 * Both base URLs end in a path segment: "/p" after run() and the book's database id after
	 * setEpub(), so a request path is prefix segments, then that segment, then the book-relative
	 * reference.
	 */
	private String contentBaseUrl;
	private String assetBaseUrl;
	/**
	 * Script prefix built once in the constructor and placed in every injected script block before
	 * the per-page values.
	 */
	private String baseJsString;

	/**
	 * Asset URLs of the viewer script and optional stylesheet, resolved against the asset base URL
	 * in setEpub().
	 */
	private String defaultJsPath;
	private String customCssPath;

	private LivebookListener livebookListener;

	/**
	 * Spine order of the current book; the nel_ii request parameter indexes into this list.
	 */
	private List<PackageDocument.Spine.Itemref> itemrefs = new ArrayList<PackageDocument.Spine.Itemref>();
	/**
	 * The same manifest items keyed two ways: by id for fallback lookups and by href for the path
	 * of an incoming request.
	 */
	private Map<String, PackageDocument.Manifest.Item> idItems = new HashMap<String, PackageDocument.Manifest.Item>();
	private Map<String, PackageDocument.Manifest.Item> hrefItems = new HashMap<String, PackageDocument.Manifest.Item>();
	private Version epubVersion;
	private byte[] uniqueIdentifier;
	private Set<String> fontObfuscations = new HashSet<String>();
	/**
	 * Script lines mapping each binding media type to its handler item id, or null when there are
	 * none.
	 */
	private String bindingsString;

    /**
     * Ports claimed by live instances in this process; every read and write is done while
     * synchronized on the set itself.
     */
    public static final Set<Integer> portSet = new HashSet<Integer>();

	public static final String TAG = "ContentsProvider";
	public static final String UNZIP_BASE_PATH = ".NamoEpubLibrary/epub/";

	private static final int BUFFER_SIZE = 8192;
	/**
	 * Worker thread count passed to the server's ContainerServer.
	 */
	private static final int THREADS = 15;
	/**
	 * Port search runs from 49152 through 49251 (DEFAULT_PORT plus MAXIMUM_INSTANCE - 1).
	 */
	private static final int DEFAULT_PORT = 49152;
	private static final int MAXIMUM_INSTANCE = 100;
	private static final String HOST = "http://localhost";
	private static final String URI_PREFIX_LIVEBOOK = "/namo_livebook";
	/**
	 * handle() compares these prefixes with the first two path segments of each request.
	 */
	private static final String URI_PREFIX_CONTENT = "/d3o6n7g" + VERSION_PREFIX;
	private static final String URI_PREFIX_ASSET = "/m0i4n1" + VERSION_PREFIX;
	private static final String JAVASCRIPT_DEFAULT = "/namoepubviewer/javascript/default.js";
	private static final String CONTENT_TYPE_TEXT_HTML = "text/html";
	private static final String NAMO_LIVEBOOK_REMOTE_ADDR = "namo_livebook_remote_addr";
	
	/**
	 * File extension to media type, used when no other rule in getContentType() decides the type.
	 */
	private static final Map<String, String> CORE_MEDIA_TYPES;
	private static final Map<String, String> FONT_MEDIA_TYPES;
    static {
    	FONT_MEDIA_TYPES = new HashMap<String, String>();
    	FONT_MEDIA_TYPES.put("ttf",  "application/vnd.ms-opentype");
    	FONT_MEDIA_TYPES.put("otf",  "application/vnd.ms-opentype");
    	FONT_MEDIA_TYPES.put("woff", "application/font-woff");

    	// Font entries are copied in first so every font type also counts as a core type in
    	// handleContent().
    	CORE_MEDIA_TYPES = new HashMap<String, String>();
    	CORE_MEDIA_TYPES.putAll(FONT_MEDIA_TYPES);
    	CORE_MEDIA_TYPES.put("gif",   "image/gif");
        CORE_MEDIA_TYPES.put("jpg",   "image/jpeg");
        CORE_MEDIA_TYPES.put("png",   "image/png");
        CORE_MEDIA_TYPES.put("svg",   "image/svg+xml");
        CORE_MEDIA_TYPES.put("xhtml", "application/xhtml+xml");
        CORE_MEDIA_TYPES.put("ncx",   "application/x-dtbncx+xml");
        CORE_MEDIA_TYPES.put("smil",  "application/smil+xml");
        CORE_MEDIA_TYPES.put("pls",   "application/pls+xml");
        CORE_MEDIA_TYPES.put("mp3",   "audio/mpeg");
        CORE_MEDIA_TYPES.put("mp4",   "audio/mp4");
        CORE_MEDIA_TYPES.put("css",   "text/css");
        CORE_MEDIA_TYPES.put("js",    "text/javascript");
    }

    /**
     * Requires a non-null DRM and the EpubDBImpl form of the database; anything else throws
     * EpubProviderException before the server exists.
     */
    public EpubProviderImpl(Context context, EpubDRM epubDRM, EpubDB epubDB, EpubSettings epubSettings) throws EpubException {
	    // Both calls dereference the context, so a null one fails here with NullPointerException
	    // before any field is set.
	    context.getPackageName();
	    context.getAssets();
	    this.context = context;
	    this.drm = epubDRM;
	    this.settings = epubSettings;

	    if (drm == null) {
	    	throw new EpubException.EpubProviderException("EpubDRM is null");
	    }

	    if (epubDB instanceof EpubDBImpl) {
		    this.db = (EpubDBImpl) epubDB;
	    }
	    else {
	    	throw new EpubException.EpubProviderException("invalid db instance.");
	    }

	    // Each setting becomes a JavaScript assignment; custom class names are quoted, and a null
	    // one is emitted as the literal null rather than a string.
	    StringBuilder buffer = new StringBuilder();
	    buffer.append("navigator.epubReadingSystem.version = \"2.4.2\";\n");
	    buffer.append("namo.sdkInt = " + Build.VERSION.SDK_INT + ";\n");
	    buffer.append("namo.debug = " + LogUtil.DEBUG + ";\n");
	    buffer.append("namo.useAudioAutoplay = " + epubSettings.useAudioAutoplay + ";\n");
	    buffer.append("namo.useVideoAutoplay = " + epubSettings.useVideoAutoplay + ";\n");
	    buffer.append("namo.mediaOverlayActiveClass = "
	    		+ (epubSettings.customMediaOverlayActiveClass == null ? "null" : "\"" + epubSettings.customMediaOverlayActiveClass + "\"")
	    		+ ";\n");
	    buffer.append("namo.mediaOverlayPlaybackActiveClass = "
	    		+ (epubSettings.customMediaOverlayPlaybackActiveClass == null ? "null" : "\"" + epubSettings.customMediaOverlayPlaybackActiveClass + "\"")
	    		+ ";\n");
		// Below KitKat the file-system API is hidden from page scripts.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			buffer.append("window.webkitRequestFileSystem = undefined;\n");
		}
	    baseJsString = buffer.toString();
    }

	/**
	 * Claims a port and starts listening; it must be called before setEpub() so the base URLs
	 * carry a real port.
	 */
	@Override
    public void run() throws EpubException {
	    // The lock on the shared port set makes checking and claiming a port one step, so two
	    // instances can't take the same port.
	    synchronized (portSet) {
	    	ServerSocket socket = null;
		    // A port is taken when it is not in the set and a ServerSocket can bind to it; the
		    // probe socket is closed right away so the server below can bind the same port.
		    for (int i = 0; i < MAXIMUM_INSTANCE; i++) {
		    	int port = DEFAULT_PORT + i;
		    	if (!portSet.contains(port)) {
		    	    boolean b;
			    	try {
						socket = new ServerSocket(port);
						b = true;
			    	}
			    	catch (IOException e) {
			    		b = false;
			    	}
			    	if (b == true) {
			        	try {
			        	    socket.close();
			        	} catch (IOException ignore) {}
			        	this.port = port;
			    		portSet.add(port);
			    	    break;
			    	}
		    	}
		    }
	    } // end synchronized
	    // Reached when all 100 candidates are claimed or busy; the field then still holds its
	    // initial zero.
	    if (port == 0) {
	    	throw new EpubException.EpubProviderException("available port not found");
	    }

	    // Placeholder base URLs ending in "/p", replaced with the book id once setEpub() runs.
	    contentBaseUrl = HOST + ":" + port + URI_PREFIX_CONTENT + "/p";
	    assetBaseUrl = HOST + ":" + port + URI_PREFIX_ASSET + "/p";

    	// Any failure while building or binding the server becomes a bare EpubProviderException,
    	// so the cause is not passed on.
    	contentAllocator = new ArrayAllocator(BUFFER_SIZE);
	    try {
		    contentServer = new ContainerServer(this, contentAllocator, THREADS);
			contentConn = new SocketConnection(contentServer);
			contentConn.connect(new InetSocketAddress(InetAddress.getByName("localhost"), port));
		} catch (Exception e) {
			throw new EpubException.EpubProviderException();
		}
    }

	/**
	 * Runs under the same lock as synchronized content handling, so it can't release the DRM or
	 * database while such a request is mid-read.
	 */
	@Override
	public void destroy() {
	    synchronized (this) {
		    context = null;
		    drm = null;
		    db = null;
		    settings = null;

		    idItems.clear();
		    hrefItems.clear();

		    // Stops in the order queue, connection, server, allocator; one try covers all four, so
		    // an exception skips the remaining stops.
		    try {
			    if (queue != null) {
			    	queue.stop();
			    	queue = null;
			    }
			    if (contentConn != null) {
			    	contentConn.close();
			    	contentConn = null;
			    }
			    if (contentServer != null) {
			    	contentServer.stop();
			    	contentServer = null;
			    }
			    if (contentAllocator != null) {
			    	contentAllocator.close();
			    	contentAllocator = null;
			    }
		    } catch (Exception ignore) {}

		    // Releases the port under the shared lock so a later run() in any instance can claim
		    // it again.
		    synchronized(portSet) {
	    		if (portSet.contains(port)) {
		    		portSet.remove(port);
	    		}
		    }
	    } // end synchronized
	}

	@Override
	public EpubDB getDB() {
		return db;
	}

	/**
	 * Single entry point for every request: it sets the shared headers, routes by prefix, maps
	 * FileNotFoundException to 404 and every other exception to 500, and always flushes and closes
	 * the stream.
	 */
	@Override
	public void handle(Request request, Response response) {
		OutputStream stream = null;
    	try {
    	    try {
	    		stream = response.getOutputStream();
	    	    long time = System.currentTimeMillis();
	    	    // The same timestamp is reused below as Last-Modified.
	    	    response.setDate("Date", time);

	    		Path path = request.getPath();
	    		// The ETag depends only on the request path, so it stays the same across books and
	    		// edits.
	    		response.setValue("ETag", NamoUtil.etag(path.getPath()));
	    		if (drm == null) {
	    			throw new Exception("drm is null");
	    		}

    	    	// The first two path segments pick the handler; livebook requests skip reference
    	    	// decoding and cache checks.
    	    	String uriPrefixType = path.getPath(0, 2);
    	    	if (URI_PREFIX_LIVEBOOK.equals(uriPrefixType)) {
	    			handleLivebook(request, response, stream, null);
    	    	}
    	    	else {
	    	    	// The query is dropped and everything from the fourth segment on is
	    	    	// URL-decoded, e.g. "/<two prefix segments>/7/OEBPS/ch%201.xhtml?nel_ii=3"
	    	    	// gives "/OEBPS/ch 1.xhtml".
	    	    	String reference = URLDecoder.decode(new PathParser(request.getTarget().split("\\?")[0]).getPath(3), "utf-8");
	    	    	// Manifest hrefs and DRM entry names are matched without a leading slash.
	    	    	if (reference.startsWith("/")) {
	    	    		reference = reference.substring(1);
	    	    	}

	    	    	// With caching on, any If-Modified-Since header gets 304 without checking the
	    	    	// entry, and the body is only the header terminator.
	    	    	if (settings.useCache && request.getDate("If-Modified-Since") > 0) {
	    	    		response.setCode(Status.NOT_MODIFIED.code);
	    	    		response.setDescription(Status.NOT_MODIFIED.description);
	    	    		try { stream.write("\r\n\r\n".getBytes()); } catch (Exception ignore) {}
	    	    	}
	    	    	else {
		    	    	response.setValue("Accept-Ranges", "bytes");
		    	        response.setDate("Last-Modified", time);
		        		response.setCode(Status.OK.code);

		    	    	// When synchronizeProvider is set, content requests run one at a time on
		    	    	// this instance, using the same lock as destroy().
		    	    	if (URI_PREFIX_CONTENT.equals(uriPrefixType)) {
		    	    		if (settings.synchronizeProvider == true) {
		    		    	    synchronized (EpubProviderImpl.this) {
					    	    	handleContent(request, response, stream, reference);
		    		    	    } // end synchronized
		    	    		}
		    	    		else {
		    			    	handleContent(request, response, stream, reference);
		    	    		}
		    			}
		    			else if (URI_PREFIX_ASSET.equals(uriPrefixType)) {
		    				// Asset and SD-card requests never take the instance lock.
		    				handleAsset(request, response, stream, reference);
		    			}
		    			else if (URI_PREFIX_SDCARD.equals(uriPrefixType)) {
		    				handleSDCard(request, response, stream, reference);
		    			}
		    			else {
		    				// An unknown prefix falls through to the 500 branch below.
		    				throw new Exception();
		    			}
	    	    	}
    	    	}
    	    }
    	    catch (FileNotFoundException e) {
    	    	// Error responses carry no body beyond the header terminator; a write failure
    	    	// there is ignored so the finally block still closes the stream.
    	    	response.setCode(Status.NOT_FOUND.code);
    	    	response.setDescription(Status.NOT_FOUND.description);
    	    	try { stream.write("\r\n\r\n".getBytes()); } catch (Exception ignore) {}
    	    }
    	    catch (Exception e) {
    	    	response.setCode(Status.INTERNAL_SERVER_ERROR.code);
    	    	response.setDescription(Status.INTERNAL_SERVER_ERROR.description);
    	    	try { stream.write("\r\n\r\n".getBytes()); } catch (Exception ignore) {}
    	    }
    	} finally {
    	    // Stream is null only when getOutputStream() itself failed.
    	    if (stream != null) {
    	    	try {
	    		    stream.flush();
	    	        stream.close();
    	    	} catch (Exception ignore) {}
    	    }
	    }
	}

	/**
	 * Switches the provider to one book: base URLs get its database id, and all per-book lookup
	 * state is cleared before being refilled from the first package document. A null book leaves
	 * the state unchanged.
	 */
	public void setEpub(Epub epub) {
		if (epub == null) {
			return;
		}

		contentBaseUrl = HOST + ":" + port + URI_PREFIX_CONTENT + "/" + epub.getDbId();
	    assetBaseUrl = HOST + ":" + port + URI_PREFIX_ASSET + "/" + epub.getDbId();

	    // Depends on assetBaseUrl having just been set above, so the script URL carries the book
	    // id.
	    defaultJsPath = toAssetUrl(JAVASCRIPT_DEFAULT);
	    if (NamoUtil.isEmpty(settings.customCssPath) == false) {
		    customCssPath = toAssetUrl("/namoepubviewer/css/" + settings.customCssPath);
	    }
	    
		// Cleared before any early return, so a book with no package document leaves no entries
		// from the previous one.
		hrefItems.clear();
		idItems.clear();
		itemrefs.clear();
		fontObfuscations.clear();
		uniqueIdentifier = null;

	    // Fonts listed here are found again by href in handleContent(), so the cipher reference
	    // must match the request reference exactly.
	    if (epub.getOcfAbstractContainer().getEncryption() != null) {
	    	for (OcfAbstractContainer.Encryption.FontObfuscation fontObfuscation : epub.getOcfAbstractContainer().getEncryption().getFontObfuscations()) {
	    		fontObfuscations.add(fontObfuscation.getCipherReference());
	    	}
	    }

		PackageDocument packageDocument = epub.getFirstPackageDocument();
		if (packageDocument == null) {
			return;
		}

		// Only the first package document is used; the spine order is copied, and each manifest
		// item is indexed by id and by href.
		epubVersion = packageDocument.getVersion();
		itemrefs.addAll(packageDocument.getSpine().getItemrefs());
		Map<String, PackageDocument.Manifest.Item> tempItems = packageDocument.getManifest().getItems();
		for (String itemId : tempItems.keySet()) {
			PackageDocument.Manifest.Item item = tempItems.get(itemId);
			idItems.put(item.getId(), item);
			hrefItems.put(item.getHref(), item);
		}

	    String uniqueIdentifierValue = packageDocument.getUniqueIdentifierValue();
		if (TextUtils.isEmpty(uniqueIdentifierValue) == false) {
		    // Whitespace is removed before hashing, so "urn:uuid: 12 34" and "urn:uuid:1234" give
		    // the same key.
		    uniqueIdentifierValue = uniqueIdentifierValue.replaceAll("\\s", "");
			try {
			    MessageDigest digest = MessageDigest.getInstance("SHA1");
			    uniqueIdentifier = digest.digest(uniqueIdentifierValue.getBytes());
			} catch (NoSuchAlgorithmException ignore) {}
		}

		bindingsString = null;
	    if (packageDocument.getBindings() != null) {
			Map<String, PackageDocument.Bindings.MediaType> mediaTypes = packageDocument.getBindings().getMediaTypes();
			for (String mediaType : mediaTypes.keySet()) {
				PackageDocument.Bindings.MediaType mt = mediaTypes.get(mediaType);
				// A binding is kept only when its handler id names a manifest item, giving e.g.
				// namo.bindings["application/x-demo"] = "handler1";.
				if (packageDocument.getManifest().getItems().containsKey(mt.getHandler())) {
					bindingsString = (bindingsString == null ? "" : bindingsString) + "namo.bindings[\"" + mt.getMediaType() + "\"] = \"" + mt.getHandler() + "\";\n";
				}
			}
	    }
	}

	@Override
	public String getContentBaseUrl() {
		return contentBaseUrl;
	}

	/**
	 * True only for URLs that begin with the current content base, which changes with each
	 * setEpub().
	 */
	@Override
	public boolean isContentUrl(String url) {
		return !TextUtils.isEmpty(url) && url.startsWith(contentBaseUrl);
	}

	/**
	 * Joins a book-relative href to the content base with exactly one slash: "a.xhtml" and
	 * "/a.xhtml" both become base + "/a.xhtml". Empty or null input is returned unchanged.
	 */
	@Override
	public String toContentUrl(String href) {
		return TextUtils.isEmpty(href) ? href : contentBaseUrl + (href.startsWith("/") ? "" : "/") + href;
	}

	/**
	 * The base URL is used as a regular-expression pattern and only its first occurrence is
	 * removed.
	 */
	@Override
	public String removeContentUrl(String url) {
		return TextUtils.isEmpty(url) ? url : url.replaceFirst(contentBaseUrl, "");
	}

	@Override
	public boolean isAssetUrl(String url) {
		return !TextUtils.isEmpty(url) && url.startsWith(assetBaseUrl);
	}

	@Override
	public String getAssetBaseUrl() {
		return assetBaseUrl;
	}

	/**
	 * Same joining rule as toContentUrl(), against the asset base URL.
	 */
	@Override
	public String toAssetUrl(String href) {
		return TextUtils.isEmpty(href) ? href : assetBaseUrl + (href.startsWith("/") ? "" : "/") + href;
	}

	/**
	 * Like removeContentUrl(), the base is matched as a regular expression and only the first
	 * occurrence is removed.
	 */
	@Override
	public String removeAssetUrl(String url) {
		return TextUtils.isEmpty(url) ? url : url.replaceFirst(assetBaseUrl, "");
	}

	@Override
	public void setLivebookListener(LivebookListener livebookListener) {
		this.livebookListener = livebookListener;
	}

	/**
	 * When no listener is set, SD-card requests get an empty 200 response.
	 */
	private SDCardReferenceListener sdCardReferenceListener;

	@Override
	public void setSDCardReferenceListener(SDCardReferenceListener sdCardReferenceListener) {
		this.sdCardReferenceListener = sdCardReferenceListener;
	}

	private void handleContent(Request request, Response response, OutputStream stream, String reference) throws Exception {
		String fileName = reference;

    	// A type outside the core set follows the manifest fallback chain one step only; a
    	// fallback that itself needs a fallback is still served as is.
    	String contentType = getContentType(reference);
    	if (CORE_MEDIA_TYPES.containsValue(contentType) == false) {
    		PackageDocument.Manifest.Item item = hrefItems.get(reference);
        	if (item != null && TextUtils.isEmpty(item.getFallback()) == false) {
        		item = idItems.get(item.getFallback());
        		if (item != null) {
        			fileName = item.getHref();
        			contentType = getContentType(fileName);
        		}
        	}
    	}

    	// The entry found is the one to stream; a missing entry becomes 404 in handle().
    	EpubDRM.Entry entry = (drm == null ? null : drm.getEntry(fileName));
    	if (entry == null) {
    		throw new FileNotFoundException(fileName);
    	}

    	BufferedInputStream input = new BufferedInputStream(entry);
    	try {
    		response.setContentType(contentType);

    		// The nel_ii value is a spine index; an entry that is non-linear or has no manifest
    		// item is served as a plain file instead of being wrapped.
    		String paramItemref = request.getParameter("nel_ii");
    		PackageDocument.Spine.Itemref itemref = null;
    		if (TextUtils.isEmpty(paramItemref) == false) {
    			itemref = itemrefs.get(NamoUtil.parseInt(paramItemref));
    			if (itemref == null || (itemref.isLinear() == false) || itemref.getItem() == null) {
        			itemref = null;
    			}
    		}
    		// Wrapped spine responses return early and set their own content length after writing.
    		if (itemref != null) { // LINEAR
    			PackageDocument.Manifest.Item item = itemref.getItem();
    			String mediaType = item.getMediaType().toLowerCase(Locale.ENGLISH);
    			// Image spine items are not read at all: a small XHTML page pointing at the image
    			// is generated instead.
    			if (NamoUtil.isImageType(mediaType)) {
    				handleItemrefImage(request, response, stream, itemref);
    				return;
    			}
    			if ("image/svg+xml".equals(mediaType)) {
    				handleItemrefSvg(request, response, input, stream, itemref);
    				return;
    			}
    			// The htmlSyntax flag is set when the entry is served as text/html, which changes
    			// how the injected CDATA markers are written.
    			handleItemrefXhtml(request, response, input, stream, itemref, CONTENT_TYPE_TEXT_HTML.equals(contentType));
    			return;
    		}

    		// Ranges are computed from the entry's full size, e.g. size 1000 with "bytes=100-199"
    		// gives start 100, end 199, header "bytes 100-199/1000" and length 100.
    		long contentLength = entry.getSize();
    		byte[] buffer = new byte[BUFFER_SIZE];
    		long start = 0;
    		long end = 0;
    		// Any Range header switches the status to 206, even one not in the form "bytes=...".
    		String range = request.getValue("Range");
    		if (range != null) {
    			response.setCode(Status.PARTIAL_CONTENT.code);
    			response.setDescription(Status.PARTIAL_CONTENT.description);
    			StringTokenizer token = new StringTokenizer(range, "=");
    			if (token.countTokens() == 2) {
    				if (token.nextToken().equals("bytes")) {
    					range = token.nextToken();
    					token = new StringTokenizer(range, "-");
    					// The suffix form "-500" gives start 500 and end 999 for size 1000; "100-"
    					// gives 100 to 999; a single number without a dash sets end to 0.
    					switch (token.countTokens()) {
    					case 1:
    						if (range.startsWith("-")) {
    							start = Math.max(0, contentLength - Long.parseLong(token.nextToken()));
    							end = contentLength - 1;
    						}
    						else if (range.endsWith("-")) {
    							start = Long.parseLong(token.nextToken());
    							end = contentLength - 1;
    						}
    						else {
    							start = Long.parseLong(token.nextToken());
    							end = 0;
    						}
    						break;
    					case 2:
    						start = Long.parseLong(token.nextToken());
    						end = Long.parseLong(token.nextToken());
    						break;
    					default:
    						break;
    					}
    				}
    				// The header is rebuilt even when the unit was not "bytes", in which case
    				// start and end are both zero.
    				range = new String("bytes " + start + "-" + end + "/" + contentLength);
    				response.setValue("Content-Range", range);
    				contentLength = end - start + 1;
    			}
    		}
    		// Set before the body is written; for a range it is end - start + 1, so the copy loop
    		// below stops once that many bytes are sent.
    		response.setContentLength(contentLength);

    		long index = start;
    		if (range != null) {
    			long n;
    		    // Calls skip() repeatedly, subtracting each amount from start, until skip()
    		    // returns 0.
    		    while (true) {
    				n = input.skip(start);
    				if (n == 0) {
    					break;
    				}
    				else if (n > 0) {
    					start -= n;
    				}
    		    }
    			long count = 0;
    			// Count tracks bytes read; once it passes the range length, only the part of the
    			// last chunk that fits is written.
    			while ((index = input.read(buffer, 0, BUFFER_SIZE)) != -1) {
    				count += index;
    				n = count - contentLength;
    				if (n > 0) {
    					stream.write(buffer, 0, (int)(index - n));
        				break;
    				}
    				stream.write(buffer, 0, (int)index);
    			}
    		}
    		else {
    			// de-obfuscate the leading bytes of obfuscated fonts with the unique identifier key
	    		if (FONT_MEDIA_TYPES.containsValue(contentType) && fontObfuscations.contains(fileName) && uniqueIdentifier != null) {
	    		    // One byte at a time for the first 1040 bytes (or the whole file if shorter),
	    		    // each XORed with the key byte at i mod key length, e.g. byte 25 uses key byte
	    		    // 5 of the 20-byte digest.
	    		    byte[] key = new byte[1];
					for (int i = 0; i < 1040 && i < contentLength; i++) {
					    input.read(key, 0, 1);
						stream.write(key[0] ^ uniqueIdentifier[i % uniqueIdentifier.length]);
					}
	    		}
	    		while ((index = input.read(buffer, 0, BUFFER_SIZE)) != -1) {
					stream.write(buffer, 0, (int)index);
	    		}
    		}
    	} finally {
    		try { input.close(); } catch (Exception ignore) {}
    	}
	}

	/**
	 * Copies a file bundled in the app's assets; the reference is used as the asset path as given.
	 */
	private void handleAsset(Request request, Response response, OutputStream stream, String reference) throws Exception {
    	response.setContentType(getContentType(reference));
 	    AssetManager assetManager = context.getAssets();

 	    if (reference.endsWith(".js")) {
 	    	if (LogUtil.DEBUG) {
 	    	}
 	    }

 	    BufferedInputStream input = null;
 	    try {
 	    	long contentLength = 0;
 	    	byte[] buffer = new byte[BUFFER_SIZE];
 	    	input = new BufferedInputStream(assetManager.open(reference));
 	        // Content length is totalled while copying and set only after the body is written.
 	        for (int count = 0; (count = input.read(buffer, 0, BUFFER_SIZE)) != -1; contentLength += count) {
 	        	stream.write(buffer, 0, count);
 	        }
 	        response.setContentLength(contentLength);
 	    } catch (Exception ignore) {
 	    	throw ignore;
 	    } finally {
 	    	if (input != null) {
 	    		try { input.close(); } catch (Exception ignore) {}
 	    	}
 	    }
 	}

	/**
	 * Passes SD-card references to the registered listener, which writes the whole response.
	 */
	private void handleSDCard(Request request, Response response, OutputStream stream, String reference) throws Exception {
		if (sdCardReferenceListener != null) {
			sdCardReferenceListener.handleSDCardReference(request, response, stream, reference);
		}
	}

	/**
	 * Builds a page whose body is just the image, with the same viewport, CSS and script as other
	 * spine pages, so the viewer treats image pages like text pages.
	 */
	private void handleItemrefImage(Request request, Response response, OutputStream stream, PackageDocument.Spine.Itemref itemref) throws Exception {
		response.setContentType("application/xhtml+xml");

		StringBuilder buffer = new StringBuilder();
		buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
	    buffer.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:xml=\"http://www.w3.org/XML/1998/namespace\"");
	    buffer.append("xmlns:epub=\"http://www.idpf.org/2007/ops\">");
		buffer.append("<head>");
		buffer.append("<meta charset=\"utf-8\" />");
		buffer.append("<title></title>");

		setViewport(request, buffer, itemref, false);
		setCss(request, buffer, itemref, false, false);
		setScript(request, buffer, itemref, false, false);

		buffer.append("</head>");
		buffer.append("<body style=\"margin:0px;padding:0px\">");
		// The image is loaded by its absolute URL from the manifest item, not read from the entry
		// stream.
		buffer.append("<img id=\"image\" src=\"" + itemref.getItem().getAbsoluteUrl() + "\" />");
		buffer.append("</body>");
		buffer.append("</html>");

		// Written in BUFFER_SIZE chunks, and the length is the encoded UTF-8 byte count, not the
		// character count.
		byte[] buffer2 = buffer.toString().getBytes("utf-8");
		int remainder;
		for (int i = 0; (remainder = buffer2.length - i) > 0; ) {
			if (remainder > BUFFER_SIZE) {
				remainder = BUFFER_SIZE;
			}
			stream.write(buffer2, i, remainder);
			i += remainder;
		}
		response.setContentLength(buffer2.length);
	}

	/**
	 * Streams an SVG spine item and inserts the viewer script right after the first opening svg
	 * tag that has a viewBox or width attribute; everything before that point is buffered until
	 * the tag is found.
	 */
	private void handleItemrefSvg(Request request, Response response, BufferedInputStream content, OutputStream stream, PackageDocument.Spine.Itemref itemref) throws Exception {
		InputStreamReader reader = null;
		try {
			int index;
			StringBuilder buffer = new StringBuilder();
			StringBuilder buffer2 = new StringBuilder();
			char[] buffer3 = new char[BUFFER_SIZE];
			long contentLength = 0;
			boolean written = false;
			// Reads the entry as UTF-8, and each output chunk is encoded back to UTF-8 bytes.
			reader = new InputStreamReader(new BufferedInputStream(content), "utf-8");
			while ((index = reader.read(buffer3, 0, BUFFER_SIZE)) != -1) {
				byte[] buffer4;
				// Until a match, each chunk is added to the buffer and the pattern is run against
				// the whole buffer, so a tag split across two reads is still found.
				if (written == false) {
					buffer.append(buffer3, 0, index);
					// The tag must be whole within the buffer; the pattern needs the closing angle
					// bracket.
					Matcher matcher = Pattern.compile("<svg[^>]*(viewBox|width)[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(buffer);
					if (matcher.find()) {
						int matchedIndex = matcher.start();
						buffer2.append(buffer, 0, matchedIndex);
						buffer2.append(matcher.group(0));
						// Script is inserted inside the root element, after its opening tag, using
						// the SVG script form.
						setScript(request, buffer2, itemref, true, false);
						buffer2.append(buffer, matcher.end(), buffer.length());
						buffer4 = buffer2.toString().getBytes("utf-8");
						written = true;
					}
					else {
						// Nothing has been written yet; the next chunk is read and added to the
						// buffer.
						continue;
					}
				}
				else {
					// After injection, chunks pass straight through.
					buffer4 = new StringBuilder().append(buffer3, 0, index).toString().getBytes("utf-8");
				}

				int remainder;
				for (int i = 0; (remainder = buffer4.length - i) > 0; ) {
					if (remainder > BUFFER_SIZE) {
						remainder = BUFFER_SIZE;
					}
					stream.write(buffer4, i, remainder);
					i += remainder;
				}
				contentLength += buffer4.length;
			}
			// Reached when no tag with viewBox or width was found; the buffer then holds the whole
			// document.
			if (written == false) {
				// a root tag without viewBox and width still gets the page script
				Matcher matcher = Pattern.compile("<svg[^>]*>", Pattern.CASE_INSENSITIVE).matcher(buffer);
				// With no svg tag at all, rest stays 0 and the document is written unchanged.
				int rest = 0;
				if (matcher.find()) {
					rest = matcher.end();
					buffer2.append(buffer, 0, rest);
					setScript(request, buffer2, itemref, true, false);
				}
				buffer2.append(buffer, rest, buffer.length());
				byte[] buffer4 = buffer2.toString().getBytes("utf-8");
				stream.write(buffer4, 0, buffer4.length);
				contentLength += buffer4.length;
			}
			// Length is the sum of the UTF-8 bytes written.
			response.setContentLength(contentLength);
		} catch (IOException ignore) {
			throw ignore;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignore) {}
			}
		}
	}

	/**
	 * Streams an XHTML or HTML spine item and rewrites its head: viewer CSS and viewport go first,
	 * then the original head content without its viewport meta, then the viewer script. Input is
	 * buffered until a full head element is seen.
	 */
	private void handleItemrefXhtml(Request request, Response response, BufferedInputStream content, OutputStream stream,
			PackageDocument.Spine.Itemref itemref, boolean htmlSyntax) throws Exception {
		InputStreamReader reader = null;
		try {
			int index;
			StringBuilder buffer = new StringBuilder();
			StringBuilder buffer2 = new StringBuilder();
			char[] buffer3 = new char[BUFFER_SIZE];
			long contentLength = 0;
			boolean written = false;
			// Decoding and re-encoding as UTF-8 means other encodings are not kept byte for byte.
			reader = new InputStreamReader(new BufferedInputStream(content), "utf-8");
			while ((index = reader.read(buffer3, 0, BUFFER_SIZE)) != -1) {
				byte[] buffer4;
				if (written == false) {
					buffer.append(buffer3, 0, index);
					// Mixed-case spelling has no effect under CASE_INSENSITIVE; the lazy middle
					// group stops at the first closing head tag.
					Matcher matcher = Pattern.compile("(<hEaD[^>]*>)(.*?)(</HeAd\\s*>)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(buffer);
					if (matcher.find()) {
						buffer2.append(buffer, 0, matcher.start());
						buffer2.append(matcher.group(1));
						// Injected CSS precedes the book's own head content, so the book's styles
						// can override all but the !important rules.
						setCss(request, buffer2, itemref, false, htmlSyntax);
						setViewport(request, buffer2, itemref, false);
						// Viewport meta tags whose name is quoted "viewport" are removed, so only
						// the injected viewport applies.
						buffer2.append(matcher.group(2).replaceAll("(?ims)<meta[^>]*name=(\"|')viewport(\"|')[^/]*/(meta)?>", ""));
						// Script is added last in the head, after the book's own head elements.
						setScript(request, buffer2, itemref, false, htmlSyntax);
						buffer2.append(matcher.group(3));
						// The text after the head, already in the buffer, goes out in the same
						// write.
						buffer2.append(buffer, matcher.end(), buffer.length());
						buffer4 = buffer2.toString().getBytes("utf-8");
						written = true;
					}
					else {
						continue;
					}
				}
				else {
					buffer4 = new StringBuilder().append(buffer3, 0, index).toString().getBytes("utf-8");
				}

				int remainder;
				for (int i = 0; (remainder = buffer4.length - i) > 0; ) {
					if (remainder > BUFFER_SIZE) {
						remainder = BUFFER_SIZE;
					}
					stream.write(buffer4, i, remainder);
					i += remainder;
				}
				contentLength += buffer4.length;
			}
			// Reached when no complete head element was found; the buffer then holds the whole
			// document.
			if (written == false) {
				// a document without a head gets one, with the page script, before its body
				Matcher matcher = Pattern.compile("<body[\\s>]", Pattern.CASE_INSENSITIVE).matcher(buffer);
				// A head with CSS, viewport and script is inserted right before the first body
				// tag; with no body tag, rest stays 0 and the document is written unchanged.
				int rest = 0;
				if (matcher.find()) {
					rest = matcher.start();
					buffer2.append(buffer, 0, rest);
					buffer2.append("<head>");
					setCss(request, buffer2, itemref, false, htmlSyntax);
					setViewport(request, buffer2, itemref, false);
					setScript(request, buffer2, itemref, false, htmlSyntax);
					buffer2.append("</head>");
				}
				buffer2.append(buffer, rest, buffer.length());
				byte[] buffer4 = buffer2.toString().getBytes("utf-8");
				stream.write(buffer4, 0, buffer4.length);
				contentLength += buffer4.length;
			}
			response.setContentLength(contentLength);
		} catch (IOException ignore) {
			throw ignore;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignore) {}
			}
		}
	}

	/**
	 * Proxies a livebook form: the part named by NAMO_LIVEBOOK_REMOTE_ADDR gives the target URL,
	 * the other parts become POST parameters, and the remote response body is written back.
	 * Anything other than POST, a missing target, or a failed remote call gets 404.
	 */
	private void handleLivebook(Request request, Response response, OutputStream stream, String reference) throws Exception {
		if ("POST".equals(request.getMethod()) == false) {
			response.setCode(Status.NOT_FOUND.code);
			response.setDescription(Status.NOT_FOUND.description);
			try { stream.write("\r\n\r\n".getBytes()); } catch (Exception ignore) {}
			return;
		}

		String url = null;
		String name = null;
		String value = null;
		// Final so the anonymous request below can return it from getParams().
		final Map<String, String> params = new HashMap<String, String>();
		List<Part> parts = request.getParts();
		for (Part part : parts) {
			name = part.getName();
			value = part.getContent();
			if (NAMO_LIVEBOOK_REMOTE_ADDR.equals(name)) {
				url = value;
			}
			else {
				// Each value can be rewritten by the listener before it is forwarded; without a
				// listener it is sent as is.
				params.put(name, livebookListener != null ? livebookListener.onLivebookVariableReplacementRequested(value) : value);
			}
		}
		if (url == null) {
			response.setCode(Status.NOT_FOUND.code);
			response.setDescription(Status.NOT_FOUND.description);
			try { stream.write("\r\n\r\n".getBytes()); } catch (Exception ignore) {}
			return;
		}

		if (queue == null) {
			queue = Volley.newRequestQueue(context);
		}
		// The future serves as both success and error listener, so get() below either returns the
		// body or throws.
		RequestFuture<String> future = RequestFuture.newFuture();
		StringRequest r = new StringRequest(com.android.volley.Request.Method.POST, url, future, future) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return params;
			}
		};
		queue.add(r);
		try {
			// Blocks this server worker thread until Volley finishes the request.
			url = future.get();
			stream.write(url.getBytes());
		} catch (Exception ignore) {
			// A remote failure is reported as 404, not as 500.
			response.setCode(Status.NOT_FOUND.code);
			response.setDescription(Status.NOT_FOUND.description);
			try { stream.write("\r\n\r\n".getBytes()); } catch (Exception ignore2) {}
		}
	}

	/**
	 * Emits a viewport meta tag from the item's rendition width and height, with initial, maximum
	 * and minimum scale all 1.0 in both branches, so zooming is disabled for reflowable and fixed
	 * layouts alike.
	 */
	private void setViewport(Request request, StringBuilder buffer, PackageDocument.Spine.Itemref itemref, boolean isSvgItem) {
		if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
			buffer.append("<meta name=\"viewport\" content=\"");
			buffer.append("width=" + itemref.getRenditionViewportWidth());
			buffer.append(", height=" + itemref.getRenditionViewportHeight());

			float initialScale = 1.0f;
			float maximumScale = 1.0f;
			float minimumScale = 1.0f;
			buffer.append(", initial-scale=" + initialScale);
			buffer.append(", maximum-scale=" + maximumScale);
			buffer.append(", minimum-scale=" + minimumScale);

			buffer.append("\" />");
		}
		else {
			buffer.append("<meta name=\"viewport\" content=\"");
			buffer.append("width=" + itemref.getRenditionViewportWidth());
			buffer.append(", height=" + itemref.getRenditionViewportHeight());

			float pixelRatio = NamoUtil.parseFloat(request.getParameter("nel_is")) / context.getResources().getDisplayMetrics().density;
			float initialScale = 1.0f;
			float maximumScale = 1.0f;
			float minimumScale = 1.0f;
			buffer.append(", initial-scale=" + initialScale);
			buffer.append(", maximum-scale=" + maximumScale);
			buffer.append(", minimum-scale=" + minimumScale);

			buffer.append("\" />");
		}
	}

	/**
	 * Writes the viewer stylesheet link and inline style block into a head; SVG items get nothing.
	 */
	private void setCss(Request request, StringBuilder buffer, PackageDocument.Spine.Itemref itemref, boolean isSvgItem, boolean htmlSyntax) {
		if (isSvgItem) {
			return;
		}

		// The link uses customCssPath as resolved in setEpub().
		if (TextUtils.isEmpty(settings.customCssPath) == false) {
			buffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + customCssPath + "\"></link>\n");
		}
		buffer.append("<style type=\"text/css\">\n");
		// In HTML syntax the CDATA markers sit inside CSS comments, so the CSS parser ignores
		// them; in XHTML they wrap the style text as real CDATA.
		if (htmlSyntax) {
			buffer.append("/*<![CDATA[*/\n");
		}
		else {
			buffer.append("<![CDATA[\n");
		}

		// Reflowable pages keep images and video within 95% of the viewport while scaling them in
		// proportion.
		if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
			buffer.append("img, video {\n");
			buffer.append("max-width: 95% !important;\n");
			buffer.append("max-height: 95% !important;\n");
			buffer.append("}\n");
			buffer.append("img {\n");
			buffer.append("width: auto;\n");
			buffer.append("height: auto;\n");
			buffer.append("}\n");
		}

		// Settings CSS is added after the built-in rules, so it can override the ones that lack
		// !important.
		if (TextUtils.isEmpty(settings.customInlineCss) == false) {
			buffer.append(settings.customInlineCss);
			buffer.append("\n");
		}

		buffer.append(".namoepublibrary_active_class {");
		buffer.append("color:red !important;");
		buffer.append("}\n");

		if (htmlSyntax) {
			buffer.append("/*]]>*/\n");
		}
		else {
			buffer.append("]]>\n");
		}
		buffer.append("</style>\n");
	}

	/**
	 * Writes the viewer script tag and an inline script that sets the page's namo.* values from
	 * settings, the package, the request's nel_* parameters and saved text inputs.
	 */
	private void setScript(Request request, StringBuilder buffer, PackageDocument.Spine.Itemref itemref, boolean isSvgItem, boolean htmlSyntax) {
		// SVG documents use the SVG script type with xlink:href; HTML documents use src.
		if (isSvgItem) {
			buffer.append("<script type=\"application/ecmascript\" xlink:href=\"" + defaultJsPath + "\"></script>\n");
			buffer.append("<script type=\"application/ecmascript\">\n");
		}
		else {
			buffer.append("<script type=\"text/javascript\" src=\"" + defaultJsPath + "\"></script>\n");
			buffer.append("<script type=\"text/javascript\">\n");
		}
		// CDATA markers follow the same rule as in setCss(): commented out in HTML syntax, real
		// CDATA in XHTML.
		if (htmlSyntax) {
			buffer.append("/*<![CDATA[*/\n");
		}
		else {
			buffer.append("<![CDATA[\n");
		}

		// Constructor values first, then bindings, then per-page values, so later assignments can
		// override earlier ones.
		buffer.append(baseJsString);
		if (bindingsString != null) {
			buffer.append(bindingsString);
		}

		String value = null;
		buffer.append("namo.isReflowable = " + (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) + ";\n");
		buffer.append("namo.viewport.width = " + itemref.getRenditionViewportWidth() + ";\n");
		buffer.append("namo.viewport.height = " + itemref.getRenditionViewportHeight() + ";\n");

		// Left-spread is emitted only when the request carries nel_ls; the reflowable values below
		// are emitted even when their parameters are missing.
		value = request.getParameter("nel_ls");
		if (value != null) {
			buffer.append("namo.isLeftSpread = " + NamoUtil.parseBoolean(value) + ";\n");
		}

		if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
			value = request.getParameter("nel_tp");
			buffer.append("namo.isTwoPageMode = " + NamoUtil.parseBoolean(value) + ";\n");

			value = request.getParameter("nel_cg");
			// Column sizes arrive in device pixels and are turned into CSS pixels in the page,
			// e.g. nel_cg=40 at a device pixel ratio of 2 gives a gap of 20.
			buffer.append("namo.columnGap = Math.ceil(" + NamoUtil.parseInt(value) + " / window.devicePixelRatio);\n");

			value = request.getParameter("nel_cw");
			buffer.append("namo.columnWidth = Math.ceil(" + NamoUtil.parseInt(value) + " / window.devicePixelRatio);\n");

			value = request.getParameter("nel_ch");
			buffer.append("namo.columnHeight = Math.ceil(" + NamoUtil.parseInt(value) + " / window.devicePixelRatio);\n");

			// Font size and line height pass through parseFloat, and family and text color through
			// NamoUtil.decode, before being quoted into object literals.
			StringBuilder initialStyle = new StringBuilder();
			value = request.getParameter("nel_fs");
			float fontSize = NamoUtil.parseFloat(value);
			initialStyle.append("fontSize : \"" + fontSize + "\"");
			value = request.getParameter("nel_ff");
			initialStyle.append(", fontFamily : \"" + NamoUtil.decode(value) + "\"");
			value = request.getParameter("nel_lh");
			initialStyle.append(", lineHeight : \"" + NamoUtil.parseFloat(value) + "\"");
			buffer.append("namo.initialStyle = {" + initialStyle.toString() + "};\n");

			StringBuilder initialTheme = new StringBuilder();
			value = request.getParameter("nel_tc");
			initialTheme.append("textColor : \"" + NamoUtil.decode(value) + "\"");
			buffer.append("namo.initialTheme = {" + initialTheme.toString() + "};\n");

			// True only when extension-based typing is on and the book is EPUB 2.0, matching the
			// text/html case in getContentType().
			buffer.append("namo.htmlContentTypeByFileExtension = " + ((settings.getHtmlContentTypeByFileExtension == true) && (epubVersion == Version.V_2_0)) + ";\n");
		}

		// Each media overlay fragment becomes an object such as {"fragment":"p1"} in the
		// namo.mediaOverlay array.
		JSONArray jsonArray = new JSONArray();
		String[] mediaOverlayFragments = itemref.getItem().getMediaOverlayFragments();
		if (mediaOverlayFragments != null) {
			for (String fragment : mediaOverlayFragments) {
				JSONObject jsonItem = new JSONObject();
				try { jsonItem.put("fragment", fragment); } catch (JSONException e) { e.printStackTrace(); }
				jsonArray.put(jsonItem);
			}
		}
		// Saved text inputs for this spine item are pushed one by one, with the value escaped by
		// JSONObject.quote.
		List<TextInput> textInputs = db.getTextInputs(itemref.getDbId());
		for (TextInput ti : textInputs) {
			buffer.append("namo.initialTextInputs.push({\"id\":\"" + ti.getId() + "\",\"value\":" + JSONObject.quote(ti.getValue()) + "});");
		}
		buffer.append("namo.mediaOverlay = " + jsonArray.toString() + ";\n");
		if (htmlSyntax) {
			buffer.append("/*]]>*/\n");
		}
		else {
			buffer.append("]]>\n");
		}
		buffer.append("</script>\n");
	}

	/**
	 * Picks the response type for a book path. With extension typing on, only .html, .xhtml and
	 * .xml are decided here; otherwise an html or xhtml manifest type wins, then URLConnection's
	 * name-based guess. The extension table is the last resort, and text/html is the default.
	 */
	private String getContentType(String path) {
		PackageDocument.Manifest.Item item = hrefItems.get(path);
		String contentType = null;
		if (settings.getHtmlContentTypeByFileExtension == true) {
			String fileExtension = getExtension(path);
			if (fileExtension != null) {
				fileExtension = fileExtension.toLowerCase();
			}
			// For ".html", EPUB 2.0 gives text/html and any other version gives
			// application/xhtml+xml.
			if ("html".equals(fileExtension)) {
				contentType = (epubVersion == Version.V_2_0) ? CONTENT_TYPE_TEXT_HTML : "application/xhtml+xml";
			}
			else if ("xhtml".equals(fileExtension)) {
				contentType = "application/xhtml+xml";
			}
			else if ("xml".equals(fileExtension)) {
				contentType = "application/xhtml+xml";
			}
		}
		else {
			// Only html and xhtml manifest types are trusted; other items such as "a.woff" fall
			// through to the name-based guess.
			if (item != null && (CONTENT_TYPE_TEXT_HTML.equals(item.getMediaType()) || "application/xhtml+xml".equals(item.getMediaType()))) {
				contentType = item.getMediaType();
			}
			else {
				contentType = URLConnection.guessContentTypeFromName(path);
			}
		}
		// E.g. "f.woff" in extension mode leaves contentType null here and gets
		// application/font-woff from the table.
		if (contentType == null) {
			String fileExtension = getExtension(path);
			if (fileExtension != null && CORE_MEDIA_TYPES.containsKey(fileExtension)) {
				contentType = CORE_MEDIA_TYPES.get(fileExtension);
			}
		}
		// An unknown extension or empty result becomes text/html.
		return TextUtils.isEmpty(contentType) ? CONTENT_TYPE_TEXT_HTML : contentType;
	}

	/**
	 * Returns the lower-cased text after the last dot, e.g. "Style.CSS" gives "css", or null when
	 * there is no dot; a null name is caught and also gives null.
	 */
	private String getExtension(String filename) {
		try {
			return filename.contains(".") ? filename.substring(filename.lastIndexOf(".") + 1).toLowerCase(Locale.getDefault()) : null;
		} catch (Exception ignore) {
			return null;
		}
	}
	
}
