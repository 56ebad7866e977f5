package com.mitabex.epub;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.mitabex.epub.model.PackageDocument.Spine.Itemref;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.epub.model.attr.RenditionViewport;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills in the rendition viewport of every non-reflowable itemref from its image size, its SVG
 * dimensions or its XHTML viewport meta.
 */
public class ViewportParser {

	// ======================================================
	// field
	// ======================================================

	private EpubProvider provider;
	private List<Itemref> itemrefs;

	// ======================================================
	// method
	// ======================================================

	public ViewportParser(EpubProvider provider, List<Itemref> itemrefs) {
		this.provider = provider;
		this.itemrefs = itemrefs;
	}

	public void destroy() {
		this.provider = null;
		this.itemrefs = null;
	}

	public void parse() {
		for (Itemref itemref : itemrefs) {
			if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE)
				continue;

			String mediaType = itemref.getItem().getMediaType().toLowerCase(Locale.ENGLISH);
			if (NamoUtil.isImageType(mediaType))
				new ImageParser().parse(itemref);
			else if ("image/svg+xml".equals(mediaType))
				new SVGParser().parse(itemref);
			else
				new XHTMLParser().parse(itemref);
		}
	}

	// ======================================================
	// inner class
	// ======================================================

	private class ImageParser {

		void parse(Itemref itemref) {
			InputStream is = null;

			try {
				is = new URL(provider.toContentUrl(itemref.getItem().getEncodedHref())).openStream();

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Only the header is read for width and height; no pixels are decoded. outWidth
				// and outHeight stay non-positive when decoding fails, which the check below
				// rejects.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);

				int width = options.outWidth;
				int height = options.outHeight;

				if (width > 0 && height > 0)
					itemref.setRenditionViewport(width, height);
			} catch (IOException e) {
				LogUtil.e(e);
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private class XHTMLParser {

		void parse(Itemref itemref) {
			InputStream is = null;

			try {
				is = new URL(provider.toContentUrl(itemref.getItem().getEncodedHref())).openStream();
				XMLReader reader = EpubParserImpl.newXMLReader();
				// External entities are not resolved, so parsing never fetches other resources.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				DefaultHandler handler = new DefaultHandler() {
					@Override
					public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
						super.startElement(uri, localName, qName, attributes);

						if (!"meta".equals(localName.toLowerCase(Locale.ENGLISH)))
							return;

						String name = attributes.getValue("name");

						// The name attribute is matched case-sensitively, so only "viewport" is
						// accepted.
						if (!"viewport".equals(name))
							return;

						String content = attributes.getValue("content");

						if (TextUtils.isEmpty(content))
							return;

						RenditionViewport renditionViewport = NamoUtil.parseRenditionViewport(content);
						if (renditionViewport.width > 0 && renditionViewport.height > 0) {
							itemref.setRenditionViewport(renditionViewport);
							// Throwing stops the parse at the first usable viewport, so the rest
							// of the document is not read.
							throw new SAXException();
						}
					}
				};
				reader.setContentHandler(handler);
				reader.parse(new InputSource(is));
			} catch (Exception e) {
				// SAXException is the stop signal used above and is not logged. Any SAX parse
				// error is swallowed the same way.
				if (!(e instanceof SAXException))
					LogUtil.e(e);
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private class SVGParser extends DefaultHandler {

		void parse(Itemref itemref) {
			InputStream is = null;

			try {
				is = new URL(provider.toContentUrl(itemref.getItem().getEncodedHref())).openStream();
				XMLReader reader = EpubParserImpl.newXMLReader();
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DefaultHandler handler = new DefaultHandler() {
					@Override
					public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
						super.startElement(uri, localName, qName, attributes);

						if (!"svg".equals(localName.toLowerCase(Locale.ENGLISH)))
							return;

						String viewBox = attributes.getValue("viewBox");

						if (!TextUtils.isEmpty(viewBox)) {
							// Matches four whitespace-separated unsigned integers. The size is
							// taken as third minus first and fourth minus second; for example, "10
							// 20 600 800" gives 590 x 780.
							Pattern pattern = Pattern.compile("(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)");
							Matcher m = pattern.matcher(viewBox);
							if (m.find()) {
								int w = parseInt(m.group(3)) - parseInt(m.group(1));
								int h = parseInt(m.group(4)) - parseInt(m.group(2));
								if (w > 0 && h > 0) {
									itemref.setRenditionViewport(w, h);
									throw new SAXException();
								}
							}
						}

						// Only plain integers are accepted: "600px" parses to 0 and is rejected.
						String width = attributes.getValue("width");
						String height = attributes.getValue("height");

						if (!TextUtils.isEmpty(width) && !TextUtils.isEmpty(height)) {

							int w = parseInt(width);
							int h = parseInt(height);
							if (w > 0 && h > 0) {
								itemref.setRenditionViewport(w, h);
								throw new SAXException();
							}

						}

						// Only the first svg element is examined; parsing stops there whether or
						// not a size was found.
						throw new SAXException();
					}

					// Returns 0 for unparsable input, which the positive-size checks treat as
					// absent.
					private int parseInt(String src) {
						try {
							return Integer.parseInt(src);
						} catch (Exception e) {
							return 0;
						}
					}
				};
				reader.setContentHandler(handler);
				reader.parse(new InputSource(is));
			} catch (Exception e) {
				if (!(e instanceof SAXException))
					LogUtil.e(e);
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
				}

			}
		}
	}
}
