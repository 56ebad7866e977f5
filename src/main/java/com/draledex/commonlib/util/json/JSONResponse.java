package com.draledex.commonlib.util.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 응답으로 보낼 이름/값들. 넣은 순서대로 JSON 객체가 된다.
 */
public class JSONResponse extends LinkedHashMap implements IJSONotatable {
	private static final long serialVersionUID = 1L;

	public String toJSON() throws Exception {
		return JSONUtil.TO_JAVASCRIPT_OBJECT_NOTATION((Map) this);
	}
}
