/*
 * Parses XML into a DOM Document and holds it in xmlDoc. Every constructor, whether it takes a
 * string, bytes, a path, a File or a stream, parses through the same factory, which has external
 * entities turned off. Instance methods query from the root element and serialize the document
 * back out. The static helpers walk elements and return null rather than an empty array when
 * nothing matches. encodeAllElementsName and decodeAllElementsName rewrite every tag name in raw
 * XML text into an "H-"+hex form and back.
 */
package com.draledex.commonlib.util.xml;

import com.draledex.commonlib.enc.HexStringUtil;
import com.draledex.commonlib.util.AssignChecker;
import com.draledex.commonlib.util.CloseUtil;
import com.draledex.commonlib.util.RegexUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLManager {
	Document xmlDoc;
	
	public XMLManager( String xmlString, String encoding ) throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException {
		// The text is encoded with the given encoding and then parsed from the bytes, so the
		// encoding should match the XML declaration.
		this( xmlString.getBytes( encoding ) );
	}
	
	public XMLManager( byte[] xmlBytes ) throws ParserConfigurationException, SAXException, IOException {
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream( xmlBytes );
			xmlDoc = newDocumentBuilderFactory().newDocumentBuilder().parse( bais );
		}
		finally {
			// The byte stream is closed in finally, whether parsing succeeds or throws.
			CloseUtil.close( bais );
		}
	}
	
	public XMLManager( String xmlFile ) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException {
		this( new File( xmlFile ) );
	}
	
	public XMLManager( File xmlDoc ) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream( xmlDoc );
			this.xmlDoc = newDocumentBuilderFactory().newDocumentBuilder().parse( fis );
		}
		finally {
			CloseUtil.close( fis );
		}
	}
	
	public XMLManager( InputStream is ) throws ParserConfigurationException, SAXException, IOException {
		// The stream is not closed here; closing it stays with the caller.
		xmlDoc = newDocumentBuilderFactory().newDocumentBuilder().parse( is );
	}
	
	//외부 엔티티를 읽지 않는 팩토리를 만든다.
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		return factory;
	}
	
	public Document getDocument() {
		return xmlDoc;
	}
	
	public Element getDocumentElement() {
		return xmlDoc.getDocumentElement();
	}
	
	public Element[] getElementsByTagNameFromRootElement( String tagName ) {
		return getElementsByTagName( getDocumentElement(), tagName );
	}
	
	public Element getFirstElementByTagNameFromRootElement( String tagName ) {
		Element[] el = getElementsByTagNameFromRootElement( tagName );
		// Returns the first match in document order among all descendants of the root, or null
		// when there is none.
		return el != null ? el[0] : null;
	}
	
	public void write( Writer writer ) throws TransformerException, IOException {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		// An identity transform with default output settings; the flush pushes buffered output
		// through wrapping writers.
		transformer.transform( new DOMSource( getDocument() ), new StreamResult( writer ) );
		writer.flush();
	}
	
	public String writeToString() throws TransformerException, IOException {
		StringWriter sw = new StringWriter();
		write( sw );
		return sw.toString();
	}
	
	public static Element[] getElementsByTagName( Element parentElement, String tagName ) {
		if( parentElement == null ) return null;
		
		// Every item is an Element, so the cast below holds; per DOM, the name "*" matches all
		// descendants.
		NodeList nodes = parentElement.getElementsByTagName( tagName );//returns a live NodeList. 따라서 크기와 데이타를 미리 추출해야 한다.
		int size = nodes.getLength();
		// No matches gives null, not an empty array, so callers must null-check the result.
		if( size < 1 ) return null;
		Element[] els = new Element[size];
		for( int i = 0; i < nodes.getLength(); i++ ) {
			els[i] = (Element) nodes.item( i );
		}
		return els;
	}
	
	public static Element getParentElement( Element child ) {
		Node parent = child.getParentNode();
		// The root's parent is the Document node, so the root element yields null.
		return parent != null && parent.getNodeType() == Node.ELEMENT_NODE ? (Element) parent : null;
	}
	
	public static String getTextValue( Element element ) {
		if( element == null ) return "";
		
		NodeList nodes = element.getChildNodes();
		StringBuffer sb = new StringBuffer();
		for( int i = 0; i < nodes.getLength(); i++ ) {
			Node n = nodes.item( i );
			// Only direct text and CDATA children count, so `<a>x<b>y</b>z</a>` gives "xz".
			if( n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE )
				sb.append( n.getNodeValue() );
		}
		return sb.toString();
	}
	
	public static Element[] getChildElements( Element parentElement ) {
		// A null tag name matches every element child.
		return getChildElementsByTagName( parentElement, null );
	}
	
	public static Element[] getChildElementsByTagName( Element parentElement, String tagName ) {
		if( parentElement == null )
			return null;
		
		NodeList nodes = parentElement.getChildNodes();
		List els = new ArrayList();
		for( int i = 0; i < nodes.getLength(); i++ ) {
			Node n = nodes.item( i );
			if( n.getNodeType() == Node.ELEMENT_NODE && ( tagName == null || tagName.equals( n.getNodeName() ) ) ) {
				els.add( n );
			}
		}
		if( els.size() == 0 ) return null;
		Element[] elArray = new Element[els.size()];
		for( int i = 0; i < els.size(); i++ ) {
			elArray[i] = (Element) els.get( i );
		}
		return elArray;
	}
	
	//이름이 같을 경우 처음 것을 반환한다.
	public static Element getFirstChildElementByTagName( Element parentElement, String tagName ) {
		if( parentElement == null )
			return null;
		
		NodeList nodes = parentElement.getChildNodes();
		for( int i = 0; i < nodes.getLength(); i++ ) {
			Node n = nodes.item( i );
			// Matches the node name exactly, so a prefixed name such as "p:item" must be passed
			// with its prefix.
			if( n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals( tagName ) ) {
				return (Element) n;
			}
		}
		return null;
	}
	
	public static String getTextValueOfFirstChildElementByTagName( Element parentElement, String tagName ) {
		if( parentElement == null ) return "";
		
		Element target = getFirstChildElementByTagName( parentElement, tagName );
		// A null parent gives "" but a missing child gives null, so callers see two different
		// empty results.
		return target == null ? null : getTextValue( target );
	}
	
	/**
	 * Collects the element's own text and then, recursively, each child's result, putting the
	 * separator before every non-empty piece and cutting the leading one at the end. E.g.
	 * `<a>x<b>y</b><c>z</c></a>` with "," builds ",x,y,z", which becomes "x,y,z".
	 */
	public static String getTextValuesIncludeAllDecendant( Element parentElement, String separator ) {
		StringBuffer sb = new StringBuffer();
		if( parentElement != null ) {
			String text = getTextValue( parentElement );
			if( AssignChecker.isAssigned( text ) ) {
				if( separator != null )
					sb.append( separator );
				sb.append( text );
			}
			Element[] children = getChildElements( parentElement );
			if( AssignChecker.isAssigned( children ) ) {
				for( int i = 0; i < children.length; i++ ) {
					text = getTextValuesIncludeAllDecendant( children[i], separator );
					if( AssignChecker.isAssigned( text ) ) {
						if( separator != null )
							sb.append( separator );
						sb.append( text );
					}
				}
			}
		}
		String result = sb.toString();
		return result.length() > 0 && separator != null && separator.length() > 0 ? result.substring( separator.length() ) : result;
	}
	
	public static int getIndexInSameNameSiblings( Element node ) {
		// Gives the 0-based position among same-named element siblings, e.g. 2 for the third
		// `<item>`. It returns -1 when the node is the only one with that name, or when it has no
		// sibling nodes at all.
		if( node.getNextSibling() == null && node.getPreviousSibling() == null ) return -1;
		
		Element[] siblings = getChildElementsByTagName( getParentElement( node ), node.getTagName() );
		if( siblings == null || siblings.length == 1 ) return -1;
		for( int i = 0; i < siblings.length; i++ ) {
			// Compared by identity, so the exact node instance must be passed in.
			if( siblings[i] == node ) return i;
		}
		return -1;
	}
	
	public static String getAttributeValue( Element parentElement, String attribute ) {
		if( parentElement == null ) return "";
		
		// DOM's getAttribute returns "" for an absent attribute, matching the null-parent result.
		return parentElement.getAttribute( attribute );
	}
	
	public static String encodeAllElementsName( String xmlString ) throws Exception {
		StringBuffer sb = new StringBuffer();
		// Group 1 is the tag name after "<" or "</", running until whitespace, "/" or ">". "<?"
		// and "<!" are skipped because "?" and "!" cannot start the name. Text between matches is
		// copied unchanged, so only the names are replaced.
		Matcher m = RegexUtil.getMatcher( "</?([^?!\\s/>]+)[\\s/>]+", xmlString );
		int idx = 0;
		while( m.find() ) {
			int start = m.start( 1 );
			int end = m.end( 1 );
			String tagName = m.group( 1 );
			sb.append( xmlString.substring( idx, start ) );
			sb.append( encodeElementName( tagName ) );
			idx = end;
		}
		sb.append( xmlString.substring( idx, xmlString.length() ) );
		RegexUtil.recycleMatcher( m );
		return sb.toString();
	}
	
	public static String decodeAllElementsName( String xmlString ) throws Exception {
		StringBuffer sb = new StringBuffer();
		Matcher m = RegexUtil.getMatcher( "</?([^?!\\s/>]+)[\\s/>]+", xmlString );
		int idx = 0;
		while( m.find() ) {
			int start = m.start( 1 );
			int end = m.end( 1 );
			String tagName = m.group( 1 );
			sb.append( xmlString.substring( idx, start ) );
			sb.append( decodeElementName( tagName ) );
			idx = end;
		}
		sb.append( xmlString.substring( idx, xmlString.length() ) );
		RegexUtil.recycleMatcher( m );
		return sb.toString();
	}
	
	public static String encodeElementName( String elementName ) throws Exception {
		// The "H-" prefix gives every encoded name a letter start, since hex digits alone may
		// begin with a digit, which is not valid at the start of an XML name.
		return new StringBuffer( "H-" ).append( HexStringUtil.BinaryToHexString( elementName.getBytes( "UTF-8" ) ) ).toString();
	}
	
	public static String decodeElementName( String elementName ) throws Exception {
		// The first two characters are dropped without checking that they are "H-", so every name
		// passed in must already be encoded.
		return new String( HexStringUtil.HexStringToBinary( elementName.substring( 2 ) ), "UTF-8" );
	}
	
	public static void main( String[] args ) throws Exception {
		// The path is resolved against the working directory.
		XMLManager xml = new XMLManager( "order.xml" );
		
		Element first_el_by_tagname = xml.getFirstElementByTagNameFromRootElement( "item" );
		Element[] deeper_elements = getChildElements( first_el_by_tagname );//해당 item의 자식 element들을 엘리먼트 배열로 가져온다.
		for( int i = 0; i < deeper_elements.length; i++ ) {
			System.out.println( getTextValue( deeper_elements[i] ) );
		}
		
		//또는 item의 자식 중 productName 찾아가기
		System.out.println( getTextValueOfFirstChildElementByTagName( first_el_by_tagname, "productName" ) );
	}
}
