/*
 * Reads the container document through SAX events and records each rootfile element in the list
 * obtained from the container's getRootfiles at construction. Each rootfile is appended with its
 * position in that list as its index. Problems are reported by throwing EpubRuntimeException
 * wrapping an EpubException, so the first problem ends the parse. When the document ends, an empty
 * list is treated as an error.
 */
package com.mitabex.epub.handler;

import com.mitabex.epub.EpubException;
import com.mitabex.epub.EpubParser;
import com.mitabex.epub.model.OcfAbstractContainer;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ContainerHandler extends EpubSAXHandler {
    /**
     * List taken from container.getRootfiles() in the constructor; every rootfile found is
     * appended here.
     */
    private List<OcfAbstractContainer.Container.Rootfile> rootfiles;
    public ContainerHandler(EpubParser.ParseMode mode, OcfAbstractContainer.Container container) {
        super(mode);
        this.rootfiles = container.getRootfiles();
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // Runs after all startElement calls, so it sees the final count.
        if (this.rootfiles.isEmpty())
            message("'rootfiles' must include at least one 'rootfile' element.");
    }

    @Override
    public void startElement(String uri, String name, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, name, qName, attributes);
        if ("rootfile".equals(name)) {
            String mediaType = trim(attributes, "media-type");
            // The media-type check applies only in STRICT mode; other modes accept any value,
            // including a missing one.
            if (this.mode == EpubParser.ParseMode.STRICT && OcfAbstractContainer.Container.Rootfile.MEDIA_TYPE.equals(mediaType) == false) {
                message("'media-type' of 'rootfile' must be '" + OcfAbstractContainer.Container.Rootfile.MEDIA_TYPE + "'");
            }
            String fullPath = trim(attributes, "full-path");
            // A missing or blank full-path throws here, before any Rootfile is built.
            if (fullPath == null || "".equals(fullPath))
                message("'rootfile' must have a 'full-path' attributes.");
            OcfAbstractContainer.Container.Rootfile rootfile = new OcfAbstractContainer.Container.Rootfile(fullPath);
            // The index is the list size before adding, so the first rootfile gets 0 and the
            // second gets 1.
            rootfile.setIndex(this.rootfiles.size());
            this.rootfiles.add(rootfile);
        }
    }

    private void message(String msg) {
        throw new EpubException.EpubRuntimeException(new EpubException(msg));
    }
}
