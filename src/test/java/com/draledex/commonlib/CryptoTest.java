/*
 * JUnit tests for commonlib's ciphers and parameter packing: DES keys round-tripped through hex
 * with and without expiry, DESede hex output, HAS-160 digests, and packing and restoring
 * EncryptableParameter.
 */
package com.draledex.commonlib;

import static org.junit.Assert.*;

import com.draledex.commonlib.enc.*;
import com.draledex.commonlib.util.collection.EncryptableParameter;
import java.security.Key;
import java.security.MessageDigest;
import org.junit.Test;

public class CryptoTest {
	@Test
	public void desKeysTravelAsHexAndExpire() throws Exception {
		DESCryptography des = new DESCryptography();
		Key key = des.generateKey();
		byte[] enc = des.encrypt("비밀 text", "UTF-8", key);
		assertEquals("비밀 text", des.decrypt(enc, "UTF-8", des.fromHexKey(des.toHexKey(key))));
		Key timed = des.fromHexKeyWithExpireTime(des.toHexKeyWithExpireTime(key, 60000));
		assertArrayEquals(key.getEncoded(), timed.getEncoded());
		// Negative cases call fail inside try blocks that catch Exception; fail throws
		// AssertionError, an Error, so the catch doesn't swallow it.
		try {
			// A negative lifetime makes the key already expired, so reading it back must throw.
			des.fromHexKeyWithExpireTime(des.toHexKeyWithExpireTime(key, -1000));
			fail("expired key accepted");
		} catch (Exception expected) {
		}
		try {
			des.decrypt(enc, "UTF-8", des.generateKey());
			fail("decrypted with another key");
		} catch (Exception expected) {
		}
	}

	@Test
	public void desedeRoundTripsZeroPaddedHex() throws Exception {
		DESedeUtil util = new DESedeUtil();
		util.setKey(MessageDigest.getInstance("SHA-256").digest("KEY_STRING".getBytes()));
		String hex = util.encryptToHexString("Encrypt me!!!");
		// 13 ASCII bytes pad to two 8-byte blocks, 16 bytes, which print as 32 hex digits.
		assertEquals(32, hex.length());
		assertTrue(hex.matches("[0-9A-Fa-f]+"));
		assertEquals("Encrypt me!!!", util.decryptFromHexString(hex).trim());
	}

	@Test
	public void desedeKeepsTrailingWhitespace() throws Exception {
		DESedeUtil util = new DESedeUtil();
		util.setKey(MessageDigest.getInstance("SHA-256").digest("KEY_STRING".getBytes()));
		// No trim here: decryption must strip the padding but keep the trailing spaces and
		// newline.
		assertEquals("line one  \n", util.decryptFromHexString(util.encryptToHexString("line one  \n")));
	}

	@Test
	public void has160MatchesTheStandardVectors() {
		// Lower-cased so the check holds whatever hex case hashedString uses.
		assertEquals("307964ef34151d37c8047adec7ab50f4ff89762d", new HAS160().hashedString("").toLowerCase());
		assertEquals("975e810488cf2a3d49838478124afce4b1c78804", new HAS160().hashedString("abc").toLowerCase());
		assertEquals("2338dbc8638d31225f73086246ba529f96710bc6", new HAS160().hashedString("message digest").toLowerCase());
	}

	@Test
	public void encryptableParameterPacksAndRestores() throws Exception {
		byte[] key = "0123456789abcdef".getBytes();
		EncryptableParameter p = new EncryptableParameter() {
		};
		p.put("user", "홍길동");
		p.put("id", "42");
		String packed = p.pack(key, "UTF-8");
		// The packed string must be a single line.
		assertFalse(packed.contains("\n"));
		EncryptableParameter back = new EncryptableParameter(packed, key, "UTF-8") {
		};
		assertEquals("홍길동", back.get("user"));
		assertEquals("42", back.get("id"));
		try {
			// A different 16-byte key must make restoring throw.
			new EncryptableParameter(packed, "fedcba9876543210".getBytes(), "UTF-8") {
			};
			fail("opened with the wrong key");
		} catch (Exception expected) {
		}
	}

	@Test
	public void encryptableParameterFindsANameThatEndsAnEarlierName() throws Exception {
		EncryptableParameter p = new EncryptableParameter() {
		};
		// "userid" ends with "id", so a lookup that matched names by suffix would return "kim".
		p.put("userid", "kim");
		p.put("id", "7");
		assertEquals("7", p.get("id"));
	}
}
