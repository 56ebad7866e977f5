package udk.android.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PDFUtil {

	/**
	 * PDF 날짜 문자열 "D:YYYYMMDDHHmmSSOHH'mm'" 을 Date 로. 뒤쪽 항목은 생략될 수 있고(월·일은 1, 나머지는 0),
	 * O 가 Z 면 UTC, +/- 면 그만큼의 시차, 없으면 기기의 시간대로 본다.
	 */
	public static Date toDate(String pdfDate) {
		String s = pdfDate.startsWith("D:") ? pdfDate.substring(2) : pdfDate;
		int[] fields = { 0, 1, 1, 0, 0, 0 };
		int[] lengths = { 4, 2, 2, 2, 2, 2 };
		int pos = 0;
		for (int i = 0; i < fields.length && pos + lengths[i] <= s.length() && Character.isDigit(s.charAt(pos)); pos += lengths[i++]) {
			fields[i] = Integer.parseInt(s.substring(pos, pos + lengths[i]));
		}
		TimeZone zone = TimeZone.getDefault();
		if (pos < s.length()) {
			char o = s.charAt(pos);
			if (o == 'Z') {
				zone = TimeZone.getTimeZone("UTC");
			} else if (o == '+' || o == '-') {
				String digits = s.substring(pos + 1).replaceAll("[^0-9]", "");
				int hours = digits.length() >= 2 ? Integer.parseInt(digits.substring(0, 2)) : 0;
				int minutes = digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0;
				zone = TimeZone.getTimeZone(String.format(java.util.Locale.US, "GMT%c%02d:%02d", o, hours, minutes));
			}
		}
		Calendar calendar = Calendar.getInstance(zone);
		calendar.clear();
		calendar.set(fields[0], fields[1] - 1, fields[2], fields[3], fields[4], fields[5]);
		return calendar.getTime();
	}
}
