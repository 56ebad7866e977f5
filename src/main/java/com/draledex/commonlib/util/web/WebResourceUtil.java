/*
 * Pulls resource references out of HTML text with regular expressions, and fetches a page's script
 * code. extractUriFromHtml walks the markup with RELEVANT_TAG_EXTRACTOR and routes each match to a
 * reader. Meta tags go to the refresh-URL reader and other tags to the attribute scanner. Script
 * and style blocks go to that scanner and also to the JavaScript or CSS string extractor.
 * Extracted values stay as written, apart from HTML unescaping and codebase joining.
 * readOnlyJavaScript downloads a page and, for each script block, any src target resolved through
 * testAndCombineHttpUri. Each matcher taken from RegexUtil.getMatcher is passed back to
 * recycleMatcher in a finally block.
 */
package com.draledex.commonlib.util.web;

import com.draledex.commonlib.util.AssignChecker;
import com.draledex.commonlib.util.IOUtil;
import com.draledex.commonlib.util.RegexUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML자료로부터의 URI추출과 관련된 유틸 클래스이다.
 */
public class WebResourceUtil {
	
	public final static Pattern HTTP_URI_PATTERN = Pattern.compile("^https?://[^\\s<>]*$");
	/**
	 * Group 1 is the scheme and authority, ending before the first '/' that follows them.
	 */
	public final static Pattern HTTP_HOST_PATTERN = Pattern.compile("^(https?://[^\\s<>/]*)(?:$|/)");
	/**
	 * Group 1 holds the tag's attributes, null for a bare "<script>".
	 */
	public final static Pattern JS_AREA_PATTERN = Pattern.compile("(?is)<script(?:\\s([^>]*+))?>(.*?)</script>");
	/**
	 * src= must open the text or follow whitespace, so "datasrc=" is not taken. The value may be
	 * quoted, ends at whitespace or the end, and is capped at URI_MAX_LENGTH characters. That is a
	 * compile-time constant, which the class-qualified forward reference may use.
	 */
	public final static Pattern SRC_VALUE_URI_PATTERN = Pattern.compile("(?i)(?:^|[\\s])src=[\"']?([^\\s\"']{0,"+WebResourceUtil.URI_MAX_LENGTH+"})[\"']?(?:$|[\\s])");
	
	/**
	 * For each script block, the fetched src code comes before the inline code, and each piece is
	 * followed by a newline. The page and its scripts are read with the same encoding.
	 */
	public static String readOnlyJavaScript(String uri, String encoding) throws MalformedURLException, IOException {
		StringBuffer jsBuffer = new StringBuffer();
		String html = IOUtil.readStringFromInputStream(new URL(uri).openStream(), encoding);
				
		Matcher m = JS_AREA_PATTERN.matcher(html);
		
		while(m.find()) {
			String jsSrc = extractTagSrcValue(m.group(1));
			
			if (AssignChecker.isAssigned(jsSrc)) {
				String jsTxt = IOUtil.readStringFromInputStream(new URL(testAndCombineHttpUri(jsSrc, uri)).openStream(), encoding);
				jsBuffer.append(jsTxt).append("\n");
			}
			
			String jsTxt = m.group(2);

			if (AssignChecker.isAssigned(jsTxt)) {
				jsBuffer.append(jsTxt).append("\n");
			}
		}
		
		return jsBuffer.toString();
	}
	
	public static String extractTagSrcValue(String tagInside) {
		if (AssignChecker.isEmpty(tagInside)) return null;
		
		Matcher m = SRC_VALUE_URI_PATTERN.matcher(tagInside);
		
		if (m.find()) {
			String uri = m.group(1);
			
			if (AssignChecker.isAssigned(uri)) {
				return uri;
			}
		}
		
		return null;
	}
	
	/**
	 * URI로 부터 host name만 추출한다. ex) http://www.w3c.org:80/go/path/xyz.htm -> http://www.w3c.org:80
	 * @param uri
	 */
	public static String extractHostFromUrl(String uri) {
		return RegexUtil.findFirst(uri, HTTP_HOST_PATTERN, 1);
	}
	
