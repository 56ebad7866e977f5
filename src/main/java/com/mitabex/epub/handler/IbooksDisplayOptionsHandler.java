/*
 * Reads display options through SAX events. A display_options element creates a fresh options
 * object, and each option inside it records its name attribute and starts collecting text. When an
 * element ends, text equal to exactly "true" sets PRE_PAGINATED layout for fixed-layout and BOTH
 * spread for open-to-spread. Other names and other values change nothing.
 */
package com.mitabex.epub.handler;

import com.mitabex.epub.EpubParser;
import com.mitabex.epub.model.OcfAbstractContainer;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.epub.model.attr.RenditionSpread;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class IbooksDisplayOptionsHandler extends EpubSAXHandler {

    /**
     * Stays null when no display_options element appears, and the getter then returns null. A
     * second display_options replaces the first object.
     */
    private OcfAbstractContainer.IbooksDisplayOptions ibooksDisplayOptions;

    public IbooksDisplayOptionsHandler(EpubParser.ParseMode mode) {
        super(mode);
    }

    /**
     * Set to IN at display_options and never reset, so option elements that come before it are
     * ignored.
     */
    private EpubSAXHandler.Status displayOptionsStatus = EpubSAXHandler.Status.NONE;

    private String optionName;

    public OcfAbstractContainer.IbooksDisplayOptions getIbooksDisplayOptions() {
        return ibooksDisplayOptions;
    }

    @Override
    public void startElement(String uri, String name, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, name, qName, attributes);
        if ("display_options".equals(name)) {
            this.ibooksDisplayOptions = new OcfAbstractContainer.IbooksDisplayOptions();
            displayOptionsStatus = EpubSAXHandler.Status.IN;
        } else if (displayOptionsStatus == EpubSAXHandler.Status.IN && "option".equals(name)) {
            this.builder = new StringBuilder();
            // An option without a name leaves optionName null, so its text is collected but never
            // used.
            this.optionName = this.trim(attributes, "name");
        }
    }

    @Override
    public void endElement(String uri, String name, String qName) throws SAXException {
        super.endElement(uri, name, qName);
        // The first element end after an option start is its own closing tag, and clearing
        // optionName makes later ends skip this block.
        if (this.optionName != null) {
            String value = this.builder.toString();
            // The text is compared as it stands, so surrounding whitespace or "TRUE" does not
            // count as true.
            if ("true".equals(value)) {
                if ("fixed-layout".equals(this.optionName)) {
                    this.ibooksDisplayOptions.setRenditionLayout(RenditionLayout.PRE_PAGINATED);
                } else if ("open-to-spread".equals(this.optionName)) {
                    this.ibooksDisplayOptions.setRenditionSpread(RenditionSpread.BOTH);
                }
            }
            this.optionName = null;
        }
    }

}
