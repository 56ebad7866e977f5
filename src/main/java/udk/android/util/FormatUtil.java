/*
 * Turns numbers, byte counts and dates into display strings, and a page-list string into ranges.
 * Each method works alone on its arguments; the only shared state is one date format, fixed to the
 * default locale when the class loads, used by both date methods.
 */
package udk.android.util;

import com.draledex.commonlib.util.AssignChecker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FormatUtil {

	/**
	 * Binary units, each 1024 times the one before; the size display stops at TB.
	 */
	public static final long KB = 1024;
	public static final long MB = KB * 1024;
	public static final long GB = MB * 1024;
	public static final long TB = GB * 1024;
	public static final long PB = TB * 1024;
	public static final long EB = PB * 1024;

	private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

	/**
	 * 指定した小数桁数に揃えて返却します。
	 * 
	 * @param value
	 *            変換対象
	 * @param decimals
	 *            小数桁数
	 * @return 変換した値
	 */
	public static String numberDecimal(String value, int decimals) {
		// Cuts or pads the fraction as text, without rounding: "3.1" with 3 gives "3.100",
		// "3.14159" with 2 gives "3.14", "3" with 2 gives "3.00". With decimals 0 or less, "3.7"
		// gives "3", because start stays on the point.
		int start = value.indexOf(".");
		if (start >= 0) {
			if (decimals > 0) {
				start += decimals + 1;
				if (value.length() < start) {
					while (value.length() < start) {
						value += "0";
					}
					return value;
				}
			}
			value = value.substring(0, start);
		} else if (decimals > 0) {
			value += ".";
			for (int i = 0; i < decimals; ++i) {
				value += "0";
			}
		}
		return value;
	}

	/**
	 * 数値を3桁区切りにします。
	 * 
	 * @param value
	 *            変換対象
	 * @param separator
	 *            区切りをいれる文字
	 * @return 変換した値
	 */
	public static String numberSeparate(String value, String separator) {

		// The sign is taken off first and put back at the end so it never lands inside a
		// three-digit group.
		boolean isMinus = value.startsWith("-");

		value = value.replaceAll("^-", "");

		String addition = "";

		int start = value.indexOf(".");
		if (start >= 0) {
			addition = value.substring(start);
			value = value.substring(0, start);

		}

		StringBuffer formatNumber = new StringBuffer();

		// Digits are copied from the right, with a separator before each full group of three
		// except at the far left: "-1234567.89" with "," gives "-1,234,567.89".
		for (int i = 0; i < value.length(); ++i) {
			formatNumber.insert(0, value.charAt(value.length() - 1 - i));
			if (i < value.length() - 1) {
				if ((i + 1) % 3 == 0) {
					formatNumber.insert(0, separator);
				}
			}
		}

		return (isMinus ? "-" : "") + formatNumber.toString() + addition;
	}

	/**
	 * 左詰めした後の空白を指定データで埋めます。
	 * 
	 * @param value
	 *            対象文字
	 * @param maxLength
	 *            最大文字
	 * @param paddingChar
	 *            空白を埋める文字
	 * @return 変換した結果
	 */
	public static String padl(String value, int maxLength, char paddingChar) {
		if (value == null) {
			value = "";
		}
		StringBuffer buf = new StringBuffer();
		// Keeps at most the first maxLength chars, then pads on the left, so the text ends up
		// right-aligned: "42" with 5 and '0' gives "00042", and null gives maxLength padding
		// chars.
		int length = Math.min(value.length(), maxLength);
		buf.append(value.substring(0, length));

		for (int i = (maxLength - length); i > 0; --i) {
			buf.insert(0, paddingChar);
		}
		return buf.toString();
	}

	/**
	 * 右詰めで空白をbyteデータで埋めます。
	 * 
	 * @param value
	 *            対象文字
	 * @param maxLength
	 *            最大文字
	 * @param paddingByte
	 *            byte文字
	 * @return 変換した結果(maxLength分の文字に達しない場合を含めて)
	 */
	public static String padr(String value, int maxLength, byte paddingByte) {
		// Counts bytes in the platform default charset, not chars: bytes past maxLength are
		// dropped and the rest of the array stays padding, so "ab" with 4 and a space byte gives
		// "ab  ".
		byte[] paddingArray = new byte[maxLength];
		Arrays.fill(paddingArray, paddingByte);

		if (value == null) {
			return new String(paddingArray);
		}

		byte[] valueByte = value.getBytes();
		System.arraycopy(valueByte, 0, paddingArray, 0, Math.min(valueByte.length, paddingArray.length));

		return new String(paddingArray);
	}

	/**
	 * byteの表示フォーマットに変換
	 * 
	 * @param size
	 *            byterフォーマット型
	 * @return bytes/KB/MB/GB/TB
	 */
	public static String toDisplayBiteSize(long size) {
		long unit = 0;
		String displayByte = "";

		// Integer division picks the largest unit with a whole count and truncates: 1536 gives "1
		// KB", 2047 MB gives "1 GB". Sizes of 1024 TB and more stay in TB, and zero or negative
		// sizes fall through to bytes.
		unit = size / TB;
		if (unit > 0) {
			return unit + " TB";
		}

		unit = size / GB;
		if (unit > 0) {
			return unit + " GB";
		}

		unit = size / MB;
		if (unit > 0) {
			return unit + " MB";
		}

		unit = size / KB;
		if (unit > 0) {
			return unit + " KB";
		}

		displayByte = size + " bytes";
		return displayByte;

	}

	/**
	 * ファイルの容量を表示用の単位付き形式に変換します。
	 * 
	 * @param file
	 *            変換するファイル
	 * @return bytes/KB/MB/GB/TB
	 */
	public static String toDisplayBiteSize(File file) {

		return toDisplayBiteSize(file.length());

	}

	/**
	 * 日付を表示用の形式に変換します。
	 * 
	 * @param date
	 *            変換する日付
	 * @return Format 'yyyy-MM-dd HH:mm'
	 */
	public static String toDisplayDate(Date date) {
		return dateFormat.format(date);
	}

	/**
	 * 最終変更時間(Lastmodified)を表示用の形式に変換します。
	 * 
	 * @param file
	 *            対象ファイル
	 * @return Format 'yyyy-MM-dd HH:mm'
	 */
	public static String toDisplayLastModifiedDate(File file) {
		return toDisplayDate(new Date(file.lastModified()));
	}

	/**
	 * Parses a list such as "1,3-5" into ranges; reversed ranges are skipped.
	 */
	public static List<TinyRange> toRange(String formatNumbers) {
		List<TinyRange> ranges = new ArrayList<TinyRange>();
		// Each comma part is one number (length 1) or start-end (length end - start + 1), so
		// "1,3-5" gives offset 1 length 1 and offset 3 length 3. Parts with two or more dashes add
		// nothing, and parseInt throws NumberFormatException on blanks, spaces or non-digits.
		String[] slicedPages = formatNumbers.split(",");
		if (AssignChecker.isAssigned(slicedPages)) {
			for (String singlePage : slicedPages) {
				String[] singleSlicedPages = singlePage.split("-");
				if (singleSlicedPages.length == 1) {
					TinyRange range = new TinyRange();
					range.offset = Integer.parseInt(singleSlicedPages[0]);
					range.length = 1;
					ranges.add(range);
				} else if (singleSlicedPages.length == 2) {
					int start = Integer.parseInt(singleSlicedPages[0]);
					int end = Integer.parseInt(singleSlicedPages[1]);
					
					// A reversed part such as "5-3" is skipped; an equal one such as "4-4" gives
					// length 1.
					if (end >= start) {
						TinyRange range = new TinyRange();
						range.offset = start;
						range.length = end - start + 1;
						ranges.add(range);
					}
				}
			}
		}

		return ranges;
	}

}
