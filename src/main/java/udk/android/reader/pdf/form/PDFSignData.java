/*
 * Holds a signature's signer name, reason, signing time and raw contents bytes in public fields.
 */
package udk.android.reader.pdf.form;

import java.util.Calendar;

/**
 * 서명 필드의 서명 정보
 */
public class PDFSignData {

    public String name;
    public String reason;
    public Calendar signDate;
    public byte[] contents;
}
