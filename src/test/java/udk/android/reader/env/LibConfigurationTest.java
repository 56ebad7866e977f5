/*
 * Round-trips the local settings. Values of String, int, float and boolean type are stored under
 * LibConstant keys, the matching static fields of LibConfiguration are then set to other values,
 * and loadLocalSetting must put the stored values back into each field. Afterwards the test
 * empties the preferences file and sets the fields back for other tests.
 */
package udk.android.reader.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibConfigurationTest {

	@Test
	public void savedSettingsComeBackUnderTheirFieldNames() {
		Context context = RuntimeEnvironment.getApplication();
		LibConfiguration.updateLocalSetting(context, LibConstant.GLOBAL_CONFKEY_ANNOTATION_AUTHOR, "홍길동");
		LibConfiguration.updateLocalSetting(context, LibConstant.GLOBAL_CONFKEY_ANNOTATION_COLOR_NOTE, 0x11223344);
		LibConfiguration.updateLocalSetting(context, LibConstant.GLOBAL_CONFKEY_ANNOTATION_FONTSIZE_TEXTBOX, 21f);
		LibConfiguration.updateLocalSetting(context, LibConstant.GLOBAL_CONFKEY_TOOLBAR_STATE_ENABLE_SIGN, false);
		LibConfiguration.updateLocalSetting(context, LibConstant.GLOBAL_CONFKEY_SIGNATURE_LAST_USED_CERT_PATH, "/sdcard/a.p12");
		// The fields are set to values that differ from those stored, so each assertion proves the
		// value came back from storage.
		LibConfiguration.ANNOTATION_AUTHOR = "x";
		LibConfiguration.ANNOTATION_COLOR_NOTE = 0;
		LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX = 1;
		LibConfiguration.TOOLBAR_STATE_ENABLE_SIGN = true;

		LibConfiguration.loadLocalSetting(context);
		assertEquals("홍길동", LibConfiguration.ANNOTATION_AUTHOR);
		assertEquals(0x11223344, LibConfiguration.ANNOTATION_COLOR_NOTE);
		// A delta of 0 requires the float to come back exactly.
		assertEquals(21f, LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX, 0);
		assertFalse(LibConfiguration.TOOLBAR_STATE_ENABLE_SIGN);
		// Clears the preferences file that holds the settings. commit writes synchronously, so the
		// next test starts with no stored values.
		context.getSharedPreferences("udk_lib_configuration", Context.MODE_PRIVATE).edit().clear().commit();
		// These are the values the other tests expect the static fields to hold.
		LibConfiguration.ANNOTATION_AUTHOR = "User";
		LibConfiguration.ANNOTATION_COLOR_NOTE = 0xFFFFD700;
		LibConfiguration.ANNOTATION_FONTSIZE_TEXTBOX = 12;
		LibConfiguration.TOOLBAR_STATE_ENABLE_SIGN = true;
	}
}
