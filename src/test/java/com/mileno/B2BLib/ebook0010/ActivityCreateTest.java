package com.mileno.B2BLib.ebook0010;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.model.Diary;
import com.mileno.B2BLib.ebook0010.storage.DbController;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each activity can be created from the intent its caller builds (extras "NAME=" + L, I or S for a
 * long, int or String + the value), with books and a diary in the DB.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ActivityCreateTest {
	private final String activity;
	private final String extras;

	public ActivityCreateTest(String activity, String extras) {
		this.activity = activity;
		this.extras = extras;
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0} {1}")
	public static Collection<Object[]> activities() {
		return Arrays.asList(new Object[][] {
				{ "LoginActivity", "VIEW_CODE=I20" },
				{ "MainWebViewActivity", "WEB_INDEX=Smain2" },
				{ "MyLibraryActivity", "MY_INDEX=I1" },
				{ "BookDetailInfoActivity", "VIEW_CODE=I75,BOOK_ID=L7" },
				{ "DiaryWriteActivity", "BOOK_ID=L7" },
				{ "DiaryDetailInfoActivity", "DIARY_ID=Sd1" },
				{ "DiaryMain", "" },
				{ "SearchActivity", "VIEW_CODE=I90" },
				{ "EpubViewerActivity", "BOOK_ID=L7" },
				{ "AudioViewerActivity", "BOOK_ID=L8" },
				{ "PdfViewerActivity", "BOOK_ID=L9" },
				{ "PdfViewerActivity", "VIEW" },
				{ "PopupActivity", "" },
				{ "OriginalImageActivity", "IMAGE_PATH=S/nonexistent.png" },
				{ "TwitterCon", "BOOK_ID=L7" },
		});
	}

	@Test
	public void createsFromCallersIntent() throws Exception {
		DbController db = new DbController(RuntimeEnvironment.getApplication());
		db.open();
		db.insertBook(book(7, "epub"));
		db.insertBook(book(8, "zip"));
		db.insertBook(book(9, "pdf"));
		Diary diary = new Diary();
		diary.setDiaryId("d1");
		diary.setBookId(7);
		diary.setContents("독서노트");
		diary.setGroupKey("7");
		diary.setCreatedTime("2024-01-02 03:04:05");
		db.insertDiary(diary);
		db.close();

		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.mileno.B2BLib.ebook0010.activity." + activity);
		if (extras.equals("VIEW")) {
			// an outside app opens a local PDF
			File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.pdf");
			try (PDDocument document = new PDDocument()) {
				document.addPage(new PDPage());
				document.save(pdf);
			}
			intent.setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
		}
		for (String extra : extras.split(",")) {
			if (!extra.contains("=")) {
				continue;
			}
			String name = extra.substring(0, extra.indexOf('='));
			String value = extra.substring(extra.indexOf('=') + 2);
			switch (extra.charAt(extra.indexOf('=') + 1)) {
			case 'L':
				intent.putExtra(name, Long.parseLong(value));
				break;
			case 'I':
				intent.putExtra(name, Integer.parseInt(value));
				break;
			default:
				intent.putExtra(name, value);
			}
		}
		Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().pause().stop().destroy();
	}

	private static Book book(long id, String ext) {
		Book book = new Book();
		book.setBookId(id);
		book.setBookDetailId(String.valueOf(id));
		book.setTitle("책 " + id);
		book.setAuthor("저자");
		book.setComCode("Y2BK");
		book.setContentsPV("Y2BK");
		book.setFileExt(ext);
		book.setFilePath(Util.getDefaultPath() + id + "/book." + ext);
		book.setThumbnailPath("");
		book.setThumbnailExt("jpg");
		book.setDetailImagePath("");
		book.setDetailImageExt("jpg");
		book.setLinkUrl("");
		book.setPublisher("출판사");
		book.setCreatedTime("2024-01-02 03:04:05");
		book.setOwnedTime("2024-01-02 03:04:05");
		book.setDueTime("2099-12-31 23:59:59");
		return book;
	}
}
