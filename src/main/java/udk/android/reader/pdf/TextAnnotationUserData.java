package udk.android.reader.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import com.draledex.commonlib.util.AssignChecker;

/**
 * User data object 은 integer, string 만 지원
 * string 은 image 와 integer 가 아닌 나머지!
 */
public class TextAnnotationUserData {

	/**
	 * Key values
	 */
	public static final String KEY_DATA_TYPE_INTEGER = "int";
	public static final String KEY_DATA_TYPE_STRING = "string";
	public static final String KEY_DATA_TYPE_IMAGE = "image";
	
	public static final String KEY_ELEMENT_DATA_TYPE = "type";
	public static final String KEY_ELEMENT_USER_PROPERTIES = "user-properties";
	
	/**
	 * User data 내에서..
	 */
	// 아이콘 type
	public static final String KEY_USER_DATA_ICON = "EX_ICON";
	public static final String KEY_USER_DATA_ICON_WIDTH = "EX_ICON_WIDTH";
	public static final String KEY_USER_DATA_ICON_HEIGHT = "EX_ICON_HEIGHT";
	
	// 커스텀 이미지
	public static final String KEY_USER_DATA_IMAGE = "EX_IMAGE";
	
	// 링크정보
	public static final String KEY_USER_DATA_URL = "EX_URL";
	
	/**
	 * Icon factory
	 */
	public interface ExNoteIconFactory {
		/**
		 * 번들 이미지로부터 아이콘 생성
		 * @param iconName
		 */
		public Bitmap getNoteIcon(String iconName);
	}
	
	public String exIcon;
	public int exIconWidth;
	public int exIconHeight;
	
	public Bitmap exImage;
	
	public String exURL;
	
	/**
	 * Only String and Integer have a text form. Any other type, including null, gives null.
	 */
	public static String convertToStringWithType(Object object){
		if(object instanceof String){
			return (String)object;
		}else if(object instanceof Integer){
			return Integer.toString((Integer)object);
		}else{
			return null; // Not supported
		}
	}

	/**
	 * Reverses convertToStringWithType using the stored type. An empty type or value returns the
	 * value unchanged. For "int", parseInt throws NumberFormatException on non-numeric text. Any
	 * other type returns the raw string.
	 */
	public static Object convertToObjectWithType(String type, String value) {
		Object result = null;
		
		// Type 이나 Value가 비어 있으면
		if(AssignChecker.isEmpty(type) || AssignChecker.isEmpty(value)) return value;
		
		// 1. integer 이면
		if(type.equals(KEY_DATA_TYPE_INTEGER)){
			// Type 으로 Value를 구분해서 Object 화
			result = Integer.parseInt(value);
		}
		// 2. Image 이면
		else if(type.equals(KEY_DATA_TYPE_IMAGE)){
			
		}
		// 3. string
		else if(type.equals(KEY_DATA_TYPE_STRING)){
			result = value;
		}
		
		// 일단 Default는 string 임
		if(result==null) result = value;
		
		return result;
		
	}
	
	/**
	 * Base64 encoded string 생성
	 * @param bitmap
	 */
	public static String convertBitmapToBase64String(Bitmap bitmap) {
		if(bitmap==null) return null;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// JPEG keeps no alpha channel, so transparent pixels do not survive a round trip through
		// this string.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}
	
	/**
	 * Encoded string -> bitmap
	 * @param encoded
	 * @throws IllegalArgumentException
	 */
	public static Bitmap convertBase64StringToBitmap(String encoded) throws IllegalArgumentException {
		// Base64.decode throws IllegalArgumentException on malformed input. decodeByteArray
		// returns null when the bytes are not a decodable image.
		byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
	}
}
