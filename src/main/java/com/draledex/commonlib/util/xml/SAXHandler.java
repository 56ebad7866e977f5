package com.draledex.commonlib.util.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * SAXUtil 이 문서를 끝까지 읽힌 뒤 result() 로 만든 결과를 돌려받는다.
 */
public abstract class SAXHandler extends DefaultHandler {
	public abstract Object result();
}
