package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * 문서 양식 필드 트리의 뿌리. 엔진 필드가 아니므로 index 는 -1 이다.
 */
public class AcroForm extends FormField {

    public AcroForm(PDF pdf) {
        super(pdf, -1, "", 0, null);
    }

    @Override
    public String getTypeName() {
        return "acroform";
    }
}
