/*
 * Encrypts and decrypts strings with Triple DES (DESede, ECB, PKCS5 padding) and converts keys to
 * and from uppercase hex text. A key from generateKey becomes plain hex through toHexKey.
 * toHexKeyWithExpireTime instead appends an encrypted expiry timestamp and a 4-digit length
 * suffix. fromHexKey and fromHexKeyWithExpireTime rebuild the key, the latter refusing it once the
 * stored time has passed. The class has no fields, and every encrypt or decrypt call builds its
 * own Cipher.
 */
package com.draledex.commonlib.enc;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class DESCryptography {
	private static final String PADDING = "DESede/ECB/PKCS5Padding";

	private static final String ALGORITHM = "DESede";

	/**
	 * 168 bits makes the DESede generator produce a 24-byte encoded key, which is 48 hex
	 * characters.
	 */
	private static final int KEY_LENGTH = 168;

	/**
	 * 암호화 및 복호화에 사용할 Key 를 생성한다.
	 */
	public Key generateKey() throws NoSuchAlgorithmException {
		KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
		generator.init(KEY_LENGTH);

		return generator.generateKey();
	}

	/**
	 * Cipher 를 생성하여 반환한다.
	 */
	private Cipher createCipher(Key key, int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		Cipher cipher = Cipher.getInstance(PADDING);
		cipher.init(mode, key);

		return cipher;
	}

	/**
	 * 텍스트를 암호화한다.
	 *
	 * @param text 평문
	 * @return 암호화된 평문
	 *
	 * @throws Exception
	 */
	public byte[] encrypt(String text, String encoding, Key key) throws Exception {
		// The text is encoded with the caller's charset first. Any failure, including an unknown
		// charset, is printed and rethrown as a plain Exception that carries only the original
		// message.
		try {
			Cipher cipher = createCipher(key, Cipher.ENCRYPT_MODE);

			return cipher.doFinal(text.getBytes(encoding));

		} catch (Exception e) {
			e.printStackTrace(System.err);

			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 암호화된 텍스트를 복호화 한다.
	 *
	 * @param enc 암호화된 평문
	 * @return 원래 평문
	 *
	 * @throws Exception
	 */
	public String decrypt(byte[] enc, String encoding, Key key) throws Exception {
		try {
			Cipher cipher = createCipher(key, Cipher.DECRYPT_MODE);

			byte[] deciphered = cipher.doFinal(enc);

			return new String(deciphered, encoding);

		} catch (Exception e) {
			e.printStackTrace(System.err);

			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Key 객체를 HEX 문자열로 변환한다.
	 *
	 * @param key 암호화/복호화 Key
	 */
	public String toHexKey(Key key) {
		return byteArrayToHexString(key.getEncoded());
	}

	/**
	 * HEX 키 뒤에 암호화된 만료시각(밀리초)의 HEX 와 그 길이(4자리)를 붙여 반환한다.
	 */
	public String toHexKeyWithExpireTime(Key key, int expireMillis) {
		String hexKey = byteArrayToHexString(key.getEncoded());
		StringBuffer buf = new StringBuffer(hexKey);

		// Despite its name, currentTime holds the expiry instant: now in epoch milliseconds plus
		// expireMillis.
		long currentTime = Calendar.getInstance().getTimeInMillis() + expireMillis;
		String plain = new StringBuffer(String.valueOf(currentTime)).toString();

		try {
			String encData = byteArrayToHexString(encrypt(plain, "UTF-8", key));
			System.out.println(encData);
			buf.append(encData);
			// Example: a 13-digit timestamp is 13 bytes, which PKCS5 pads to 16 bytes, or 32 hex
			// characters, so the suffix is "0032". fromHexKeyWithExpireTime reads these 4 digits
			// to locate the encrypted part.
			buf.append( padl(new StringBuffer(String.valueOf(encData.length())).toString(), 4, '0') );

			return buf.toString();

		} catch (Exception e) {
			e.printStackTrace();

			return "";
		}
	}

	/**
	 * HEX 문자열을 Key 객체로 변환한다.
	 *
	 * @param hexKey HEX 문자열 Key
	 */
	public Key fromHexKey(String hexKey) throws Exception {
		byte[] key = hexStringToByteArray(hexKey);

		try {
			// DESedeKeySpec needs at least 24 bytes, so hex shorter than 48 characters fails here
			// and is reported as an invalid key.
			DESedeKeySpec dks = new DESedeKeySpec(key);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);

			return keyFactory.generateSecret(dks);

		} catch(Exception e) {
			e.printStackTrace(System.err);

			throw new Exception("잘못된 암호화 키입니다.");
		}
	}

	public Key fromHexKeyWithExpireTime(String hexKey) throws Exception {
		if (hexKey.length() < 4) {
			throw new Exception("잘못된 암호화 키입니다.");
		}

		// The string is read from the end as key hex, then encrypted hex, then a 4-digit length.
		// For an 84-character input ending in "0032", encData is characters 48..79 and the key is
		// 0..47. A non-numeric suffix throws from here, outside the try.
		int encDataSize = Integer.parseInt(right(hexKey, 4));
		String encData = hexKey.substring( (hexKey.length() - (encDataSize + 4)), hexKey.length() - 4);
		hexKey = hexKey.substring(0, hexKey.length() - (encDataSize + 4));

		byte[] key = hexStringToByteArray(hexKey);

		try {
			DESedeKeySpec dks = new DESedeKeySpec(key);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(ALGORITHM);

			SecretKey secretKey = keyFactory.generateSecret(dks);

			long expireTime = Long.parseLong(decrypt(hexStringToByteArray(encData), "UTF-8", secretKey));
			long currentTime = Calendar.getInstance().getTimeInMillis();

			// This exception is caught by the handler below, so callers get the same invalid-key
			// message for an expired key as for damaged input.
			if (currentTime > expireTime) {
				throw new Exception("키 유효기간이 만료되었습니다.");
			}

			return secretKey;

		} catch(Exception e) {
			e.printStackTrace(System.err);

			throw new Exception("잘못된 암호화 키입니다.");
		}
	}

	/**
	 * 바이트 배열을 Hex 문자열로 변환한다.
	 *
	 * @param b Byte Array
	 * @return HEX 문자열.
	 */
	public static String byteArrayToHexString(byte[] b) {
		StringBuffer buf = new StringBuffer(b.length * 2);

		for (int i = 0; i < b.length; i++) {
			// Masking maps the signed byte to 0..255, and values below 16 get a leading zero, so
			// 10 gives "0A" and -1 gives "FF".
			int val = ((int) b[i]) & 0xff;
			if (val < 0x10) {
				buf.append('0');
			}

			buf.append(Integer.toHexString(val));
		}

        return buf.toString().toUpperCase();
    }

	/**
	 * Hex 문자열을 바이트 배열로 변환한다.
	 *
	 * @param hexString HEX 문자열.
	 * @return Byte Array
	 */
    public static byte[] hexStringToByteArray(String hexString) {
        // Each pair of characters is parsed in base 16, and an odd trailing character is ignored.
        // byteValue wraps 255 from "FF" back to -1.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];

        for (int i = 0; i < len; i++) {
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        }

        return result;
    }

    /**
     * Left-pads with c to exactly nLen characters and keeps only the first nLen if longer; null
     * counts as empty. For example, padl("32", 4, '0') gives "0032".
     */
    private static String padl(String strOrg, int nLen, char c) {
        if(strOrg == null) strOrg = "";
        StringBuffer strTar = new StringBuffer();
        int slen = Math.min(strOrg.length(), nLen);
        strTar.append(strOrg.substring(0, slen));
        for(int ii=nLen-slen; ii>0; ii--) strTar.insert(0, c);
        return strTar.toString();
    }

	/**
	 * Returns the last n characters, the whole string when it is no longer than n, empty for a
	 * negative n, and null for null.
	 */
	public static String right( String s, int n ) {
		if ( null == s ) return null;
		if ( n < 0 ) return "";
		return (s.length() > n) ? s.substring( s.length() - n ) : s;
	}

    public static void main(String args[]) throws Exception {
        // Cryptography Control
		DESCryptography cryptography = new DESCryptography();


		// Key Generation
		String hex_key = cryptography.toHexKeyWithExpireTime(cryptography.generateKey(), 300);
		System.out.println( new StringBuffer("hex key : ").append(hex_key) );

		// The key must be read back within the 300 ms window, or this call throws.
		Key key = cryptography.fromHexKeyWithExpireTime(hex_key);


		// Encryption

		String data = "denjang..";
		String enc_data = byteArrayToHexString( cryptography.encrypt(data, "UTF-8", key) );
		System.out.println( new StringBuffer("enc data : ").append(enc_data) );


		// Decryption

		String dec_data = cryptography.decrypt(hexStringToByteArray(enc_data), "UTF-8", key);
		System.out.println( new StringBuffer("dec data : ").append(dec_data) );
    }
}
