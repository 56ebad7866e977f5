/*
 * Parses an XHTML navigation document into a DOM tree and turns every nav element into a Nav
 * stored under its epub:type. For each nav, the first direct h1–h6 child becomes the heading and
 * every direct ol child is walked by parseOl at level 0. Each direct span or a child of a list
 * item becomes an Item with its text, level, index and, for links, a resolved href. Nested lists
 * are followed only when the type is "toc", so other navs keep only their top-level entries. The
 * nav and navItems fields carry the current Nav into the recursive walk.
 */
package com.mitabex.epub.handler;

import com.mitabex.epub.EpubException;
import com.mitabex.epub.EpubParser;
import com.mitabex.epub.model.NavigationDocument;
import com.mitabex.util.NamoUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NavigationDocumentXhtmlHandler extends EpubDOMHandler {

    private NavigationDocument navigationDocument;

    public NavigationDocumentXhtmlHandler(EpubParser.ParseMode mode, NavigationDocument navigationDocument) {
        super(mode);
        this.navigationDocument = navigationDocument;
    }

    private NavigationDocument.Nav nav;
    private List<NavigationDocument.Nav.Item> navItems;

    public void parse(InputStream stream) throws EpubException {
        try {
            // A default factory is not namespace-aware, so "epub:type" and the tag names are
            // matched as written, prefix included.
            Document document = newDocumentBuilderFactory().newDocumentBuilder().parse(stream);

            NodeList navs = document.getElementsByTagName("nav");
            for (int i=0; i<navs.getLength(); i++) {
                Element nav = (Element) navs.item(i);
                    // A nav without epub:type gets a null type, and that null is also the key
                    // passed to setNav.
                    String epubType = this.trim(nav, "epub:type");
                    // A landmarks nav reuses the document's existing landmarks Nav when there is
                    // one. In every other case, nav is null here because it is reset at the end of
                    // each iteration.
                    if ("landmarks".equals(epubType))
                        this.nav = this.navigationDocument.getLandmarks();
                    if (this.nav == null)
                        this.nav = new NavigationDocument.Nav();
                    this.nav.setEpubType(epubType);
                    this.navItems = this.nav.getItems();

                    // handling h1 -h6
                    List<Element> elements = this.getDirectElementChildsByTagNames(nav, "h1", "h2", "h3", "h4", "h5", "h6", "ol");
                    boolean hasHeading = false;
                    for (Element element : elements) {
                        if (element.getNodeName() == null)
                            continue;
                        String nodeName = element.getNodeName().toLowerCase(Locale.ENGLISH);
                        // Only h1–h6 and ol reach this point, and "ol" is not in the string, so
                        // the first heading wins and any later headings are skipped.
                        if (hasHeading == false && "h1 h2 h3 h4 h5 h6".contains(nodeName)) {
                            this.nav.setHeading(trim(element));
                            hasHeading = true;
                            continue;
                        }

                        if ("ol".equals(nodeName)) {
                            this.parseOl(element, 0);
                        }

                    }

                this.navigationDocument.setNav(epubType, this.nav);
                // Resetting nav keeps the next nav element from adding items to this one.
                this.nav = null;
            }
        } catch (Exception e) {
            throw new EpubException.EpubParseException("An Error has occurred when parsing Navigation Document.");
        }
    }

    /**
     * Turns off each of the three listed parser features, skipping any that the implementation
     * rejects, and also turns off entity reference expansion.
     */
    public static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : features) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser implementation
            }
        }
        factory.setExpandEntityReferences(false);
        return factory;
    }

    /**
     * Items are appended in reading order: each list item's own span and a entries come first,
     * then its nested lists. Index therefore runs 0, 1, 2 across all levels of one Nav.
     */
    private void parseOl(Element ol, int level) {
        List<Element> lis = this.getDirectElementChildsByTagNames(ol, "li");

        for (Element li : lis) {
            List<Element> elements = this.getDirectElementChildsByTagNames(li, "span", "a");
            for (Element element : elements) {
                String nodeName = element.getNodeName().toLowerCase(Locale.ENGLISH);
                if ("span".equals(nodeName) == false && "a".equals(nodeName) == false)
                    continue;

                String value = this.trim(element);
                String href = null;
                String encodedHref = null;
                // Only a elements carry an href. A span keeps null href fields, and so does an a
                // whose href is absent or blank.
                if ("a".equals(nodeName)) {
                    if (element.hasAttribute("href")) {
                        href = this.trim(element, "href");
                        if (!NamoUtil.isEmpty(href)) {
                            // The href is resolved against the navigation document's full path
                            // before it is decoded and encoded, so it is relative to the package
                            // root rather than to this file.
                            href = NamoUtil.decodeHref(NamoUtil.resolve(navigationDocument.getFullPath(), href));
                            encodedHref = NamoUtil.encode(href);
                        }
                    }
                }

                NavigationDocument.Nav.Item navItem = new NavigationDocument.Nav.Item();
                navItem.setEpubType(this.trim(element, "epub:type"));
                navItem.setLevel(level);
                navItem.setValue(value);
                navItem.setIndex(this.navItems.size());
                if (!NamoUtil.isEmpty(href)) {
                    navItem.setHref(href);
                    navItem.setEncodedHref(encodedHref);
                }
                this.navItems.add(navItem);
            }

            // For example, toc ol > li > a plus a nested ol > li > a gives items at levels 0 and
            // 1. The same markup in a page-list gives only the level 0 item.
            if ("toc".equals(this.nav.getEpubType())) {
                List<Element> olList = this.getDirectElementChildsByTagNames(li, "ol");
                for (Element childOl : olList) {
                    this.parseOl(childOl, level + 1);
                }
            }
        }
    }

    /**
     * Looks only at immediate element children, in document order. Names are lowercased with the
     * English locale before comparison, so "LI" matches "li" but a prefixed name such as "x:li"
     * does not.
     */
    private List<Element> getDirectElementChildsByTagNames(Node parent, String... tagNames) {
        List<Element> list = new ArrayList<Element>();
        NodeList childNodes = parent.getChildNodes();
        for (int i=0; i<childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if ( (node instanceof Element) == false)
                continue;
            if ( node.getNodeName() == null)
                continue;
            String nodeName = node.getNodeName().toLowerCase(Locale.ENGLISH);
            for (String tagName : tagNames) {
                if (nodeName.equals(tagName)) {
                    list.add((Element) node);
                    break;
                }
            }
        }
        return list;
    }

}
