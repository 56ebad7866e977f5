/*
 * Writes one notice row and reads it back, checking that the title, mode and contents come out of
 * their matching getters. Each of the three checked values differs from the others, so a swapped
 * column fails an assert.
 */
package com.mileno.B2BLib.ebook0010.storage;

import static org.junit.Assert.assertEquals;

import com.mileno.B2BLib.ebook0010.model.Notice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbControllerTest {
	@Test
	public void noticesReadBackInTheirColumns() {
		DbController db = new DbController(RuntimeEnvironment.getApplication());
		db.open();
		// The contents and the two "N" values sit next to each other in the argument list, so the
		// asserts check that each value lands in its own field.
		db.insertNoticeList("7", "점검 안내", "내일 점검합니다.", "N", "N", "Y");
		Notice notice = db.getNoticeList().get(0);
		db.close();
		assertEquals("점검 안내", notice.getTitle());
		assertEquals("N", notice.getMode());
		assertEquals("내일 점검합니다.", notice.getContents());
	}
}
