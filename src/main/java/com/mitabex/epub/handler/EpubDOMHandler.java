/*
 * Base for DOM-based handlers: holds the parse mode and gives trimmed text or attribute values.
 */
package com.mitabex.epub.handler;

import com.mitabex.epub.EpubParser;
import com.mitabex.util.NamoUtil;

import org.w3c.dom.Element;

public class EpubDOMHandler {
    protected EpubParser.ParseMode mode;

    public EpubDOMHandler(EpubParser.ParseMode mode) {
        this.mode = mode;
    }

	protected String trim(Element e) {
		String value = e.getTextContent();
		// Empty text returns null; otherwise whitespace runs collapse to one space, so "  A\n  B "
		// becomes "A B".
		if (NamoUtil.isEmpty(value)) {
			return null;
		}

		return value.replaceAll("\\s+", " ").trim();
	}

	protected String trim(Element e, String qName) {
        // An absent attribute gives null, but a present attribute that is empty after trimming
        // gives "".
        if (e.hasAttribute(qName)) {
            return e.getAttribute(qName).trim();
        }

        return null;
    }
}
