/*
 * Collects name/value records as plain text delimited by DELIMITER_1 and DELIMITER_2 and reads
 * them back with a regular expression. pack turns the whole text into a single-line Base64 string
 * of AES-encrypted bytes, and the protected constructor reverses that, so both sides need the same
 * key and charset.
 */
package com.draledex.commonlib.util.collection;

import com.draledex.commonlib.enc.AESUtil;
import com.draledex.commonlib.enc.Base64Util;
import com.draledex.commonlib.util.RegexUtil;

public class EncryptableParameter {
	/**
	 * NAME + DELIMITER_1 + VALUE + DELIMITER_2 이때 name 과 value는
	 * 이 DELIMITER를 포함할수 없다.
	 */
	private static final String DELIMITER_1 = "@#";
	private static final String DELIMITER_2 = "#@";
	private StringBuffer buffer = new StringBuffer();
	
	protected EncryptableParameter() {
	}
	protected EncryptableParameter(String encodedStr,byte [] secureKey,String charset) throws Exception {
		this();
		final AESUtil util = new AESUtil();
		util.setKey(secureKey);
		buffer.append(new String(util.decrypt(Base64Util.decode(encodedStr)), charset));	
	}
	/**
	 * A null name or value is written as the text null.
	 */
	public void put(String name, String value) {
		buffer.append(new StringBuffer(String.valueOf(name))
				.append(DELIMITER_1)
				.append(value)
				.append(DELIMITER_2)
				.toString());
	}
	public String pack(byte[] secureKey,String charset) throws Exception {
		final AESUtil aes = new AESUtil();
		aes.setKey(secureKey);
		final byte[] result = aes.encrypt(buffer.toString().getBytes(charset));
		final String encoded = Base64Util.encode(result);
		// Line breaks in the Base64 output are removed so that the packed value fits on one line.
		final String v =  encoded.replaceAll("[\\n\\r]", "");
		return v;
	}
	public String get(String keyName) throws Exception {
		// The key must start the buffer or follow DELIMITER_2, so looking up 3 does not match
		// inside 33@#. The lazy group stops at the next DELIMITER_2: with the buffer a@#1#@b@#2#@,
		// get of b yields 2. Characters in keyName are read as regex syntax.
		final String pat = new StringBuffer("(?:^|").append(DELIMITER_2).append(")").append(String.valueOf(keyName)).append(DELIMITER_1).append("(.*?)").append(DELIMITER_2).toString();
		return RegexUtil.findFirst(buffer.toString(),pat,1);
	}
	public static void main(String[] args) throws Exception  {
		EncryptableParameter p = new EncryptableParameter();
		p.put("33","44");
		System.out.println(p.get("33"));
	}
}
