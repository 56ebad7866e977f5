package com.mitabex.epub.handler;

import android.text.TextUtils;

import com.mitabex.epub.EpubException;
import com.mitabex.epub.EpubParser;
import com.mitabex.epub.model.OcfAbstractContainer;

import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class EncryptionHandler extends EpubDOMHandler {

    /**
     * The Algorithm value that an EncryptionMethod must equal, after trimming, for its
     * EncryptedData to be kept.
     */
    private static final String FONT_ALGORITHM = "http://www.idpf.org/2008/embedding";

    private List<OcfAbstractContainer.Encryption.FontObfuscation> fontObfuscations;

    public EncryptionHandler(EpubParser.ParseMode mode, OcfAbstractContainer.Encryption encryption) {
        super(mode);
        this.fontObfuscations = encryption.getFontObfuscations();
    }

    public void parse(InputStream stream) throws EpubException {
        try {

            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // Each external entity is answered with an empty in-memory input, so the parser never
            // fetches anything.
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document document = builder.parse(stream);
            // Matches the tag name as written, at any depth and in document order.
            NodeList encDatas = document.getElementsByTagName("EncryptedData");

            for (int i=0; i<encDatas.getLength(); i++){
                Element encData = (Element) encDatas.item(i);

                // Check for Algorithm
                NodeList methodNodes = encData.getElementsByTagName("EncryptionMethod");
                if (methodNodes.getLength() == 0)
                    continue;
                Element encMethod = (Element) methodNodes.item(0);
                String algorithm = this.trim(encMethod, "Algorithm");
                // A missing Algorithm attribute makes trim return null, and that also fails this
                // check.
                if (FONT_ALGORITHM.equals(algorithm) == false)
                    continue;

                // Check for URI
                NodeList cipherList = encData.getElementsByTagName("CipherReference");
                if (cipherList.getLength() == 0)
                    continue;
                Element cipher =  (Element) cipherList.item(0);
                String uri = this.trim(cipher, "URI");
                // Catches both a null URI (attribute absent) and an attribute that is empty after
                // trimming.
                if (TextUtils.isEmpty(uri))
                    continue;

                this.fontObfuscations.add(new OcfAbstractContainer.Encryption.FontObfuscation(uri));
            }
        } catch (Exception e) {
            // Any failure, whether from the builder, the parse or an element cast, ends the whole
            // parse with this one fixed message.
            throw new EpubException.EpubParseException("An Error has occurred when parsing Encryption.");
        }
    }

}
