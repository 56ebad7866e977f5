/*
 * Reads an EPUB package (OPF) document with a namespace-aware DOM parser and fills the supplied
 * PackageDocument with the package attributes, metadata, manifest, spine, guide landmarks and
 * bindings. parse walks the children of the package element in document order and hands each
 * section to parseMetadata, parseManifest or parseSpine. These methods share state through fields:
 * the rendition defaults gathered from metadata and the item map built from the manifest are read
 * by parseSpine when it runs, so those sections need to come before the spine. Every structural
 * rule reported through message throws at once. As a last step, parse chooses an NCX or XHTML
 * navigation document according to the package version.
 */
package com.mitabex.epub.handler;

import android.text.TextUtils;

import com.mitabex.epub.EpubException;
import com.mitabex.epub.EpubParser;
import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.MultiMap;
import com.mitabex.epub.model.NavigationDocument;
import com.mitabex.epub.model.OcfAbstractContainer;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.PackageDocument.Manifest;
import com.mitabex.epub.model.PackageDocument.Manifest.Item;
import com.mitabex.epub.model.PackageDocument.Metadata;
import com.mitabex.epub.model.PackageDocument.Spine;
import com.mitabex.epub.model.PackageDocument.Spine.Itemref;
import com.mitabex.epub.model.attr.RenditionFlow;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.epub.model.attr.RenditionOrientation;
import com.mitabex.epub.model.attr.RenditionSpread;
import com.mitabex.epub.model.attr.RenditionViewport;
import com.mitabex.epub.model.attr.Version;
import com.mitabex.util.NamoUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PackageDocumentHandler extends EpubDOMHandler {

	private PackageDocument packageDocument;
	/**
	 * Scratch objects for the element being read in parseMetadata; they are set back to null after
	 * each element, so a later element can never pick up an earlier one.
	 */
	private PackageDocument.Metadata.DcmesElement dcmesElement;
	private PackageDocument.Metadata.Meta meta;
	private PackageDocument.Bindings bindings;
	/**
	 * Live map of the manifest's items, keyed by id; parseSpine looks up each itemref's idref
	 * here.
	 */
	private Map<String, PackageDocument.Manifest.Item> items;
	private List<PackageDocument.Spine.Itemref> itemrefs;
	private NavigationDocument.Nav landmarks;
	private List<NavigationDocument.Nav.Item> landmarksItems;

	/**
	 * Live collections owned by the package metadata; parseMetadata appends to them directly.
	 */
	private MultiMap<Metadata.DcmesElement.Name, Metadata.DcmesElement> dcmesElements;
	private MultiMap<String, Metadata.Meta> metas;

	/**
	 * Package-wide rendition defaults. The constructor and rendition metas can override them, and
	 * parseSpine copies the values current at that moment into every itemref.
	 */
	private RenditionLayout globalRenditionLayout = RenditionLayout.getDefault();
	private RenditionOrientation globalRenditionOrientation = RenditionOrientation.getDefault();
	private RenditionSpread globalRenditionSpread = RenditionSpread.getDefault();
	private RenditionFlow globalRenditionFlow = RenditionFlow.getDefault();
	private RenditionViewport globalRenditionViewport = new RenditionViewport();
	/**
	 * Viewports from rendition:viewport metas that carry a refines target, keyed by the itemref id
	 * with its leading '#' removed.
	 */
	private Map<String, RenditionViewport> renditionViewportMap = new HashMap<String, RenditionViewport>();

	/**
	 * Only NONE and IN are set in this handler; a value still at NONE after parsing means the
	 * section never appeared, which is reported as an error.
	 */
	private EpubSAXHandler.Status metadataStatus = EpubSAXHandler.Status.NONE;
	private EpubSAXHandler.Status manifestStatus = EpubSAXHandler.Status.NONE;
	private EpubSAXHandler.Status spineStatus = EpubSAXHandler.Status.NONE;
	/**
	 * Counts itemrefs not marked linear="no". parse resets it, and parseSpine requires at least
	 * one.
	 */
	private int linearItemrefCount;

	/**
	 * Href of the last manifest item with the NCX media type, or the href from the spine's toc
	 * attribute when no such item exists.
	 */
	private String navigation2Path;
	/**
	 * Href of the last manifest item whose properties include "nav".
	 */
	private String navigation3Path;

	/**
	 * When the container supplies iBooks display options, their layout and spread replace the
	 * built-in defaults; rendition metas read later can still override them.
	 */
	public PackageDocumentHandler(EpubParser.ParseMode mode, Epub epub, PackageDocument packageDocument) {
		super(mode);

		this.packageDocument = packageDocument;

		OcfAbstractContainer.IbooksDisplayOptions ibooksDisplayOptions = epub.getOcfAbstractContainer().getIbooksDisplayOptions();
		if(ibooksDisplayOptions != null) {
			this.globalRenditionLayout = ibooksDisplayOptions.getRenditionLayout();
			this.globalRenditionSpread = ibooksDisplayOptions.getRenditionSpread();
		}
	}

	/**
	 * Any failure inside the try, including EpubRuntimeException thrown by message during a
	 * section parse, is wrapped in an EpubParseException with the original as its cause. The
	 * checks that follow the try throw the runtime exception unwrapped.
	 */
	public void parse(InputStream is) throws EpubException {
		linearItemrefCount = 0;
		NodeList nodeList;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// Refuse external entities where the parser supports it
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException ignored) {
			}
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Element rootElement = null;

			Document doc = builder.parse(is);

			// Every element child of the document named "package" is taken in turn, so the last
			// one wins; when none exists the status checks below fail because no section was
			// parsed.
			nodeList = doc.getChildNodes();
			for(int i = 0; i < nodeList.getLength(); i++){
				if(nodeList.item(i).getNodeType() == Node.ELEMENT_NODE){
					if(nodeList.item(i).getLocalName().equals("package")){
						rootElement = (Element) nodeList.item(i);
					}
				}
			}

			if(rootElement != null) {
				packageDocument.setVersion(trim(rootElement, "version"));
				packageDocument.setUniqueIdentifier(trim(rootElement, "unique-identifier"));
				packageDocument.setPrefix(trim(rootElement, "prefix"));
				packageDocument.setXmlLang(trim(rootElement, "xml:lang"));
				packageDocument.setDir(trim(rootElement, "dir"));
				packageDocument.setId(trim(rootElement, "id"));

				nodeList = rootElement.getChildNodes();
				for (int i = 0; i < nodeList.getLength(); i++) {
					if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element) nodeList.item(i);

						// Sections are handled in document order, which is why the order of
						// metadata, manifest and spine matters for the shared fields.
						if ("metadata".equals(element.getLocalName())) {
							parseMetadata(element);
						} else if ("manifest".equals(element.getLocalName())) {
							parseManifest(element);
						} else if ("spine".equals(element.getLocalName())) {
							parseSpine(element);

						} else if ("guide".equals(element.getLocalName())) {
							// An EPUB 2 guide becomes a landmarks nav: each reference's type,
							// resolved and decoded href, and title fill one item, and its index is
							// its position in the list.
							landmarks = new NavigationDocument.Nav();
							landmarks.setEpubType("landmarks");
							landmarksItems = landmarks.getItems();

							NodeList guideList = element.getChildNodes();
							for (int j = 0; j < guideList.getLength(); j++) {
								if (guideList.item(j).getNodeType() == Node.ELEMENT_NODE) {
									Element guideElement = (Element) guideList.item(j);
									if (guideElement.getLocalName().equals("reference")) {
										NavigationDocument.Nav.Item landmarksItem = new NavigationDocument.Nav.Item();
										landmarksItem.setEpubType(trim(guideElement, "type"));
										landmarksItem.setHref(NamoUtil.decodeHref(NamoUtil.resolve(packageDocument.getFullPath(), trim(guideElement, "href"))));
										landmarksItem.setValue(trim(guideElement, "title"));
										landmarksItem.setIndex(landmarksItems.size());

										landmarksItems.add(landmarksItem);
									}
								}
							}

							packageDocument.getNavigationDocument().setLandmarks(landmarks);

							// Cleared so that the next guide section, if any, starts from a fresh
							// nav.
							landmarks = null;
							landmarksItems = null;
						} else if ("bindings".equals(element.getLocalName())) {
							bindings = new PackageDocument.Bindings();
							packageDocument.setBindings(bindings);

							NodeList bindingElementList = element.getChildNodes();
							for (int j = 0; j < bindingElementList.getLength(); j++) {
								if (bindingElementList.item(j).getNodeType() == Node.ELEMENT_NODE) {
									Element mediaTypeElem = (Element) bindingElementList.item(j);

									if (mediaTypeElem.getLocalName().equals("mediaType")) {
										PackageDocument.Bindings.MediaType mediaType = new PackageDocument.Bindings.MediaType(
												trim(mediaTypeElem, "media-type"), trim(mediaTypeElem, "handler")
										);
										// Keyed by media type, so a later mediaType with the same
										// media-type replaces an earlier one.
										bindings.getMediaTypes().put(mediaType.getMediaType(), mediaType);
									}
								}
							}
						}
					}
				}

			}
		} catch (Exception e) {
			EpubException.EpubParseException parseException = new EpubException.EpubParseException("An Error has occurred when parsing PackageDocument.");
			parseException.initCause(e);
			throw parseException;
		}


		// These checks run only after a successful parse; a missing section throws through
		// message.
		if(metadataStatus == EpubSAXHandler.Status.NONE) {
			message("'package' must have a 'metadata' element.");
		}

		if(manifestStatus == EpubSAXHandler.Status.NONE) {
			message("'package' must have a 'manifest' element.");
		}

		if(spineStatus == EpubSAXHandler.Status.NONE) {
			message("'package' must have a 'spine' element.");
		}

		String toc = packageDocument.getSpine().getToc();
		// Falls back to the spine's toc attribute only when no manifest item had the NCX media
		// type; an unknown toc id leaves the path null.
		if(navigation2Path == null && toc != null) {
			PackageDocument.Manifest.Item tocItem = packageDocument.getManifest().getItems().get(toc);
			navigation2Path = tocItem != null ? tocItem.getHref() : null;
		}

		String fullPath = null;
		NavigationDocument.FileType fileType = NavigationDocument.FileType.NCX;

		// Version 3.0 prefers the XHTML nav and falls back to NCX; version 2.0 does the reverse.
		// Any other version leaves the navigation document untouched, as does a null chosen path.
		switch (packageDocument.getVersion()) {
			case V_3_0:
				if (navigation3Path != null) {
					fullPath = navigation3Path;
					fileType = NavigationDocument.FileType.XHTML;
				} else {
					fullPath = navigation2Path;
					fileType = NavigationDocument.FileType.NCX;
				}
				break;
			case V_2_0:
				if (navigation2Path != null) {
					fullPath = navigation2Path;
					fileType = NavigationDocument.FileType.NCX;
				} else {
					fullPath = navigation3Path;
					fileType = NavigationDocument.FileType.XHTML;
				}
				break;
			default:
				break;
		}

		if(fullPath != null) {
			NavigationDocument navigationDocument = packageDocument.getNavigationDocument();
			navigationDocument.setFullPath(fullPath);
			navigationDocument.setFileType(fileType);
		}
	}

	private void parseMetadata(Element metadataElement) {
		Metadata _metadata = packageDocument.getMetadata();
		metadataStatus = EpubSAXHandler.Status.IN;

		// The multimaps are fetched once and then mutated in place, so the results land directly
		// in the package metadata.
		dcmesElements = _metadata.getDcmesElements();
		metas = _metadata.getMetas();

		Element element;
		NodeList nodeList = metadataElement.getChildNodes();
		for(int i = 0; i < nodeList.getLength(); i++){
			if (nodeList.item(i) instanceof Element) {
				element = (Element) nodeList.item(i);

				// Elements with the "dc" prefix keep their id, xml:lang and dir. An element is
				// stored only when its local name resolves to a known DCMES name, and its index is
				// its position among elements of that name, so a second dc:title gets index 1.
				if("dc".equals(element.getPrefix())) {
					String name = element.getLocalName();

					dcmesElement = new PackageDocument.Metadata.DcmesElement(name);
					dcmesElement.setId(trim(element, "id"));
					dcmesElement.setXmlLang(trim(element, "xml:lang"));
					dcmesElement.setDir(trim(element, "dir"));

					if(dcmesElement.getName() != null) {
						dcmesElement.setValue(trim(element));
						ArrayList<Metadata.DcmesElement> list = dcmesElements.get(dcmesElement.getName());
						dcmesElement.setIndex(list.size());
						list.add(dcmesElement);
					}

					dcmesElement = null;
				}
				else if(element.getLocalName().equals("meta")) {
					String property = trim(element, "property");

					// In strict mode, a version 3.0 package must give every meta a property
					// attribute; this throws rather than skipping the element.
					if(mode == EpubParser.ParseMode.STRICT && packageDocument.getVersion() == Version.V_3_0) {
						if(property == null) {
							message("'meta' must have 'property' attribute.");
						}
					}

					// A 3.0 style meta takes its value from the element text. Otherwise an EPUB 2
					// style meta uses name as the property and the content attribute as the value.
					if(property != null) {
						meta = new PackageDocument.Metadata.Meta(property);
						meta.setValue(trim(element));
					}
					else {
						String nameValue = trim(element, "name");
						if(nameValue != null) {
							meta = new PackageDocument.Metadata.Meta(nameValue);
							meta.setValue(trim(element, "content"));
						}
					}

					if(meta != null) {
						meta.setRefines(trim(element, "refines"));
						meta.setId(trim(element, "id"));
						meta.setScheme(trim(element, "scheme"));
					}

					// A meta with neither 'property' nor 'name' is skipped
					if(meta == null) {
						continue;
					}

					// Metas are grouped by property. A rendition property then updates the
					// package-wide default, so a later meta with the same property overrides an
					// earlier one.
					metas.get(meta.getProperty()).add(meta);

					if("rendition:layout".equals(meta.getProperty())) {
						globalRenditionLayout = RenditionLayout.getEnum(meta.getValue());
					}
					if("rendition:orientation".equals(meta.getProperty())) {
						globalRenditionOrientation = RenditionOrientation.getEnum(meta.getValue());
					}
					if("rendition:spread".equals(meta.getProperty())) {
						globalRenditionSpread = RenditionSpread.getEnum(meta.getValue());
					}
					if("rendition:flow".equals(meta.getProperty())) {
						globalRenditionFlow = RenditionFlow.getEnum(meta.getValue());
					}
					if("rendition:viewport".equals(meta.getProperty())) {
						// A viewport meta without refines mutates the shared global viewport
						// object in place. One with refines="#p1" is stored under "p1" for the
						// itemref whose id is p1.
						if(TextUtils.isEmpty(meta.getRefines())) {
							globalRenditionViewport.set(NamoUtil.parseRenditionViewport(meta.getValue()));
						}
						else {
							renditionViewportMap.put(meta.getRefines().replaceFirst("^#", ""), NamoUtil.parseRenditionViewport(meta.getValue()));
						}
					}

					meta = null;
				}
				else {
					// An unprefixed element whose local name maps to a DCMES name is still
					// accepted, but only its value is recorded; id, xml:lang and dir are not read.
					if(Metadata.DcmesElement.Name.getEnum(element.getLocalName()) != null) {
						dcmesElement = new PackageDocument.Metadata.DcmesElement(element.getLocalName());

						if(dcmesElement.getName() != null) {
							dcmesElement.setValue(trim(element));
							ArrayList<Metadata.DcmesElement> list = dcmesElements.get(dcmesElement.getName());
							dcmesElement.setIndex(list.size());
							list.add(dcmesElement);
						}
					}
				}

			}
		}

		// Strict mode requires at least one identifier, title and language, and for version 3.0 at
		// least one meta.
		if(mode == EpubParser.ParseMode.STRICT) {
			if(dcmesElements.get(Metadata.DcmesElement.Name.IDENTIFIER).isEmpty()) {
				message("'metadata' must include at least one 'dc:identifier' element.");
			}
			if(dcmesElements.get(Metadata.DcmesElement.Name.TITLE).isEmpty()) {
				message("'metadata' must include at least one 'dc:title' element.");
			}
			if(dcmesElements.get(Metadata.DcmesElement.Name.LANGUAGE).isEmpty()) {
				message("'metadata' must include at least one 'dc:language' element.");
			}
			if(packageDocument.getVersion() == Version.V_3_0 && metas.isEmpty()) {
				message("'metadata' must include at least one 'meta' element.");
			}
		}
	}

	private void parseManifest(Element element) {
		Manifest manifest = packageDocument.getManifest();
		manifestStatus = EpubSAXHandler.Status.IN;

		manifest.setId(trim(element, "id"));
		// Each item's href is resolved against the package document's path and decoded, and the
		// encoded form is stored alongside it. The index is the insertion order, which assumes the
		// id-keyed map keeps that order.
		items = manifest.getItems();

		NodeList elementList = element.getChildNodes();
		for(int i = 0; i < elementList.getLength(); i++){
			if (elementList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				final Element e = (Element) elementList.item(i);
				if(e.getLocalName().equals("item")) {
					Item item = new Item(
							trim(e, "id"),
							NamoUtil.decodeHref(NamoUtil.resolve(packageDocument.getFullPath(), trim(e, "href"))),
							trim(e, "media-type")
					);
					item.setFallback(trim(e, "fallback"));
					item.setMediaOverlay(trim(e, "media-overlay"));
					item.setEncodedHref(NamoUtil.encode(item.getHref()));
					item.setIndex(items.size());
					// The fixed step 4 assumes the manifest is the second element child of
					// package. Item steps are even, (index+1)*2, so the third item (index 2) with
					// id "c1" gets "epubcfi(/4/6[c1]!)".
					item.setCfi(generateCfi(4, (item.getIndex() + 1) * 2, item.getId()));

					// A duplicate id replaces the earlier item in the map, although the index
					// still counts the earlier one.
					items.put(item.getId(), item);

					if ("application/x-dtbncx+xml".equals(item.getMediaType())) {
						navigation2Path = item.getHref();
					}

					String propertiesString = trim(e, "properties");
					if (propertiesString != null) {
						// Unknown tokens and the empty strings produced by repeated spaces are
						// ignored. For example "cover-image svg" gives 1|0x20 = 0x21.
						String[] properties = propertiesString.split(" ");
						// Bit flags, one per known manifest item property
						int properties_ = 0;
						for (String s : properties) {
							if ("cover-image".equals(s)) {
								properties_ |= 1;
							} else if ("mathml".equals(s)) {
								properties_ |= 2;
							} else if ("nav".equals(s)) {
								properties_ |= 4;
								navigation3Path = item.getHref();
							} else if ("remote-resources".equals(s)) {
								properties_ |= 8;
							} else if ("scripted".equals(s)) {
								properties_ |= 0x10;
							} else if ("svg".equals(s)) {
								properties_ |= 0x20;
							} else if ("switch".equals(s)) {
								properties_ |= 0x40;
							}
						}
						item.setProperties(properties_);
					}
				}
			}
		}

		if(items.isEmpty()) {
			message("'manifest' must include at least one 'item' element.");
		}
	}

	private void parseSpine(Element element) {
		// Needs parseManifest to have filled items first, because every itemref resolves its idref
		// through that map.
		Spine spine = packageDocument.getSpine();
		spineStatus = EpubSAXHandler.Status.IN;

		spine.setId(trim(element, "id"));
		spine.setToc(trim(element, "toc"));
		spine.setPageProgressionDirection(trim(element, "page-progression-direction"));
		itemrefs = spine.getItemrefs();

		NodeList elementList = element.getChildNodes();
		for(int i = 0; i < elementList.getLength(); i++){
			if (elementList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				final Element e = (Element) elementList.item(i);
				if(e.getLocalName().equals("itemref")) {
					Itemref itemref = new Itemref(trim(e, "idref"));
					// Any value other than "no" (case-insensitive), including a missing attribute,
					// counts as linear.
					itemref.setLinear(!"no".equalsIgnoreCase(trim(e, "linear")));
					itemref.setId(trim(e, "id"));
					itemref.setRenditionLayout(globalRenditionLayout);
					itemref.setRenditionOrientation(globalRenditionOrientation);
					itemref.setRenditionSpread(globalRenditionSpread);
					itemref.setRenditionFlow(globalRenditionFlow);
					itemref.setItem(items.get(itemref.getIdref()));
					itemref.setIndex(itemrefs.size());
					// Step 6 assumes the spine is the third element child of package; the first
					// itemref gets step 2.
					itemref.setCfi(generateCfi(6, (itemref.getIndex() + 1) * 2, itemref.getId()));

					// An itemref id with a viewport meta refining it gets that viewport; every
					// other itemref shares the single global viewport object.
					if(!TextUtils.isEmpty(itemref.getId()) && renditionViewportMap.containsKey(itemref.getId())) {
						itemref.setRenditionViewport(renditionViewportMap.get(itemref.getId()));
					}
					else {
						itemref.setRenditionViewport(globalRenditionViewport);
					}

					if(itemref.isLinear()) {
						linearItemrefCount++;
					}

					String propertiesString = trim(e, "properties");
					if(propertiesString != null) {
						String[] properties = propertiesString.split(" ");
						// Values follow the property name and a '-' separator
						for(String s : properties) {
							if(s.startsWith("rendition:layout")) {
								itemref.setRenditionLayout(s.substring(17));
							}
							else if(s.startsWith("rendition:orientation")) {
								itemref.setRenditionOrientation(s.substring(22));
							}
							else if(s.startsWith("rendition:spread")) {
								itemref.setRenditionSpread(s.substring(17));
							}
							else if(
									"rendition:page-spread-center".equals(s) ||
											"page-spread-left".equals(s) ||
											"page-spread-right".equals(s)
									) {
								itemref.setPageSpread(s);
							}
							else if(s.startsWith("rendition:flow")) {
								itemref.setRenditionFlow(s.substring(15));
							}
						}
					}

					itemrefs.add(itemref);
				}
			}
		}

		if(linearItemrefCount == 0) {
			message("'spine' must include at least one 'itemref(linear=yes)' elements.");
		}
	}

	/**
	 * Reports a rule violation by throwing immediately, so parsing stops at the first broken rule
	 * rather than collecting them.
	 */
	private void message(String message) {
		throw new EpubException.EpubRuntimeException(new EpubException(message));
	}

	/**
	 * Without an id the bracketed id assertion is left out, giving for example "epubcfi(/6/4!)".
	 */
	private String generateCfi(int packageDocumentIndex, int index, String id) {
		if(id == null) {
			return "epubcfi(/" + packageDocumentIndex + "/" + index + "!)";
		}
		else {
			return "epubcfi(/" + packageDocumentIndex + "/" + index + "[" + cfiCharacterEscape(id) + "]!)";
		}
	}

	/**
	 * The caret is doubled first so that the carets added for the other characters are not escaped
	 * again; "a[1]" becomes "a^[1^]".
	 */
	private String cfiCharacterEscape(String str) {
		String res = str.replace("^", "^^");
		res = res.replace("[", "^[");
		res = res.replace("]", "^]");
		res = res.replace(",", "^,");
		res = res.replace(";", "^;");
		return res;
	}

}
