/*
 * Parses an unpacked EPUB as an EpubTask, reading every file through content URLs that the
 * provider serves and filling an Epub model that is finally stored in the DB. parse() refuses keys
 * already in the DB, then starts the task; doInBackground runs the steps in a fixed order because
 * each depends on the one before. The container supplies rootfiles for the package documents, and
 * the package documents supply the navigation paths, spines and manifests used after them.
 * ParseMode.STRICT turns failures in the encryption, navigation and media-overlay steps into
 * errors, while other modes only log them. The result reaches the listener through onPostExecute.
 */
package com.mitabex.epub;

import android.content.Context;

import com.mitabex.epub.handler.ContainerHandler;
import com.mitabex.epub.handler.EncryptionHandler;
import com.mitabex.epub.handler.IbooksDisplayOptionsHandler;
import com.mitabex.epub.handler.NavigationDocumentNcxHandler;
import com.mitabex.epub.handler.NavigationDocumentXhtmlHandler;
import com.mitabex.epub.handler.PackageDocumentHandler;
import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.EpubCFI;
import com.mitabex.epub.model.NavigationDocument;
import com.mitabex.epub.model.OcfAbstractContainer;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

class EpubParserImpl extends EpubTask<Void, Void, EpubException> implements EpubParser {
    /**
     * The tag uses the EpubParser interface name, so log entries appear under that name rather
     * than this class's.
     */
    private static final String TAG = EpubParser.class.getSimpleName();

    /**
     * The model that every parse step fills in; destroy() sets it to null.
     */
    private Epub epub;
    private ParseMode mode;
    private EpubProviderImpl provider;
    private EpubDBImpl db;

    /**
     * Once set by destroy(), parse() returns without doing anything.
     */
    private boolean destroyed;
    private Listener listener;

    /**
     * The unzip path is the app's external files directory plus a per-key folder, so each key gets
     * its own directory; any provider that is not an EpubProviderImpl is rejected with an
     * EpubProviderException.
     */
    EpubParserImpl(Context context, String key, String fileFullPath, EpubProvider provider, ParseMode mode) throws EpubException {
        epub = new Epub(key);
        epub.setFilePath(fileFullPath);
        epub.setEncodedFilePath(NamoUtil.encode(fileFullPath));
        epub.setUnzipPath(new File(context.getExternalFilesDir(null), ".NamoEpubLibrary/epub/" + key).getAbsolutePath());
        if (provider instanceof EpubProviderImpl) {
            this.provider = (EpubProviderImpl) provider;
        } else {
            throw new EpubException.EpubProviderException("invalid provider instance.");
        }
        this.mode = mode;
        // Cast from the provider's getDB(), so the provider must return an EpubDBImpl or this line
        // throws ClassCastException.
        this.db = (EpubDBImpl) provider.getDB();
    }

    @Override
    public void destroy() {
        // After this, parse() is a no-op, and onPostExecute finds no listener, so no further
        // callbacks are made.
        destroyed = true;
        provider = null;
        listener = null;
        epub = null;
        db = null;
    }

    @Override
    public void parse(final Listener listener) {
        if (destroyed) {
            return;
        }
        this.listener = listener;
        // A key already stored means an earlier parse completed, because insertEpub is the last
        // step of doInBackground; the listener gets an error instead of a second parse.
        if (db.hasEpubKey(epub.getKey())) {
            if (listener != null) {
                listener.onParseError(this, new EpubException.EpubParseException("Already parsed. (" + epub.getFilePath() + ")"));
            }
        } else {
            if (listener != null) {
                listener.onParseStart(this);
            }
            run(false);
        }
    }

    @Override
    protected EpubException doInBackground(Void... params) {
        try {
            checkMimeType();
            parseContainer();
            parseEncryption();
            parseIbooksDisplayOptions();
            parsePackageDocument();
            parseNavigationDocument();
            parseMediaOverlay();
            for (PackageDocument packageDocument : epub.getPackageDocuments()) {
                // Viewport parsing runs once per package document over its spine itemrefs, after
                // navigation, and each parser is destroyed right after use.
                ViewportParser viewportParser = new ViewportParser(provider, packageDocument.getSpine().getItemrefs());
                viewportParser.parse();
                viewportParser.destroy();
            }
            // Only reached when no step threw, so the DB only ever holds fully parsed books.
            db.insertEpub(epub);
            // Copied to a local so that a destroy() clearing the field between the null check and
            // the call cannot cause a NullPointerException.
            Listener listener = this.listener;
            if (listener != null) {
                listener.onParseCompleteInBackground(this, epub);
            }
        } catch (EpubException epubException) {
            return epubException;
        }
        return null;
    }

