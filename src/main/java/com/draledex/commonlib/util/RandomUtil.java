package com.draledex.commonlib.util;

public class RandomUtil {
	public RandomUtil() {
	}

	/**
	 * random number between startNumber and startNumber + endNumber (inclusive)
	 * 
	 * @param startNumber
	 *            startNumber
	 * @param endNumber
	 *            count added to startNumber for the upper bound
	 */
	public static int getRandomInFromCount(int startNumber, int endNumber) {
		// Math.random() lies in [0,1), so truncation gives startNumber..startNumber+endNumber.
		// Example: (97, 25) gives 97..122.
		return (int) (Math.random() * (endNumber + 1) + startNumber);
	}

	public static int getRandomInFromTo(int start, int end) {
		// Both start and end are inclusive.
		return (int) (Math.random() * ((long) end - start + 1) + start);
	}

	/**
	 * random lower case alphabet character for the one
	 */
	public static char getRandomAlphabet() {
		// 97..122 are 'a'..'z'.
		return (char) getRandomInFromCount(97, 25);
	}

	/**
	 * random lower case alphabet string for the length
	 * 
	 * @param length
	 */
	public static String getRandomAlphabetString(int length) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < length; i++)
			result.append(getRandomAlphabet());

		return result.toString();
	}

	/**
	 * 숫자, 영어 대소문자로 이루어진 length 길이의 임의 문자열 return
	 * @param length
	 */
	public static String getRandomWordString(int length) {
		StringBuffer result = new StringBuffer();

		while (result.length() < length) {
			// 48..122 spans '0'..'z', including punctuation between the ranges. The regex below
			// rejects those characters and the loop draws again.
			char word = (char) getRandomInFromTo(48, 122);
			String test = new StringBuffer().append(word).toString();
			if (RegexUtil.testEquals(test, "[0-9a-zA-Z]{1,1}")) {
				result.append(word);
			}
		}

		return result.toString();
	}
	
	public static void main(String[] args) throws Exception {
		System.out.println(getRandomWordString(16));
	}
}
