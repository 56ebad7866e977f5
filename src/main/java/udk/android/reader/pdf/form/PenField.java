package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * 손글씨 필드: 양식 데이터 XML 에는 겹쳐 그린 비트맵의 필드 영역이 들어간다.
 */
public class PenField extends FormField {

    public PenField(PDF pdf, int index, String title, int flag, String value) {
        super(pdf, index, title, flag, value);
    }

    @Override
    public String getTypeName() {
        return "pen";
    }
}
