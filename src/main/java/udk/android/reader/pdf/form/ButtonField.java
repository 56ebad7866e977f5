package udk.android.reader.pdf.form;

import udk.android.reader.pdf.PDF;

/**
 * 버튼 필드. 체크 상자는 이 클래스 그대로이고, 값은 켜진 위젯의 export 값 (꺼져 있으면 "") 이다.
 */
public class ButtonField extends FormField {

    public ButtonField(PDF pdf, int index, String title, int flag, String value) {
        super(pdf, index, title, flag, value);
    }

    @Override
    public String getTypeName() {
        return "button";
    }
}
