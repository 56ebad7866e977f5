/*
 * Base for SAX handlers: holds the parse mode, trims attribute values through NamoUtil, and
 * collects character data into builder while builder is non-null.
 */
package com.mitabex.epub.handler;

import com.mitabex.epub.EpubParser;
import com.mitabex.util.NamoUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EpubSAXHandler extends DefaultHandler {

    protected enum Status {
        NONE, IN, OUT
    }

    protected EpubParser.ParseMode mode;
    protected StringBuilder builder;

    public EpubSAXHandler(EpubParser.ParseMode mode) {
        this.mode = mode;
    }

    protected String trim(Attributes attributes, String key) {
        return NamoUtil.getTrimmedValue(attributes, key);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // Subclasses start collecting by assigning a new builder and stop by setting it to null.
        if ( builder != null )
            this.buildCharacters(ch, start, length);
    }

    /**
     * Package-private hook that subclasses can override to change how chunks are joined.
     */
    void buildCharacters(char[] ch, int start, int length) {
        builder.append(ch, start, length);
    }
}
