/*
 * Declares the storage contract for book records, their thumbnails and their annotations, each
 * addressed by an epub key or an annotation id. It also fixes the database file name and schema
 * version and defines a listener for upgrade start, progress and end.
 */
package com.mitabex.epub;

import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.EpubAnnotation;

import java.util.List;

public interface EpubDB {
	public static final String NAME = "namo_epub_library.db";
	public static final int VERSION = 6;
	
	public static interface Listener {
		void onUpgradeStart(EpubDB db);
		void onUpgradeProgress(EpubDB db, Object... args);
		void onUpgradeEnd(EpubDB db);
	}
	
	boolean hasEpubKey(String epubKey);
	boolean deleteEpub(String epubKey);
	boolean deleteThumbnails(String epubKey);
	boolean deleteAllThumbnails();
	Epub getEpub(String epubKey);
	boolean deleteAnnotation(String annotationId);
	boolean insertOrUpdateAnnotation(EpubAnnotation annotation);
	List<EpubAnnotation> getAnnotationList(String epubKey);
	boolean deleteAnnotations(String epubKey);
	void clearEpubDB();
}
