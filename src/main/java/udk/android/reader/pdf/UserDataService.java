package udk.android.reader.pdf;

import udk.android.util.xml.XMLManager;

/**
 * 문서 밖에 두는 사용자 데이터 (XFDF)
 */
public class UserDataService {

	/**
	 * 빈 XFDF: annots 와 fields 가 있다
	 */
	public XMLManager newXFDF() throws Exception {
		return new XMLManager("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xfdf xmlns=\"http://ns.adobe.com/xfdf/\" xml:space=\"preserve\"><annots/><fields/></xfdf>", "UTF-8");
	}
}
