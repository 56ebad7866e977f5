/*
 * Encrypts and decrypts bytes with Triple DES in ECB mode with no cipher padding, padding the
 * plaintext itself with zero bytes. decryptFromHexString strips trailing zeros afterwards. setKey
 * must be called first, and every encrypt or decrypt call rebuilds the SecretKey and Cipher from
 * the stored bytes. Helpers convert to and from uppercase hex, and the constructor registers the
 * BouncyCastle provider.
 */
package com.draledex.commonlib.enc;

import java.security.MessageDigest;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 다중블럭 (모든문자열 처리가능).
 * 
 * 키 값에서 앞의 24 바이트만 DESede 키로 사용
 * 
 */
public class DESedeUtil {
	/**
	 * DESedeKeySpec takes the first 24 bytes of this array, so a key shorter than 24 bytes makes
	 * encrypt and decrypt throw.
	 */
	private byte[] m_baKey;

	public static void main(String[] args) throws Exception {
		byte[] bKey = MessageDigest.getInstance("SHA-256").digest("KEY_STRING".getBytes());
		
		DESedeUtil desedeUtil = new DESedeUtil();
		
		desedeUtil.setKey(bKey);
		
		String encrypt = desedeUtil.encryptToHexString("Encrypt me!!!");
		System.out.println(encrypt);
	}

	/**
	 * 데이터 암호화(블럭 반복)
	 * @param baData : Encrypt Data
	 * @return byte[] : After Encrypt Data 
	 */
	public byte[] encrypt(byte[] baData) throws Exception {
		int dummy = 8;
		// length+8 is rounded down to a multiple of 8, which always adds 1 to 8 zero bytes. For
		// example, 13 bytes become 16, 16 become 24, and 0 become 8.
		byte[] baPadData = new byte[((baData.length + dummy)/8)*8];
		
		for (int i = 0; i < baPadData.length; i++) {
			baPadData[i] = (byte) 0;
		}
		
		System.arraycopy(baData, 0, baPadData, 0, baData.length);		
		
		DESedeKeySpec keySpec = new DESedeKeySpec(m_baKey);
		SecretKey key = SecretKeyFactory.getInstance("DESEDE").generateSecret(keySpec);

		Cipher desCipher = Cipher.getInstance("DESEDE/ECB/NoPadding");
		desCipher.init(Cipher.ENCRYPT_MODE, key);

		byte[] baEncBuffer = desCipher.doFinal(baPadData);
		return baEncBuffer;
	}

	/**
	 * 데이터 복호화
	 * @param baEncData : Decrypt Data
	 * @return byte[] : After Decrypt Data
	 */
	public byte[] decrypt(byte[] baEncData) throws Exception {
		// The input must be a whole number of 8-byte blocks, as encrypt produces, and the zero
		// padding stays in the result.
		DESedeKeySpec keySpec = new DESedeKeySpec(m_baKey);
		SecretKey key = SecretKeyFactory.getInstance("DESEDE").generateSecret(keySpec);

		Cipher cipher = Cipher.getInstance("DESEDE/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key);

		byte[] baDecBuffer = cipher.doFinal(baEncData);
		
		return baDecBuffer;
	}
	
	public String encryptToHexString(String data) throws Exception {
		byte[] baData = encrypt(data.getBytes());
		
		return BinaryToHexString(baData);
	}
	
	public String decryptFromHexString(String data) throws Exception {
		byte[] baData = HexStringToBinary(data);
		
		byte[] baDecData = decrypt(baData);
		// Dropping trailing zeros undoes encrypt's padding, but it also removes any zero bytes
		// that ended the original data.
		int len = baDecData.length;
		while (len > 0 && baDecData[len - 1] == 0) len--;
		
		return new String(baDecData, 0, len);	
	}
	
	public DESedeUtil() {
		// addProvider does not add a provider whose name is already installed, so later instances
		// leave the list unchanged.
		Security.addProvider( new BouncyCastleProvider() );		
	}

	public byte[] encrypt(String data) throws Exception {
		return encrypt(data.getBytes());	
	}

	public byte[] decrypt(String data) throws Exception {
		// Takes the string's default-charset bytes as ciphertext with no hex decoding. Hex from
		// encryptToHexString belongs in decryptFromHexString.
		return decrypt(data.getBytes());	
	}

	public byte[] getKey() {
		// Returns the stored array itself, whereas setKey stores a copy.
		return this.m_baKey;
	}

	public void setKey(byte[] baKey) throws Exception {
		this.m_baKey = new byte[baKey.length];
		
		System.arraycopy(baKey, 0, this.m_baKey, 0, baKey.length);
	}
	
	public String BinaryToHexString(byte[] baData) throws Exception {
		StringBuffer sbBuffer = new StringBuffer();
		
		int tmp = 0;
	    
		for (int i = 0; i < baData.length; i++) {
	    	tmp = (int) baData[i] & 0xFF;
	    	
	    	if(tmp < 16)
	    		sbBuffer.append("0");
	    	
	    	sbBuffer.append( Integer.toHexString(tmp).toUpperCase() );
	    }
	    
		return sbBuffer.toString();
	}
	
	public byte[] HexStringToBinary(String HexString) throws Exception {
		int size = HexString.length();
		int mod = size % 2;
		
		if (mod > 0) throw new RuntimeException("WRONG LENGTH");
		
		byte[] out = new byte[size / 2];
		
		int pos = 0;
		
		for (int i = 0; i < out.length; i++) {
			pos = 2 * i;
			out[i] = (byte) Integer.parseInt(HexString.substring(pos, pos + 2), 16);
		}
		
		return out;
	}
	
	public static byte[] getPaddedData(byte[] baData, int size) throws Exception {
		int dummy = size - 1;
		// Rounds up to the next multiple of size, unlike encrypt: with size 8, 13 gives 16, 16
		// stays 16, and 0 gives 0.
		byte[] baRetData = new byte[((baData.length + dummy) / size) * size];
		
		for (int i = 0; i < baRetData.length; i++) {
			baRetData[i] = (byte) 0;
		}
		
		System.arraycopy(baData, 0, baRetData, 0, baData.length);		
		
		return baRetData;
	}	
}