    @Override
    protected void onPostExecute(EpubException epubException) {
        Listener listener = this.listener;
        if (listener != null) {
            // A null result from doInBackground means success.
            if (epubException == null) {
                listener.onParseComplete(this, epub);
            } else {
                listener.onParseError(this, epubException);
            }
        }
    }

    /**
     * Only the first line of the mimetype entry is read, trimmed and compared ignoring case, so
     * "APPLICATION/EPUB+ZIP " passes; an empty file (readLine returns null) also passes, while a
     * missing one fails to open and is wrapped as a parse error.
     */
    private void checkMimeType() throws EpubException {
        final String valueId = "application/epub+zip";
        BufferedReader bufferedReader = null;
        try {
            URL url = getFullURL("mimetype");
            bufferedReader = new BufferedReader(new InputStreamReader(url.openStream()));
            String value = bufferedReader.readLine();
            if (value != null) {
                if (!value.trim().equalsIgnoreCase(valueId)) {
                    throw new EpubException.EpubParseException("mimetype is not '" + valueId + "'.");
                }
            }
        } catch (EpubException epubException) {
            // Rethrown as is so the mismatch message is not wrapped inside the generic one below.
            throw epubException;
        } catch (Exception e) {
            throw new EpubException.EpubParseException("An Error has occurred when checking mimetype.", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Fills the container model, whose rootfiles drive parsePackageDocument. If getFullURL returns
     * null, openStream throws a NullPointerException, which the generic catch wraps.
     */
    private void parseContainer() throws EpubException {
        InputStream inputStream = null;
        try {
            XMLReader xmlReader = newXMLReader();
            xmlReader.setContentHandler(new ContainerHandler(mode, epub.getOcfAbstractContainer().getContainer()));
            URL url = getFullURL(OcfAbstractContainer.Container.PATH);
            inputStream = url.openStream();
            xmlReader.parse(new InputSource(inputStream));
        } catch (EpubException.EpubRuntimeException epubRuntimeException) {
            if (epubRuntimeException.getCause() instanceof EpubException) {
                throw (EpubException) epubRuntimeException.getCause();
            } else {
                throw epubRuntimeException;
            }
        } catch (Exception e) {
            throw new EpubException.EpubParseException("An Error has occurred when parsing container.", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The encryption model is stored only if the handler finishes. Outside STRICT mode any
     * failure, including a missing file, is only logged and leaves the encryption unset.
     */
    private void parseEncryption() throws EpubException {
        InputStream inputStream = null;
        try {
            OcfAbstractContainer.Encryption encryption = new OcfAbstractContainer.Encryption();
            URL url = getFullURL(OcfAbstractContainer.Encryption.PATH);
            inputStream = url.openStream();
            new EncryptionHandler(mode, encryption).parse(inputStream);
            epub.getOcfAbstractContainer().setEncryption(encryption);
        } catch (EpubException epubException) {
            if (mode == ParseMode.STRICT) {
                throw epubException;
            } else {
                if (epubException.getCause() != null) {
                    LogUtil.e(TAG, epubException.getCause());
                } else {
                    LogUtil.e(TAG, epubException);
                }
            }
        } catch (Exception e) {
            if (mode == ParseMode.STRICT) {
                throw new EpubException.EpubParseException("An Error has occurred when parsing encryption.", e);
            } else {
                LogUtil.e(TAG, e);
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Optional in every mode: any failure is swallowed and the display options are stored only
     * when parsing succeeds.
     */
    private void parseIbooksDisplayOptions() throws EpubException {
        InputStream inputStream = null;
        try {
            XMLReader xmlReader = newXMLReader();
            IbooksDisplayOptionsHandler ibooksDisplayOptionsHandler = new IbooksDisplayOptionsHandler(mode);
            xmlReader.setContentHandler(ibooksDisplayOptionsHandler);
            URL url = getFullURL(OcfAbstractContainer.IbooksDisplayOptions.PATH);
            inputStream = url.openStream();
            xmlReader.parse(new InputSource(inputStream));
            epub.getOcfAbstractContainer().setIbooksDisplayOptions(ibooksDisplayOptionsHandler.getIbooksDisplayOptions());
        } catch (Exception e) {
            // ignore
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Builds one PackageDocument per rootfile in container order; with zero rootfiles no package
     * documents exist and the later loops do nothing. A failure aborts the whole parse in every
     * mode.
     */
    private void parsePackageDocument() throws EpubException {
        List<OcfAbstractContainer.Container.Rootfile> rootfiles = epub.getOcfAbstractContainer().getContainer().getRootfiles();
        InputStream inputStream = null;
        try {
            List<PackageDocument> packageDocuments = epub.getPackageDocuments();
            for (OcfAbstractContainer.Container.Rootfile rootfile : rootfiles) {
                PackageDocument packageDocument = new PackageDocument(rootfile.getFullPath());
                packageDocument.setIndex(rootfile.getIndex());
                URL url = getFullURL(rootfile.getFullPath());
                inputStream = url.openStream();
                new PackageDocumentHandler(mode, epub, packageDocument).parse(inputStream);
                // Closed and nulled on each pass, so the finally block only closes a stream left
                // open by a failure.
                inputStream.close();
                inputStream = null;
                // Added only after its handler succeeded, so the list never holds a half-parsed
                // package document.
                packageDocuments.add(packageDocument);
            }
        } catch (EpubException.EpubRuntimeException epubRuntimeException) {
            if (epubRuntimeException.getCause() instanceof EpubException) {
                throw (EpubException) epubRuntimeException.getCause();
            } else {
                throw epubRuntimeException;
            }
        } catch (Exception e) {
            throw new EpubException.EpubParseException("An Error has occurred when parsing package document.", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * For each package document, parses its navigation document as XHTML or, for any other file
     * type, as NCX, then gives every nav item the index of the spine itemref it points to. The try
     * wraps the whole loop, so in lenient mode the first failure still skips the remaining package
     * documents.
     */
    private void parseNavigationDocument() throws EpubException {
        InputStream inputStream = null;
        try {
            // One reader is reused for all NCX files; a new content handler is set before each
            // parse.
            XMLReader xmlReader = newXMLReader();
            for (PackageDocument packageDocument : epub.getPackageDocuments()) {
                NavigationDocument navigationDocument = packageDocument.getNavigationDocument();
                if (navigationDocument.getFullPath() == null) {
                    if (mode == ParseMode.STRICT) {
                        throw new EpubException.EpubParseException("toc path must not be null");
                    } else {
                        continue;
                    }
                }
                URL url = getFullURL(navigationDocument.getFullPath());
                inputStream = url.openStream();
                if (navigationDocument.getFileType() == NavigationDocument.FileType.XHTML) {
                    new NavigationDocumentXhtmlHandler(mode, navigationDocument).parse(inputStream);
                } else {
                    xmlReader.setContentHandler(new NavigationDocumentNcxHandler(mode, navigationDocument));
                    xmlReader.parse(new InputSource(inputStream));
                }
                inputStream.close();
                inputStream = null;
                // Maps each spine item href to its itemref index; with duplicate hrefs the later
                // put wins. For example, spine a.xhtml(0), b.xhtml(1) gives {a.xhtml=0,
                // b.xhtml=1}.
                Map<String, Integer> itemrefIndexMap = new HashMap<String, Integer>();
                List<PackageDocument.Spine.Itemref> itemrefs = packageDocument.getSpine().getItemrefs();
                for (PackageDocument.Spine.Itemref itemref : itemrefs) {
                    itemrefIndexMap.put(itemref.getItem().getHref(), itemref.getIndex());
                }
                for (String key : navigationDocument.getNavMap().keySet()) {
                    for (NavigationDocument.Nav.Item navPointItem : navigationDocument.getNavMap().get(key).getItems()) {
                        Integer itemrefIndex = null;
                        // A fragment starting with "epubcfi(" is matched against each itemref's
                        // CFI; the loop does not stop at a match, so the last matching itemref
                        // wins, and an unparseable CFI leaves the index unset.
                        if (!NamoUtil.isEmpty(navPointItem.getFragment()) && navPointItem.getFragment().startsWith("epubcfi(")) {
                            EpubCFI epubCFI = null;
                            try {
                                epubCFI = new EpubCFI(navPointItem.getFragment());
                            } catch (EpubCFI.EpubCFIException e) {
                                // ignore
                            }
                            if (epubCFI != null) {
                                for (PackageDocument.Spine.Itemref itemref : itemrefs) {
                                    if (epubCFI.isSameIndirection(itemref.getCfi())) {
                                        itemrefIndex = itemref.getIndex();
                                    }
                                }
                            }
                        } else if (!NamoUtil.isEmpty(navPointItem.getHref())) {
                            // Otherwise the href, passed through NamoUtil.getPath, is looked up in
                            // the map; with the map above, a path of b.xhtml gives 1.
                            itemrefIndex = itemrefIndexMap.get(NamoUtil.getPath(navPointItem.getHref()));
                        }
                        // Items that resolve to no itemref get -1.
                        navPointItem.setItemrefIndex(itemrefIndex != null ? itemrefIndex : -1);
                    }
                }
            }
        } catch (EpubException.EpubRuntimeException epubRuntimeException) {
            // In lenient mode the cause is logged when present, and nav items handled before the
            // failure keep their indexes.
            if (mode == ParseMode.STRICT) {
                if (epubRuntimeException.getCause() instanceof EpubException) {
                    throw (EpubException) epubRuntimeException.getCause();
                } else {
                    throw epubRuntimeException;
                }
            } else {
                if (epubRuntimeException.getCause() != null) {
                    LogUtil.e(TAG, epubRuntimeException.getCause());
                } else {
                    LogUtil.e(TAG, epubRuntimeException);
                }
            }
        } catch (EpubException.EpubParseException epubException) {
            if (mode == ParseMode.STRICT) {
                throw epubException;
            } else {
                if (epubException.getCause() != null) {
                    LogUtil.e(TAG, epubException.getCause());
                } else {
                    LogUtil.e(TAG, epubException);
                }
            }
        } catch (Exception e) {
            if (mode == ParseMode.STRICT) {
                throw new EpubException.EpubParseException("An Error has occurred when parsing navigation document.", e);
            } else {
                LogUtil.e(TAG, e);
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * For every manifest item that names a media overlay, the SMIL item with that manifest id is
     * read as DOM. The first text element of each par is kept when its resolved and decoded src
     * contains the item's href, which is a substring test. The part after the last '#' of each
     * such src is joined with commas, so "ch1.xhtml#p1" and "ch1.xhtml#p2" give "p1,p2".
     */
    private void parseMediaOverlay() throws EpubException {
        for (PackageDocument packageDocument : epub.getPackageDocuments()) {
            Map<String, PackageDocument.Manifest.Item> itemMap = packageDocument.getManifest().getItems();
            for (String key : itemMap.keySet()) {
                PackageDocument.Manifest.Item item = itemMap.get(key);
                if (item.getMediaOverlay() != null) {
                    // If the overlay id is not in the manifest this is null, and the call below
                    // throws a NullPointerException, which the catch handles like any other
                    // failure.
                    PackageDocument.Manifest.Item smilItem = itemMap.get(item.getMediaOverlay());
                    List<String> fragments = new ArrayList<String>();
                    InputStream inputStream = null;
                    try {
                        inputStream = getFullURL(smilItem.getHref()).openStream();
                        Document document = NavigationDocumentXhtmlHandler.newDocumentBuilderFactory().newDocumentBuilder().parse(inputStream);
                        NodeList parList = document.getElementsByTagName("par");
                        for (int i = 0; i < parList.getLength(); i++) {
                            Element parElement = (Element) parList.item(i);
                            NodeList textList = parElement.getElementsByTagName("text");
                            if (textList.getLength() > 0) {
                                Element textElement = (Element) textList.item(0);
                                if (NamoUtil.decodeHref(NamoUtil.resolve(smilItem.getHref(), NamoUtil.trim(textElement, "src"))).contains(item.getHref())) {
                                    int index = NamoUtil.trim(textElement, "src").lastIndexOf("#");
                                    if (index >= 0) {
                                        fragments.add(NamoUtil.trim(textElement, "src").substring(index + 1));
                                    }
                                }
                            }
                        }
                        item.setMediaOverlayFragments(NamoUtil.join(fragments.toArray(new String[0]), ","));
                    } catch (Exception e) {
                        // Each item has its own try, so in lenient mode a failure only skips that
                        // item; STRICT stops at the first one.
                        if (mode == ParseMode.STRICT) {
                            throw new EpubException.EpubParseException("An Error has occurred when parsing media overlay.", e);
                        } else {
                            LogUtil.e(TAG, e);
                        }
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A namespace-aware reader, as on Android, so that handlers get local names; it never
     * fetches an external DTD or entity.
     */
    static XMLReader newXMLReader() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        // The features are set in order, so if one is unsupported its SAXException also skips the
        // setFeature calls after it.
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException ignored) {
            // feature not supported by this parser implementation
        }
        return reader;
    }

    /**
     * The whole path is URL-encoded as UTF-8 before the provider turns it into a content URL, so
     * "OEBPS/content.opf" is passed as "OEBPS%2Fcontent.opf". On an exception it returns null, and
     * the callers' openStream then throws a NullPointerException that their generic catches
     * handle.
     */
    private URL getFullURL(String path) {
        try {
            return new URL(provider.toContentUrl(URLEncoder.encode(path, "utf-8")));
        } catch (MalformedURLException | UnsupportedEncodingException ignore) {
            return null;
        }
    }

}
