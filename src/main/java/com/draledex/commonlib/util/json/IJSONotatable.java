package com.draledex.commonlib.util.json;

/**
 * JSON 텍스트로 자신을 나타낼 수 있는 객체
 */
public interface IJSONotatable {
	public String toJSON() throws Exception;
}
