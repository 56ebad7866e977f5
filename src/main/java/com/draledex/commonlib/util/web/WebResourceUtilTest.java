/*
 * Exercises WebResourceUtil: the JavaScript and HTML tests read live pages over the network, while
 * the CSS test parses fixed text.
 */
package com.draledex.commonlib.util.web;

import com.draledex.commonlib.util.IOUtil;

import java.net.URL;
import java.util.List;

import junit.framework.TestCase;

public class WebResourceUtilTest extends TestCase {

	public void testExtractUriFromJavaScript() {
		try {
			String js = WebResourceUtil.readOnlyJavaScript("http://www.sample-blog.example", null);
			assertTrue(WebResourceUtil.extractUriFromJavaScript(js).size() > 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void testExtractUriFromCSS() {
		StringBuffer val = new StringBuffer();
		val.append("background:url(a.gif) left top ;");
		val.append("background:url(http://b.com/b.gif) left top ;");
		val.append("background:url(b/c.gif) left top ;");
		val.append("background:url('/a/d.gif') left top ;");
		val.append("background:url(              e.gif ) left top ;");
		
		List result = WebResourceUtil.extractUriFromCSS(val.toString());
		// The five declarations use different url() forms: unquoted, absolute, nested path,
		// single-quoted and space-padded. Each yields exactly one entry.
		assertEquals(result.size(), 5);
	}
	
	public void testExtractUriFromHtml() {
		try {
			
		
			// Prints every URI found in the fetched page without asserting on it.
			List uri = WebResourceUtil.extractUriFromHtml(IOUtil.readStringFromInputStream(new URL("http://daum.net").openStream(),null));
			for (int i=0; i<uri.size(); i++) System.out.println(uri.get(i));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
