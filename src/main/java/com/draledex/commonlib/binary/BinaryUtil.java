/*
 * Static byte-array helpers with no state. They cover prefix and suffix matching and the trimming
 * of leading and trailing filler bytes, either into a ByteArrayInputStream view or into a new
 * array. They also extract the bytes between nesting delimiters while honouring backslash escapes.
 */
package com.draledex.commonlib.binary;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class BinaryUtil {
	public static final byte ASCII_SPACE = ' ';
	public static final byte ASCII_ESCAPE_CHAR = '\\';
	
	public static boolean startsWith(byte[] bytes, byte[] bytesToCompare) {
		return startsWith(bytes, bytesToCompare, 0);
	}
	
	/**
	 * @param bytes: frame
	 */
	public static boolean startsWith(byte[] bytes, byte[] bytesToCompare, int offset) {
		// Compares bytes[offset .. offset+length) with bytesToCompare, and any exception counts as
		// a mismatch. Example: "abcd" against "cd" gives true at offset 2, but at offset 3 reading
		// index 4 throws, so the result is false. An empty bytesToCompare gives true.
		try {
			for (int index = offset; index < bytesToCompare.length + offset; index++) {
				if (bytes[index] != bytesToCompare[index - offset])
					return false;
			}
		}
		catch (Exception e) {
			return false;
		}

		return true;
	}
	
	public static boolean endsWith(byte[] bytes, byte[] bytesToCompare) {
		// The pattern is aligned to the end, so "abcd" against "cd" compares indexes 2 and 3; a
		// pattern longer than the array cannot match.
		if(bytesToCompare.length> bytes.length)
			return false;

		for (int index = 0; index < bytesToCompare.length; index++) {
			if (bytes[index + bytes.length - bytesToCompare.length] != bytesToCompare[index])
				return false;
		}

		return true;
	}

	public static ByteArrayInputStream getTrimedBytesInputStream(byte[] bytes) {
		if (bytes == null || bytes.length == 0)
			return new ByteArrayInputStream(new byte[0]);

		int lenTotal = bytes.length;
		int left = 0;
		// Bytes are signed, so every value at or below ' ' counts as filler. That covers control
		// bytes, the space and all bytes from 0x80 up, which are negative.
		for (; left < lenTotal; left++)
			if (bytes[left] > ' ')
				break;

		int right = lenTotal;
		// Stopping at left means an array made only of filler ends with left == right and yields
		// an empty stream.
		for (; left < right; right--)
			if (bytes[right - 1] > ' ')
				break;

		// When nothing is trimmed the stream reads the whole caller array; otherwise it reads the
		// window [left, right) of that same array.
		if (left <= 0 && right >= bytes.length)
			return new ByteArrayInputStream(bytes);

		return new ByteArrayInputStream(bytes, left, right - left);
	}

	public static ByteArrayInputStream getTrimedBytesInputStream(byte[] bytes, byte trimByte) {
		if (bytes == null || bytes.length == 0)
			return new ByteArrayInputStream(new byte[0]);

		int lenTotal = bytes.length;
		int left = 0;
		for (; left < lenTotal; left++)
			if (bytes[left] != trimByte)
				break;

		int right = lenTotal;
		for (; left < right; right--)
			if (bytes[right - 1] != trimByte)
				break;

		if (left <= 0 && right >= bytes.length)
			return new ByteArrayInputStream(bytes);

		return new ByteArrayInputStream(bytes, left, right - left);
	}

	public static ByteArrayInputStream getTrimedBytesInputStream(byte[] bytes, byte trimByte0, byte trimByte1) {
		if (bytes == null || bytes.length == 0)
			return new ByteArrayInputStream(new byte[0]);

		int lenTotal = bytes.length;
		int left = 0;
		for (; left < lenTotal; left++)
			if (bytes[left] != trimByte0 && bytes[left] != trimByte1)
				break;

		int right = lenTotal;
		for (; left < right; right--)
			if (bytes[right - 1] != trimByte0 && bytes[right - 1] != trimByte1)
				break;

		if (left <= 0 && right >= bytes.length)
			return new ByteArrayInputStream(bytes);

		return new ByteArrayInputStream(bytes, left, right - left);
	}

	public static byte[] trim(byte[] bytes) {
		if (bytes == null || bytes.length == 0)
			return bytes;

		int lenTotal = bytes.length;
		int left = 0;
		for (; left < lenTotal; left++)
			if (bytes[left] > ' ')
				break;

		int right = lenTotal;
		for (; left < right; right--)
			if (bytes[right - 1] > ' ')
				break;

		// Returns the same instance when nothing is trimmed (and null for null input), so callers
		// cannot count on getting a copy.
		if (left <= 0 && right >= bytes.length)
			return bytes;
		
		int lenRemain = right - left;
		byte[] results = new byte[lenRemain];
		for (int idx = 0; idx < lenRemain; idx++)
			results[idx] = bytes[idx + left];

		return results;
	}
	
	/**
	 * @param bytes : target byte array
	 * @param bytesQuotationBegin(byte value) : ex) '(' in '()'
	 * @param bytesQuotationEnd(byte value) : ex) ')' in '()'
	 */
	public static byte[] subBytesBetweenWithIgnoreEscape(byte[] bytes, byte bytesQuotationBegin, byte bytesQuotationEnd) {
		int lenTotal = bytes.length;
		int quotingLevel = 0;
		int[] start_end = null; 
		byte[] before = {-1, -1}; 
		ArrayList<int[]> subFrames = new ArrayList<int[]>();

		int lenReturn = 0;
		// Collects top-level regions. A delimiter is skipped when a backslash precedes it, unless
		// that backslash is itself preceded by one. Nested pairs only change the level. A region
		// is kept when the level returns to zero, if its opening index is above 0 and it is not
		// empty. Trace of main's input abcd(\(sdfsdf()dsfs)bb: ( at 4 opens, the escaped ( at 6 is
		// skipped, 13 and 14 nest, and ) at 19 closes. The result is \(sdfsdf()dsfs, with the
		// backslash kept.
		for (int idx = 0; idx < lenTotal; idx++) {
			if (bytes[idx] == bytesQuotationBegin || bytes[idx] == bytesQuotationEnd) {
				before[0] = idx > 0? bytes[idx - 1] : -1;
				before[1] = idx > 1? bytes[idx - 2] : -1;
				
				if (before[0] == ASCII_ESCAPE_CHAR && before[1] != ASCII_ESCAPE_CHAR)
					continue;
				
				if (bytes[idx] == bytesQuotationBegin) {
					if (quotingLevel == 0)
						start_end = new int[] {idx, -1};
					
					quotingLevel++;
				}
				else if (bytes[idx] == bytesQuotationEnd) {
					if (--quotingLevel == 0 && start_end[0] > 0 && idx - start_end[0] > 1) {
						start_end[1] = idx;
						subFrames.add(start_end);						
						lenReturn += start_end[1] - start_end[0] - 1;
					}
				}
			}
		}
	
		byte[] ret = new byte[lenReturn];
		
		int idxDest = 0;
		
		// The second pass copies each kept region's interior, without its delimiters, back to back
		// in the order the regions were found.
		for (int idx = 0; idx < subFrames.size(); idx++) {
			int[] start_end2 = subFrames.get(idx);
			
			for (int idxSrc = start_end2[0] + 1; idxSrc < start_end2[1]; idxSrc++)
				ret[idxDest++] = bytes[idxSrc];
		}

		return ret;
	}
	
	public static void main(String[] args) throws Exception {
		System.out.println(new String(subBytesBetweenWithIgnoreEscape("abcd(\\(sdfsdf()dsfs)bb".getBytes(), (byte)'(', (byte)')')));
	}
}