	/**
	 * URI로 부터 path를 추출한다. ex)http://www.w3c.org/go/path/xyz.htm -> http://www.w3c.org/go/path/
	 * @param uri
	 */
	public static String extractPathWithHostFromUrl(String uri) {
		// With no '/', the input is returned unchanged; a bare host gains its '/'; otherwise
		// everything through the last '/' is kept.
		if (uri== null || uri.indexOf('/') < 0) return uri;
		if (uri.equals(extractHostFromUrl(uri))) return uri + "/";
		return uri.substring(0, uri.lastIndexOf('/')+1);
	}
	
	/**
	 * 보충해서 절대경로를 반환한다.
	 */
	public static String testAndCombineHttpUri(String uri, String baseUri) {
		if (uri.startsWith("http")) return uri;
		if (uri.startsWith("//")) return baseUri.substring(0, baseUri.indexOf(':') + 1) + uri;
		if (uri.startsWith("/")) return extractHostFromUrl(baseUri)+uri;
		return extractPathWithHostFromUrl(baseUri)+uri;
	}

	private final static int URI_MAX_LENGTH = 2083;
	/**
	 * This is a whole-string test. The string starts with a word character, "/", "./" or "../",
	 * holds a further '.' or '/', ends with a word character or '/', and contains no whitespace,
	 * '<' or '>'. "/img/x.gif" and "a.b" fit; "hello" does not.
	 */
	private final static String STRING_URI_DETECTOR = new StringBuffer("(?:\\w|[\\.]{0,2}/)[\\S&&[^<>]]*(?:\\.|/)[\\S&&[^<>]]*(?:\\w|/)").toString();
	private final static String LIKELY_URI_PATH = "(\\.{0,2}[^\\.\\n\\r\\s\"']*(\\.[^\\.\\n\\r\\s\"']+)+)";
	final static String CSS_BACKSLASH_ESCAPE = "\\\\([,'\"\\(\\)\\s])";

	private static final int MAX_ELEMENT_LENGTH = 1024;
	private static final int MAX_ATTR_NAME_LENGTH = 1024;
	private static final int MAX_ATTR_VAL_LENGTH = 16384;

	public static String unescapeHtml(String html) {
		html = RegexUtil.replaceAll("&lt;", html, "<");
		html = RegexUtil.replaceAll("&gt;", html, ">");
		html = RegexUtil.replaceAll("&apos;", html, "'");
		html = RegexUtil.replaceAll("&quot;", html, "\"");
		// Decoding &amp; any earlier would turn "&amp;lt;" into "<" instead of "&lt;".
		html = RegexUtil.replaceAll("&amp;", html, "&");	//마지막에 change
		return html;
	}
	
	/**
	 * HTML의 meta, 일반 태그, script, style 영역에서 URI를 추출한다.
	 * @param source
	 */
	public static List extractUriFromHtml(CharSequence source){
				
		List<CharSequence> uriList = new ArrayList<CharSequence>();
		Matcher m = RegexUtil.getMatcher(RELEVANT_TAG_EXTRACTOR, source);
		
		try{
			// Thread.interrupted() clears the interrupt flag and ends the scan, which returns what
			// was found so far.
			while(m.find() && !Thread.interrupted()) {
				// Every group starts after '<', so a group that matched never starts at 0, and > 0
				// means it matched. A meta tag also fills group 5, so meta is tested before the
				// general branch.
				if (m.start(7) > 0) {
					//meta tag
					uriList.addAll(extractUriFromMetaTag(source.subSequence(m.start(5), m.end(5))));
				}
				else if(m.start(5) > 0) {
					//general tag
					int eIdx = m.start(5);
					int rEIdx = m.end(5);
					CharSequence element = source.subSequence(m.start(6), m.end(6));
					CharSequence relevantTag = source.subSequence(eIdx, rEIdx);
					uriList.addAll(extractUriFromGeneralTag(element, relevantTag));
				}
				else if (m.start(1) > 0) {
					//script tag
					int scriptIdx = m.start(1);
					CharSequence scriptRange = source.subSequence(scriptIdx, m.end(1));
					// For "<script src='a.js'>f('b.js')</script>", scriptAttrs is "script
					// src='a.js'" and scriptBody is ">f('b.js')</script".
					int attrNScriptIdx = m.end(2) - scriptIdx;
					CharSequence scriptTag = scriptRange.subSequence(0, 6);
					CharSequence scriptAttrs = scriptRange.subSequence(0, attrNScriptIdx);
					CharSequence scriptBody = scriptRange.subSequence(attrNScriptIdx, scriptRange.length());
					
					uriList.addAll(extractUriFromGeneralTag(scriptTag, scriptAttrs));
					uriList.addAll(extractUriFromJavaScript(scriptBody));
				} 
				else if(m.start(3) > 0) {
					//style tag
					int styleIdx = m.start(3);
					CharSequence styleRange = source.subSequence(styleIdx, m.end(3));
					int attrNStyleIdx = m.end(4) - styleIdx;
					CharSequence styleTag = styleRange.subSequence(0, 6);
					CharSequence styleAttrs = styleRange.subSequence(0, attrNStyleIdx);
					CharSequence styleBody = styleRange.subSequence(attrNStyleIdx, styleRange.length());
					
					uriList.addAll(extractUriFromGeneralTag(styleTag, styleAttrs));
					uriList.addAll(extractUriFromCSS(styleBody));
				}
			}
			return uriList;
		} finally {
			RegexUtil.recycleMatcher(m);
		}
	}
	
