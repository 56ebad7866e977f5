/*
 * Checks how PackagedPDFDocument joins page ranges from its XML into one page numbering. In the
 * first package, a.pdf pages 2 to 4 give three package pages, 1 to 3. b.pdf pages 10 to 14 then
 * give five package pages, 4 to 8, for 8 pages in all. Malformed XML must give no entries and no
 * page lookup.
 */
package udk.android.reader.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A package of page ranges of two PDFs read as one numbering, and a package that is not valid.
 */
@RunWith(RobolectricTestRunner.class)
public class PackagedPDFDocumentTest {

	@Test
	public void mapsPageRangesToOneNumbering() {
		PackagedPDFDocument p = new PackagedPDFDocument("<package><items>"
				+ "<item src=\"/books/a.pdf\" pageFrom=\"2\" pageTo=\"4\"/>"
				+ "<item src=\"/books/b.pdf\" pageFrom=\"10\" pageTo=\"14\"/></items></package>");
		assertTrue(p.isValidPackageDocument());
		assertEquals(8, p.getPageCount());
		assertEquals(2, p.getEntryCount());
		// The second entry, index 1, begins at package page 4 because the first entry holds three
		// pages.
		assertEquals(4, p.getEntryStartInDocument(1));
		assertEquals("/books/a.pdf", p.getRealSrcForDocumentPage(3));
		// Package page 3 is the last page of the first entry: 2 + (3 - 1) = 4.
		assertEquals(4, p.getRealPageForDocumentPage(3));
		assertEquals("/books/b.pdf", p.getRealSrcForDocumentPage(4));
		// Package page 4 is the first page of b.pdf, so it maps to pageFrom, which is 10. Page 8
		// maps to 10 + (8 - 4) = 14, and page 9 lies past the package, so it gives 0.
		assertEquals(10, p.getRealPageForDocumentPage(4));
		assertEquals(14, p.getRealPageForDocumentPage(8));
		assertEquals(0, p.getRealPageForDocumentPage(9));
		// Package page 6 falls in b.pdf, so the temporary path ends with the given prefix followed
		// by that source's file name.
		assertTrue(p.prepareGetTempPathForDocumentPage(6, "pkg_").endsWith("pkg_b.pdf"));
	}

	@Test
	public void invalidPackageHasNoEntries() {
		// The XML has no closing package tag, and the item has no page range.
		PackagedPDFDocument p = new PackagedPDFDocument("<package><items><item src=\"a.pdf\"/></items>");
		assertFalse(p.isValidPackageDocument());
		assertEquals(0, p.getEntryCount());
		assertNull(p.getEntryForPage(1));
	}
}
