/*
 * SAX handler that turns outline elements of an XML document into a flat list of PDFViewerToc
 * entries in document order, each holding page, title, open flag and nesting depth. Once parsing
 * ends, getPdfTocList returns the collected list.
 */
package com.mileno.B2BLib.ebook0010.handler;

import com.mileno.B2BLib.ebook0010.model.PDFViewerToc;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PdfTocXmlHandler extends DefaultHandler {
	private ArrayList<PDFViewerToc> list = new ArrayList<PDFViewerToc>();
	private int depth = 0;

	@Override
	public void startElement(String namespace, String localName, String qName, Attributes atts) throws SAXException {
		// Counts every element, not only outlines, so an outline directly under the root element
		// gets depth 2.
		depth++;
		if (localName.equals("outline")) {
			PDFViewerToc toc = new PDFViewerToc();
			toc.setPage(Integer.parseInt(atts.getValue("page")));
			toc.setTitle(atts.getValue("title"));
			toc.setOpen("1".equals(atts.getValue("open")));
			toc.setDepth(depth);
			list.add(toc);
		}
	}

	@Override
	public void endElement(String namespace, String localName, String qName) throws SAXException {
		depth--;
	}

	public ArrayList<PDFViewerToc> getPdfTocList() {
		return list;
	}
}
