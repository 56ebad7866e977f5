package com.draledex.commonlib.enc;

import com.draledex.commonlib.util.IOUtil;

import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 패딩). 키는 16, 24, 32 바이트.
 */
public class AESUtil {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private byte[] m_baKey;

	public void setKey(byte[] baKey) {
		m_baKey = baKey;
	}

	public byte[] encrypt(byte[] baData) throws Exception {
		return getCipher(m_baKey, Cipher.ENCRYPT_MODE).doFinal(baData);
	}

	public byte[] decrypt(byte[] baData) throws Exception {
		return getCipher(m_baKey, Cipher.DECRYPT_MODE).doFinal(baData);
	}

	/**
	 * is 를 끝까지 읽어 암호화(mode = Cipher.ENCRYPT_MODE) 또는 복호화(Cipher.DECRYPT_MODE)하여
	 * os 에 쓴다. 두 스트림은 닫지 않는다.
	 */
	public static void encryptWrite(InputStream is, OutputStream os, byte[] key, int mode) throws Exception {
		IOUtil.streamBytes(new CipherInputStream(is, getCipher(key, mode)), os);
	}

	private static Cipher getCipher(byte[] key, int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "AES"));
		return cipher;
	}
}
