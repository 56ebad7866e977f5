package udk.android.util;

import java.util.Calendar;
import java.util.Date;

import org.apache.pdfbox.util.DateConverter;

public class PDFUtil {

	/** PDF 날짜 문자열 "D:YYYYMMDDHHmmSSOHH'mm'" 을 Date 로 (PDFBox 가 읽는다). 읽을 수 없으면 null */
	public static Date toDate(String pdfDate) {
		Calendar calendar = DateConverter.toCalendar(pdfDate);
		return calendar == null ? null : calendar.getTime();
	}
}
