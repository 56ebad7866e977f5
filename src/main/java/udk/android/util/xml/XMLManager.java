package udk.android.util.xml;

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
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.draledex.commonlib.util.AssignChecker;
import com.draledex.commonlib.util.CloseUtil;
import com.draledex.commonlib.util.RegexUtil;
import com.draledex.commonlib.enc.HexStringUtil;

/**
 * Holds one parsed DOM Document and offers static DOM lookup helpers. The helpers return null, not
 * empty arrays, when nothing matches.
 */
public class XMLManager {
	private Document document;

	/**
	 * XMLManager를 생성합니다.
	 * @param xmlFile
	 * @throws FileNotFoundException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public XMLManager(File xmlFile) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException {
		FileInputStream fis = new FileInputStream(xmlFile);
		try {
			document = newSafeDocumentBuilderFactory().newDocumentBuilder().parse(fis);
		} finally {
			CloseUtil.close(fis);
		}
	}

	/**
	 * XMLManager를 생성합니다.
	 * @param xmlInputStream
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public XMLManager(InputStream xmlInputStream) throws ParserConfigurationException, SAXException, IOException {
		// The stream is read here but not closed. Closing it is left to the caller.
		document = newSafeDocumentBuilderFactory().newDocumentBuilder().parse(xmlInputStream);
	}

	/**
	 * XMLManager를 생성합니다.
	 * @param xmlFilePath
	 * @throws FileNotFoundException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public XMLManager(String xmlFilePath) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException {
		this(new File(xmlFilePath));
	}

	/**
	 * XMLManager를 생성합니다.
	 * @param xmlString
	 * @param xmlStringCharset
	 * @throws UnsupportedEncodingException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public XMLManager(String xmlString, String xmlStringCharset) throws UnsupportedEncodingException, ParserConfigurationException, SAXException, IOException {
		this(xmlString.getBytes(xmlStringCharset));
	}

	/**
	 * XMLManager를 생성합니다.
	 * @param xmlInputBinary
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public XMLManager(byte[] xmlInputBinary) throws ParserConfigurationException, SAXException, IOException {
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(xmlInputBinary);
			// The byte stream is closed in finally even when parsing throws.
			document = newSafeDocumentBuilderFactory().newDocumentBuilder().parse(bais);
		} finally {
			CloseUtil.close(bais);
		}
	}

	/**
	 * 외부 엔티티를 해석하지 않도록 설정된 DocumentBuilderFactory를 반환합니다.
	 * 해당 기능을 지원하지 않는 파서에서는 기본 설정을 그대로 사용합니다.
	 * @return
	 */
	private static DocumentBuilderFactory newSafeDocumentBuilderFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// These features turn off external general and parameter entities and external DTD
			// loading. If one setFeature throws, the features after it are not applied and parsing
			// still proceeds.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// 지원하지 않는 기능은 무시합니다.
		}
		return factory;
	}

	/**
	 * XML 내부의 모든 Element의 이름(Tag명)을 원문으로 복구합니다.
	 * @param xmlString
	 * @return
	 * @throws Exception
	 */
	public static String decodeAllElementsName(String xmlString) throws Exception {
		StringBuffer sb = new StringBuffer();
		int prev_end_pos = 0;
		// Group 1 captures the name in an open or close tag. <? and <! constructs are excluded,
		// and the name must be followed by whitespace, '/' or '>'. Only the name is rewritten, and
		// all other text is copied verbatim.
		Matcher m = RegexUtil.getMatcher("</?([^?!\\s/>]+)[\\s/>]+", xmlString);
		while(m.find()) {
			int start_pos = m.start(1);
			int end_pos = m.end(1);

			String w_e_name = m.group(1);

			sb.append(xmlString.substring(prev_end_pos, start_pos));
			prev_end_pos = end_pos;

			w_e_name = decodeElementName(w_e_name);

			sb.append(w_e_name);
		}
		sb.append(xmlString.substring(prev_end_pos, xmlString.length()));

		// The matcher goes back to RegexUtil, so m must not be used after this.
		RegexUtil.recycleMatcher(m);

		return sb.toString();
	}

	public static String decodeElementName(String encodedElementName) throws Exception {
		// This reverses encodeElementName. The first two characters are dropped without checking
		// that they are "H-", and a name shorter than two characters throws.
		byte[] original_name_bytes = HexStringUtil.HexStringToBinary(encodedElementName.substring(2));

		return new String(original_name_bytes, "UTF-8");
	}

	/**
	 * XML 내부의 모든 Element의 이름(Tag명)을 UTF-8 바이트열의 16진 문자열("H-" 접두)로 치환합니다.
	 * @param xmlString
	 * @return
	 * @throws Exception
	 */
	public static String encodeAllElementsName(String xmlString) throws Exception {
		StringBuffer sb = new StringBuffer();
		int prev_end_pos = 0;
		// Uses the same pattern as decodeAllElementsName, so encoding and then decoding returns
		// the same tag names.
		Matcher m = RegexUtil.getMatcher("</?([^?!\\s/>]+)[\\s/>]+", xmlString);
		while(m.find()) {
			int start_pos = m.start(1);
			int end_pos = m.end(1);

			String w_e_name = m.group(1);

			sb.append(xmlString.substring(prev_end_pos, start_pos));
			prev_end_pos = end_pos;

			w_e_name = encodeElementName(w_e_name);

			sb.append(w_e_name);
		}
		sb.append(xmlString.substring(prev_end_pos, xmlString.length()));

		RegexUtil.recycleMatcher(m);

		return sb.toString();
	}

	/**
	 * 문자열을 UTF-8 바이트열의 16진 문자열로 변환하고 "H-" 접두를 붙여 반환합니다.
	 * @param rawString
	 * @return
	 * @throws Exception
	 */
	public static String encodeElementName(String rawString) throws Exception {
		byte[] original_name_bytes = rawString.getBytes("UTF-8");
		// The "H-" prefix keeps the encoded name starting with a letter even when the hex text
		// starts with a digit, which XML names cannot.
		return "H-" + HexStringUtil.BinaryToHexString(original_name_bytes);
	}

	/**
	 * 지정된 Element(entity)에서 지정된 이름의 attribute의 값을 반환합니다.
	 * @param targetEntity
	 * @param attributeName
	 * @return
	 */
	public static String getAttributeValue(Element targetEntity, String attributeName) {
        // A null element gives "". A missing attribute also gives "" under DOM getAttribute.
        if (targetEntity == null) return "";
        return targetEntity.getAttribute(attributeName);
    }

	/**
	 * 해당 DOM 엔티티의 하위 Element 엔티티를 취득합니다.
	 * @param targetEntity
	 * @return
	 */
	public static Element[] getChildElements(Element targetEntity) {
        return getChildElementsByTagName(targetEntity, null);
    }

	/**
	 * 지정된 DOM의 자식 Element를 지정된 이름으로 필터링하여 배열 형태로 반환합니다.
	 * @param parentEntity
	 * @param tagName
	 * @return
	 */
	public static Element[] getChildElementsByTagName(Element parentEntity, String tagName) {
		// A null tagName matches every direct child element. A null parent or no match returns
		// null.
		if (parentEntity == null) return null;

        NodeList childNodeList = parentEntity.getChildNodes();

        ArrayList<Node> arrayList = new ArrayList<Node>();

        for (int i = 0; i < childNodeList.getLength(); i++) {
        	Node childNode = childNodeList.item(i);

            if (childNode.getNodeType() == Node.ELEMENT_NODE && (tagName == null || tagName.equals(childNode.getNodeName()))) {
            	arrayList.add(childNode);
            }
        }

        if (arrayList.size() == 0) return null;

        Element[] result = new Element[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
        	result[i] = (Element) arrayList.get(i);
        }

        return result;
    }

	/**
	 * 해당 문서에서 Element을 이름, 트리는 무관하게 필터링하여 반환합니다.
	 * @param contextEntity
	 * @param tagName
	 * @return
	 */
	public static Element[] getElementsByTagName(Element contextEntity, String tagName) {
		if (contextEntity == null) return null;

		NodeList elementList = contextEntity.getElementsByTagName(tagName);

		int listLength = elementList.getLength();
		// No match returns null, not an empty array.
		if (listLength <= 0) return null;

		Element[] result = new Element[listLength];
		for (int i = 0; i < elementList.getLength(); i++) {
			result[i] = (Element) elementList.item(i);
		}
		return result;
	}

	/**
	 * 해당 DOM 엔티티의 하위 Element 엔티티중 지정된 이름의 요소를 반환합니다.
	 * @param parentEntity
	 * @param tagName
	 * @return
	 */
	public static Element getFirstChildElementByTagName(Element parentEntity, String tagName) {
		if (parentEntity == null) return null;

		NodeList childNodeList = parentEntity.getChildNodes();

		for (int i = 0; i < childNodeList.getLength(); i++) {
			Node childNode = childNodeList.item(i);

			// Only direct children are searched, and a null tagName never matches.
			if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals(tagName)) {
				return (Element) childNode;
			}
		}

		return null;
	}

	/**
	 * 부모있는 엘리먼트들에 한해서, 부모를 기준으로 한 이름이 같은 sibling들의 사이에서 해당 엘리먼트가 몇 번째(0-based)인지 반환합니다.
	 * @param entity
	 * @return
	 */
	public static int getIndexInSameNameSiblings(Element entity) {
		// Returns -1 when the element has no sibling nodes or is the only child of its name.
		// Otherwise it returns its 0-based position among same-name siblings.
		if(entity.getNextSibling() == null && entity.getPreviousSibling() == null) return -1;

		Element[] siblings = getChildElementsByTagName(getParentElement(entity), entity.getTagName());

		if(siblings == null || siblings.length == 1) return -1;

		for(int i = 0; i < siblings.length; i++) {
			if(siblings[i] == entity) return i;
		}

		return -1;
	}

	public static Element getParentElement(Element entity) {
		Node parentNode = entity.getParentNode();
		// The root element's parent is the Document, which is not an element, so it gives null.
		return (parentNode != null && parentNode.getNodeType() == Node.ELEMENT_NODE) ? (Element) parentNode : null;
	}

	/**
	 * 지정된 Element(entity)개체의 TextNode 값을 문자열로 반환합니다.
	 * @param targetEntity
	 * @return
	 */
	public static String getTextValue(Element targetEntity) {
        if (targetEntity == null) return "";

        NodeList childNodeList = targetEntity.getChildNodes();

        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < childNodeList.getLength(); i++) {
        	Node childNode = childNodeList.item(i);

        	// Only direct text and CDATA children are joined. Text inside nested elements is not
        	// included.
        	if (childNode.getNodeType() == Node.TEXT_NODE || childNode.getNodeType() == Node.CDATA_SECTION_NODE) {
        		sb.append(childNode.getNodeValue());
        	}
        }

        return sb.toString();
    }

	/**
	 * Text node값을 취득하려 하나. 여기서는 Child Element를 기준으로 문자열을 반환합니다.
	 * @param parentEntity
	 * @param targetChildTagName
	 * @return
	 */
	public static String getTextValueOfFirstChildElementByTagName(Element parentEntity, String targetChildTagName) {

        if (parentEntity == null) return "";

        Element targetChildEntity = getFirstChildElementByTagName(parentEntity, targetChildTagName);
        // A null parent returns "", but a missing child returns null.
        if(targetChildEntity == null) return null;

        return getTextValue(targetChildEntity);
    }

	/**
	 * 해당 Element의 text node 값들을 tree상에서 깊이있는 우선탐색 방식으로 정렬하여 문자열로 반환합니다.
	 * @param parentEntity
	 * @param postfix
	 * @return
	 */
	public static String getTextValuesIncludeAllDecendant(Element parentEntity, String postfix) {
		// Depth-first order: the element's own text, then each child's text. The postfix goes
		// before every piece that passes AssignChecker, and the leading one is stripped at the
		// end, so it acts as a separator. With parent text "a", children "b" and "c", and postfix
		// ",", the result is "a,b,c".
		StringBuffer sb = new StringBuffer();
		if(parentEntity != null) {
			String parentText = getTextValue(parentEntity);
			if(AssignChecker.isAssigned(parentText)) {
				if(postfix != null) sb.append(postfix);
				sb.append(parentText);
			}

			Element[] childs = getChildElements(parentEntity);
			if(AssignChecker.isAssigned(childs)) {
				for(int i = 0; i < childs.length; i++) {
					String childText = getTextValuesIncludeAllDecendant(childs[i], postfix);
					if(AssignChecker.isAssigned(childText)) {
						if(postfix != null) sb.append(postfix);
						sb.append(childText);
					}
				}
			}
		}

		String result = sb.toString();
		return (result.length() > 0 && (postfix != null && postfix.length() > 0)) ? result.substring(postfix.length()) : result;
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * 도큐먼트에 루트요소를 반환합니다.
	 * @return
	 */
	public Element getDocumentElement() {
		return document.getDocumentElement();
	}

	/**
	 * 해당 문서에서 Element을 이름, 트리는 무관하게 필터링하여 반환합니다.
	 * @param tagName
	 * @return
	 */
	public Element[] getElementsByTagNameFromRootElement(String tagName) {
		return getElementsByTagName(getDocumentElement(), tagName);
	}

	/**
	 * 글로벌영역에서 해당 태그명을 처음만나는 엔티티를 반환합니다.
	 * @param tagName
	 * @return
	 */
	public Element getFirstElementByTagNameFromRootElement(String tagName) {
		Element[] latest_packageEntities = getElementsByTagNameFromRootElement(tagName);
		// Returns the first match in document order, or null.
		return (latest_packageEntities == null) ? null : latest_packageEntities[0];
	}

	public void write(Writer output) throws TransformerException, IOException {
		// Uses an identity transform of the whole document. The writer is flushed but not closed,
		// so its owner must close it.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(getDocument()), new StreamResult(output));
		output.flush();
	}

	/**
	 * 문서구조를 문자열로 반환합니다.
	 * @return
	 * @throws TransformerException
	 * @throws IOException
	 */
	public String writeToString() throws TransformerException, IOException {
		StringWriter sw = new StringWriter();
		write(sw);
		return sw.toString();
	}
}