	/**
	 * Groups 1 and 2 are a script element without its last '>' and its tag name with attributes;
	 * groups 3 and 4 are the same for style. Group 5 is a tag name followed by whitespace and
	 * attributes, 6 is that name, and 7 is set only for meta. Group 8 is a comment, which takes no
	 * branch, so tags inside it are not reported. A tag with no attributes, such as "<br>", does
	 * not match.
	 */
	private static final String RELEVANT_TAG_EXTRACTOR = new StringBuffer().append("(?is)<").append("(?:")
	.append("((script[^>]*+)>.*?</script)")
	.append("|((style[^>]*+)>.*?</style)")
	.append("|(((meta)|(?:\\w{1,").append(MAX_ELEMENT_LENGTH).append("}))\\s+[^>]*+)")
	.append("|(!--.*?--)")
	.append(")>").toString();

    public static final Pattern RELEVANT_TAG_EXTRACTOR_PATTERN = Pattern.compile(RELEVANT_TAG_EXTRACTOR);

	/**
	 * Group 1 is the attribute name. Groups 2 to 12 mark href, action, on* handlers, src-like
	 * names, codebase, classid or data, archive, code, value, style and method; group 13 is any
	 * other name. The value is double-quoted (14), single-quoted (15) or bare (16).
	 */
	private static final String EACH_ATTRIBUTE_EXTRACTOR = new StringBuffer().append("(?is)").append("\\s?")
	.append("((href)|(action)|(on\\w*)|((?:src)|(?:lowsrc)|(?:background)|(?:cite)|(?:longdesc)|(?:usemap)|(?:profile)|(?:datasrc))|(codebase)|((?:classid)|(?:data))|(archive)|(code)|(value)|(style)|(method)|([-\\w]{1,").append(MAX_ATTR_NAME_LENGTH).append("}))")
	.append("\\s*").append("=").append("\\s*")
	.append("(?:")
	.append("(?:\"(.{0,").append(MAX_ATTR_VAL_LENGTH).append("}?)(?:\"|$))")
	.append("|(?:'(.{0,").append(MAX_ATTR_VAL_LENGTH).append("}?)(?:'|$))")
	.append("|(\\S{1,").append(MAX_ATTR_VAL_LENGTH).append("})")
	.append(")").toString();

	public static final Pattern EACH_ATTRIBUTE_EXTRACTOR_PATTERN = Pattern.compile(EACH_ATTRIBUTE_EXTRACTOR);
	
