package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * 문서에 없는 필드: 가져온 값만 가지며 문서에 쓰지 않는다.
 */
public class VirtualField extends FormField {

    public VirtualField(PDF pdf, String title) {
        super(pdf, -1, title, 0, null);
    }

    @Override
    public String getTypeName() {
        return "virtual";
    }
}
