/*
 * Builds the table of contents and page list from an NCX document through SAX events. A navMap
 * start opens a "toc" Nav and a pageList start opens a "page-list" Nav. Within either, each text
 * element and the content element that follows it are paired into one Item. The first of the pair
 * creates the Item, and the second fills in the rest and appends it. When the container element
 * closes, the Nav is stored in the NavigationDocument as its toc or page list.
 */
package com.mitabex.epub.handler;

import com.mitabex.epub.EpubParser;
import com.mitabex.epub.model.NavigationDocument;
import com.mitabex.util.NamoUtil;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NavigationDocumentNcxHandler extends EpubSAXHandler {

    private NavigationDocument navigationDocument;

    public NavigationDocumentNcxHandler(EpubParser.ParseMode mode, NavigationDocument navigationDocument) {
        super(mode);
        this.navigationDocument = navigationDocument;
    }

    /**
     * Nesting depth of navPoint inside a toc. It starts at -1, so a top-level navPoint is 0 and a
     * navPoint inside it is 1.
     */
    private int level;
    private String currentEpubType;
    private NavigationDocument.Nav nav;
    private List<NavigationDocument.Nav.Item> navItems;
    /**
     * Holds a half-built Item between its text and its content. It is null when no pair is open.
     */
    private NavigationDocument.Nav.Item navItem;


    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        this.level = -1;
    }

    @Override
    public void startElement(String uri, String name, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, name, qName, attributes);

        if ("navMap".equals(name)) {
            this.currentEpubType = "toc";
            this.nav = new NavigationDocument.Nav();
            this.nav.setEpubType(this.currentEpubType);
            this.navItems = nav.getItems();
        } else if ("pageList".equals(name)) {
            this.currentEpubType = "page-list";
            this.nav = new NavigationDocument.Nav();
            this.nav.setEpubType(this.currentEpubType);
            this.navItems = nav.getItems();
        } else if (this.nav != null && "toc".equals(this.nav.getEpubType()) && "navPoint".equals(name)) {
            // Depth changes only inside a toc, so navPoints elsewhere do not shift the levels.
            ++this.level;
        } else if ("text".equals(name)) {
            // Text collection starts here and stops when a text element closes inside a Nav.
            builder = new StringBuilder();
        } else if ("content".equals(name)) {
            String src = null;
            String encodedSrc = null;
            // A blank or missing src leaves both href fields null. Otherwise src is resolved
            // against the navigation document's full path, then run through decodeHref, and the
            // encoded form is stored as well.
            if (NamoUtil.isEmpty(this.trim(attributes, "src")) == false) {
                src = NamoUtil.decodeHref(NamoUtil.resolve(this.navigationDocument.getFullPath(), this.trim(attributes, "src")));
                encodedSrc = NamoUtil.encode(src);
            }
            if (this.nav != null) {
                // An open Item means its text already arrived, so this content completes it. Its
                // index is the list size before adding, giving 0, 1, 2 in order.
                if (this.navItem != null) {
                    this.navItem.setHref(src);
                    this.navItem.setIndex(this.navItems.size());
                    this.navItem.setEncodedHref(encodedSrc);
                    if ("toc".equals(this.currentEpubType))
                        this.navItem.setLevel(this.level);
                    this.navItems.add(this.navItem);
                    this.navItem = null;
                } else {
                    // Content that comes before its text starts the Item, and the closing text
                    // element then completes it.
                    this.navItem = new NavigationDocument.Nav.Item();
                    this.navItem.setHref(src);
                    this.navItem.setEncodedHref(encodedSrc);
                }
            }
        }
    }

    @Override
    public void endElement(String uri, String name, String qName) throws SAXException {
        super.endElement(uri, name, qName);
        // Text outside a navMap or pageList, such as a title, never pairs with an Item. Its
        // builder is not cleared here.
        if (this.nav != null && "text".equals(qName)) {
            if (this.navItem != null) {
                this.navItem.setValue(builder.toString());
                this.navItem.setIndex(this.navItems.size());
                if ("toc".equals(this.currentEpubType))
                    this.navItem.setLevel(this.level);
                this.navItems.add(this.navItem);
                this.navItem = null;
            } else {
                this.navItem = new NavigationDocument.Nav.Item();
                this.navItem.setValue(builder.toString());
            }
            this.builder = null;
        } else if (this.nav != null && "toc".equals(this.nav.getEpubType()) && "navPoint".equals(qName)) {
            // Decrements at each toc navPoint close to match the increment at its start. For
            // example, after navMap > navPoint > navPoint closes, level is back to -1.
            this.level--;
        } else if ("pageList".equals(qName) || "navMap".equals(qName)) {
            if (this.nav != null) {
                if ("toc".equals(this.nav.getEpubType())) {
                    this.navigationDocument.setToc(this.nav);
                } else if ("page-list".equals(this.nav.getEpubType())) {
                    this.navigationDocument.setPageList(this.nav);
                }
                // Clearing nav makes text and content that come after the container close be
                // ignored.
                this.nav = null;
                this.navItems = null;
            }
        }
    }

    /**
     * Trims each chunk, drops empty ones and joins the rest with one space, so "  Intro " followed
     * by " text" gives "Intro text".
     */
    @Override
    void buildCharacters(char[] ch, int start, int length) {
        String value = new String(ch, start, length).trim();
        if (value.length() > 0) {
            if (this.builder.length() > 0) {
                this.builder.append(" ");
            }
            this.builder.append(value);
        }
    }
}