	private static List extractUriFromMetaTag(CharSequence attrs){
		//http-equiv가 refresh이면 content의 url을 추출한다
		String metaName 		= null;
		String httpEquiv		= null;
		String metaContent   	= null;
		
		Matcher m = RegexUtil.getMatcher(EACH_ATTRIBUTE_EXTRACTOR, attrs);
		int i = 0;
		try {
			while(m.find()){
				//속성 값 그룹: 14 큰따옴표, 15 작은따옴표, 16 따옴표 없음
				i = m.start(16) > -1 ? 16 : (m.start(15) > -1 ? 15 : 14);
				
				CharSequence val = attrs.subSequence(m.start(i), m.end(i));
				
				// name, http-equiv and content fall into group 13, so group 1 is compared. A
				// repeated attribute keeps its last value.
				if(m.group(1).equalsIgnoreCase("name"))
					metaName = val.toString();
				else if(m.group(1).equalsIgnoreCase("http-equiv"))
					httpEquiv = val.toString();
				else if(m.group(1).equalsIgnoreCase("content"))
					metaContent = val.toString();
			}
		} finally {
			RegexUtil.recycleMatcher(m);
		}
		
		List<CharSequence> value = new ArrayList<CharSequence>();
		
		if(httpEquiv != null && httpEquiv.equalsIgnoreCase("refresh") && metaContent != null){
			// The greedy ".*" drops everything through the last "url=" in any case, and quotes are
			// removed: "0; URL=/next.html" gives "/next.html".
			String urlInContent = metaContent.replaceAll("(?i)^.*url=|\"|&quot;", "").trim();
			value.add(urlInContent);
		}
		
		return value;
	}
	
	
	private static List extractUriFromGeneralTag(CharSequence element, CharSequence relevantTag){
		String elementName = element.toString();
		List<CharSequence> value = new ArrayList<CharSequence>();
		Matcher m = RegexUtil.getMatcher(EACH_ATTRIBUTE_EXTRACTOR, relevantTag);
		
		ArrayList<String> relative = null;
		String baseUri = null; /* codebase 속성 값 */
		
		try {
			while(m.find()){
				int i = m.start(16) > -1 ? 16 : (m.start(15) > -1 ? 15 : 14);
				// href="a?x=1&amp;y=2" is reported as "a?x=1&y=2".
				String val = unescapeHtml(relevantTag.subSequence(m.start(i), m.end(i)).toString()); 
				
				// On a link the href is kept even if it starts with "javascript". Elsewhere such
				// an href is searched for quoted URI strings.
				if(m.start(2) > -1){
					if(elementName.equalsIgnoreCase("link"))
						value.add(val);
					else if(val.toString().startsWith("javascript")){
						List l = extractUriFromJavaScript(val);
						value.addAll(l);
					}
					else
						value.add(val);
				}
				else if(m.start(3) > -1)
					value.add(val);
				else if(m.start(4) > -1){
					List l = extractUriFromJavaScript(val);
					value.addAll(l);
				}
				else if(m.start(5) > -1)
					value.add(val);

				else if(m.start(6) > -1){
                    // The codebase is reported and also kept as the base for the references joined
                    // below.
                    if(val instanceof String) baseUri = val;
                    else baseUri = val.toString();
					value.add(val);
				}
				else if(m.start(7) > -1){
					// classid, data, archive and code values wait until the whole tag is read, so
					// a codebase written after them still applies.
					if(relative == null) relative = new ArrayList<String>();
					relative.add(val.toString());
				}
				else if(m.start(8) > -1){
					if(relative == null) relative = new ArrayList<String>();
					String[] uri = RegexUtil.split("\\s", val);
					for(int j=0; j < uri.length; j++) relative.add(uri[j]); 
				}
				else if(m.start(9) > -1){
					if(relative == null) relative = new ArrayList<String>();
					
					// An applet's code "Main" becomes "Main.class". Names already ending in
					// .class, in any case, are left alone.
					if(elementName.equalsIgnoreCase("applet") && val.toString().toLowerCase().endsWith(CLASSEXT) == false)
						relative.add(new StringBuffer(val.toString()).append(CLASSEXT).toString());
					else
						relative.add(val.toString());
				}
				else if(m.start(10) > -1){
					//value는 경로처럼 보이는 경우만 추출
					if(RegexUtil.matches(LIKELY_URI_PATH, val)) value.add(val);
				}
				else if(m.start(11) > -1){
					value.addAll(extractUriFromCSS(val));
				}
			}
		} finally {
			RegexUtil.recycleMatcher(m);
		}
		
		//상대경로는 codebase가 있으면 그 뒤에 결합한다
		if(relative != null){
			for(int j=0; j < relative.size(); j++){
				String reference = relative.get(j);
				if(baseUri == null) value.add(reference);
				else{
					if(baseUri.endsWith("/")){
						if(reference.startsWith("/"))
							value.add(new StringBuffer(baseUri).append(reference.substring(1)).toString());
						else
							value.add(new StringBuffer(baseUri).append(reference).toString());
					}
					else{
						if(reference.startsWith("/")) value.add(new StringBuffer(baseUri).append(reference).toString());
						else value.add(new StringBuffer(baseUri).append("/").append(reference).toString());
					}	
				}
			}
		}
		
		return value;
	}
	
