/*
 * Runs a caller-supplied SAXHandler over XML taken from a string or a stream, and returns whatever
 * the handler's result() gives after the parse. The string overload encodes the text with the
 * given charset, delegates to the stream overload, and closes its byte stream afterwards. Each
 * parse builds a fresh factory with external general and parameter entities turned off.
 */
package com.draledex.commonlib.util.xml;

import com.draledex.commonlib.util.CloseUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SAXUtil {
	public static Object parse( SAXHandler handler, String xmlString, String charset ) throws ParserConfigurationException, SAXException, IOException {
		ByteArrayInputStream bais = null;
		try {
			// The parser sees only these bytes, so the charset should agree with any encoding
			// named in the XML declaration.
			bais = new ByteArrayInputStream( xmlString.getBytes( charset ) );
			return parse( handler, bais );
		}
		finally {
			CloseUtil.close( bais );
		}
	}
	
	public static Object parse( SAXHandler handler, InputStream is ) throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// 외부 엔티티는 읽지 않는다.
		factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		SAXParser parser = factory.newSAXParser();
		XMLReader reader = parser.getXMLReader();

		// Only a content handler is set, so the handler must gather its result during the
		// callbacks; result() is read only after parsing finishes.
		reader.setContentHandler( handler );
		// Malformed input throws SAXException here, and in that case result() is never called.
		reader.parse( new InputSource( is ) );

		return handler.result();
	}
}