	static final String CLASSEXT = ".class";
	
	static final String LINK = "link";
	static final String APPLET  = "applet";
	static final String FRAME  = "frame";
	static final String IFRAME  = "iframe";
	static final String BASE  = "base";

	private static final String CSS_URI_EXTRACTOR = new StringBuffer("(?i)(?:@import (?:url[(]|)|url[(])\\s*([\\\"']?)([^\\\"'].{0,")
	.append(URI_MAX_LENGTH).append("}?)\\1\\s*[);]").toString();

	public static final Pattern CSS_URI_EXTRACTOR_PATTERN = Pattern.compile(CSS_URI_EXTRACTOR);
	
	public static List extractUriFromCSS(CharSequence css){
		Matcher m = RegexUtil.getMatcher(CSS_URI_EXTRACTOR, css);
		
		List<String> uriList = new ArrayList<String>();
		try {
			while(m.find()){
				// "a\(1\).gif" becomes "a(1).gif": a backslash before a comma, quote, parenthesis
				// or whitespace is dropped.
				uriList.add(RegexUtil.replaceAll(CSS_BACKSLASH_ESCAPE, m.group(2), "$1"));
			}
		} finally {
			RegexUtil.recycleMatcher(m);
		}
		
		return uriList;
	}	
	
	/**
	 * Group 1 is a quote with up to eight leading backslashes, and the same text must close the
	 * string, so an escaped \"...\" inside a literal pairs on its own. Group 2 holds no
	 * whitespace, so a quoted string containing a space is never captured whole.
	 */
	private static final String JAVASCRIPT_STRING_EXTRACTOR = new StringBuffer().append("(\\\\{0,8}+(?:\"|'))")
	.append("(\\S{0,").append(URI_MAX_LENGTH).append("}?)")
	.append("(?:\\1)").toString();

	public static final Pattern JAVASCRIPT_STRING_EXTRACTOR_PATTERN = Pattern.compile(JAVASCRIPT_STRING_EXTRACTOR);

	public static final Pattern STRING_URI_DETECTOR_PATTERN = Pattern.compile(STRING_URI_DETECTOR);
	
	/**
	 * javascript의 문자열 안에서 URI 형태의 값을 추출한다.
	 * URI 형태가 아닌 문자열은 그 안의 문자열을 다시 검사한다.
	 * @param js
	 */
	public static List extractUriFromJavaScript(CharSequence js){
		Matcher m = RegexUtil.getMatcher(JAVASCRIPT_STRING_EXTRACTOR, js);
		List<CharSequence> value = new ArrayList<CharSequence>();
		
		try {
			while(m.find()){
				CharSequence subsequence = js.subSequence(m.start(2), m.end(2));
				Matcher m2 = RegexUtil.getMatcher(STRING_URI_DETECTOR, subsequence);
				
				try{
					// A string that is not URI-shaped as a whole is searched again for nested
					// quoted strings. Group 2 is always shorter than its input, so the recursion
					// ends.
					if(m2.matches()) value.add(m2.group());
					else{
						List l = extractUriFromJavaScript(subsequence);
						value.addAll(l);
					}
				} finally {
					RegexUtil.recycleMatcher(m2);
				}
			}
		} finally {
			RegexUtil.recycleMatcher(m);
		}
		
		return value;
	}
	
	/**
	 * 주어진 태그를 내용과 함께 제거한다.
	 */
	public static String removeTag(String html, String[] tags) {
		String tagStr = null;
		for (int i=0; i<tags.length; i++) {
			tagStr = tags[i];
			
			// Case-insensitive and across lines, each opening tag is removed along with everything
			// up to the nearest following closing tag of that name.
			html = html.replaceAll(new StringBuffer("(?is)<").append(tagStr).append("[^>]*+>.*?</").append(tagStr).append("[^>]*+>").toString(), "");
		}

		return html;
	}
	
	public static void main(String arg[]) throws Exception {
		String html = IOUtil.readStringFromInputStream(new URL("http://www.sample-blog.example").openStream(), null);
		html = WebResourceUtil.removeTag(html, new String[]{"script", "title"});
		System.out.println(html);
	}
	

}
