/*
 * Stores parsed EPUB books and their per-book reading data in an SQLite database, and rebuilds the
 * object tree from it. Writes go top-down: an epub row gets an autoincrement db_id, and each child
 * insert receives its parent's new id plus the book's id. That links package documents, metadata,
 * manifest, spine, bindings and navigation rows back to one book. Reads walk the same tree in the
 * same order and fill the model objects the caller passes in. The static database handle and
 * preferences get their values from checkUpgrade, so that call must come before any query, and
 * older schemas are migrated step by step by the nested upgrade task.
 */
package com.mitabex.epub;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mitabex.epub.PageLoader.Key;
import com.mitabex.epub.model.Epub;
import com.mitabex.epub.model.EpubAnnotation;
import com.mitabex.epub.model.EpubAnnotation.Type;
import com.mitabex.epub.model.EpubCFI;
import com.mitabex.epub.model.EpubCFI.EpubCFIException;
import com.mitabex.epub.model.EpubCFI.Step;
import com.mitabex.epub.model.MultiMap;
import com.mitabex.epub.model.NavigationDocument;
import com.mitabex.epub.model.NavigationDocument.Nav;
import com.mitabex.epub.model.OcfAbstractContainer;
import com.mitabex.epub.model.OcfAbstractContainer.Container.Rootfile;
import com.mitabex.epub.model.OcfAbstractContainer.Encryption;
import com.mitabex.epub.model.OcfAbstractContainer.Encryption.FontObfuscation;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.PackageDocument.Bindings;
import com.mitabex.epub.model.PackageDocument.Bindings.MediaType;
import com.mitabex.epub.model.PackageDocument.Manifest;
import com.mitabex.epub.model.PackageDocument.Metadata;
import com.mitabex.epub.model.PackageDocument.Metadata.DcmesElement;
import com.mitabex.epub.model.PackageDocument.Metadata.Meta;
import com.mitabex.epub.model.PackageDocument.Spine;
import com.mitabex.epub.model.PackageDocument.Spine.Itemref;
import com.mitabex.epub.model.State;
import com.mitabex.epub.model.TextInput;
import com.mitabex.epub.model.attr.RenditionFlow;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements EpubDB on top of SQLiteOpenHelper. The helper's version number 6 makes onCreate run
 * for a new file and onUpgrade run for an older one. The methods that callers use to reach db are
 * synchronized on this instance, so a multi-step read or write is not interleaved with another
 * call on the same object.
 */
class EpubDBImpl extends SQLiteOpenHelper implements EpubDB {
	/**
	 * Static, so every instance shares it. It is set from getWritableDatabase in checkUpgrade, and
	 * destroy closes and clears it. Private helpers that take their own SQLiteDatabase parameter
	 * shadow this field; during an upgrade they work on the handle SQLiteOpenHelper passes to
	 * onUpgrade.
	 */
	private static SQLiteDatabase db;

	/**
	 * Name of the autoincrement primary key in most tables. Child tables point to a parent through
	 * a column named after it, such as epub_db_id or spine_db_id, which holds that parent's db_id.
	 */
	private static final String DB_ID = "db_id";

	/**
	 * Columns of the top-level epub table: one row per book, looked up by the unique epub_key.
	 */
	private static final String TABLE_EPUB = "epub";
	private static final String EPUB_DB_ID = "epub_db_id";
	/**
	 * Schema version the book's rows were written under. insertEpub stamps 6; rows that existed
	 * before version 5 got, as their default, the version the upgrade started from.
	 */
	private static final String EPUB_DB_VERSION = "db_version";
	private static final String EPUB_KEY = "epub_key";
	private static final String EPUB_FILE_PATH = "file_path";
	private static final String EPUB_ENCODED_FILE_PATH = "encoded_file_path";
	private static final String EPUB_UNZIP_PATH = "unzip_path";

	/**
	 * Rootfile rows keep their container order in _index, and getRootfile sorts by it on read.
	 */
	private static final String TABLE_ROOTFILE = "rootfile";
	private static final String ROOTFILE_INDEX = "_index";
	private static final String ROOTFILE_FULL_PATH = "full_path";

	/**
	 * A book can have several package documents, and each gets its own db_id. Metadata, manifest,
	 * spine, bindings, navigation and state rows refer to it through package_document_db_id.
	 */
	private static final String TABLE_PACKAGE_DOCUMENT = "package_document";
	private static final String PACKAGE_DOCUMENT_DB_ID = "package_document_db_id";
	private static final String PACKAGE_DOCUMENT_VERSION = "version";
	private static final String PACKAGE_DOCUMENT_FULL_PATH = "full_path";
	private static final String PACKAGE_DOCUMENT_UNIQUE_IDENTIFIER = "unique_identifier";
	private static final String PACKAGE_DOCUMENT_PREFIX = "prefix";
	private static final String PACKAGE_DOCUMENT_XML_LANG = "xml_lang";
	private static final String PACKAGE_DOCUMENT_DIR = "dir";
	private static final String PACKAGE_DOCUMENT_ID = "id";
	private static final String PACKAGE_DOCUMENT_INDEX = "_index";

	/**
	 * The metadata table holds only a link row. Its db_id groups the dcmes_element and meta rows
	 * of one package document.
	 */
	private static final String TABLE_METADATA = "metadata";
	private static final String METADATA_DB_ID = "metadata_db_id";

	/**
	 * Elements of a metadata row, kept in document order by _index and grouped back into a
	 * MultiMap by name when read.
	 */
	private static final String TABLE_DCMES_ELEMENT = "dcmes_element";
	private static final String DCMES_ELEMENT_ID = "id";
	private static final String DCMES_ELEMENT_XML_LANG = "xml_lang";
	private static final String DCMES_ELEMENT_DIR = "dir";
	private static final String DCMES_ELEMENT_VALUE = "value";
	private static final String DCMES_ELEMENT_INDEX = "_index";
	private static final String DCMES_ELEMENT_NAME = "name";

	private static final String TABLE_META = "meta";
	private static final String META_ID = "id";
	private static final String META_PROPERTY = "property";
	private static final String META_REFINES = "refines";
	private static final String META_SCHEME = "scheme";
	private static final String META_VALUE = "value";

	/**
	 * Each package document has one manifest row, and its db_id links the manifest_item rows.
	 */
	private static final String TABLE_MANIFEST = "manifest";
	private static final String MANIFEST_DB_ID = "manifest_db_id";
	private static final String MANIFEST_ID = "id";

	/**
	 * Manifest item columns. properties is stored as an integer, and encoded_href is kept beside
	 * the raw href.
	 */
	private static final String TABLE_MANIFEST_ITEM = "manifest_item";
	private static final String MANIFEST_ITEM_DB_ID = "manifest_item_db_id";
	private static final String MANIFEST_ITEM_ID = "id";
	private static final String MANIFEST_ITEM_HREF = "href";
	private static final String MANIFEST_ITEM_MEDIA_TYPE = "media_type";
	private static final String MANIFEST_ITEM_FALLBACK = "fallback";
	private static final String MANIFEST_ITEM_PROPERTIES = "properties";
	private static final String MANIFEST_ITEM_MEDIA_OVERLAY = "media_overlay";
	private static final String MANIFEST_ITEM_ENCODED_HREF = "encoded_href";
	/**
	 * Holds the item's CFI path as text. fixCfiData rewrites it during the upgrade from below
	 * version 3 to '/4/', then (index + 1) * 2, then '!'.
	 */
	private static final String MANIFEST_ITEM_CFI = "cfi";
	private static final String MANIFEST_ITEM_INDEX = "_index";

	/**
	 * One spine row per package document, holding its id, toc and page progression direction.
	 */
	private static final String TABLE_SPINE = "spine";
	private static final String SPINE_DB_ID = "spine_db_id";
	private static final String SPINE_ID = "id";
	private static final String SPINE_TOC = "toc";
	private static final String SPINE_PAGE_PROGRESSION_DIRECTION = "page_progression_direction";

	/**
	 * Itemref columns. Spine order is kept in _index, which getItemrefs sorts by and
	 * getItemrefDbId searches.
	 */
	private static final String TABLE_ITEMREF = "itemref";
	private static final String ITEMREF_DB_ID = "itemref_db_id";
	private static final String ITEMREF_IDREF = "idref";
	private static final String ITEMREF_LINEAR = "linear";
	private static final String ITEMREF_ID = "id";
	private static final String ITEMREF_RENDITION_LAYOUT = "rendition_layout";
	private static final String ITEMREF_RENDITION_ORIENTATION = "rendition_orientation";
	private static final String ITEMREF_RENDITION_SPREAD = "rendition_spread";
	private static final String ITEMREF_PAGE_SPREAD = "page_spread";
	private static final String ITEMREF_RENDITION_FLOW = "rendition_flow";
	/**
	 * The column names end in _x and _y, but the code writes the viewport width and height into
	 * them. Both default to 0 for rows that existed before version 5.
	 */
	private static final String ITEMREF_RENDITION_VIEWPORT_WIDTH = "rendition_viewport_x";
	private static final String ITEMREF_RENDITION_VIEWPORT_HEIGHT = "rendition_viewport_y";
	private static final String ITEMREF_INDEX = "_index";
	/**
	 * CFI path of the itemref as text, matched exactly by getItemrefDbId(long, String). Rows
	 * rewritten by fixCfiData read '/6/', then (index + 1) * 2, then '!', so index 3 gives
	 * '/6/8!'.
	 */
	private static final String ITEMREF_CFI = "cfi";

	/**
	 * Bindings rows map a media type to its handler, per package document.
	 */
	private static final String TABLE_MEDIA_TYPE = "media_type";
	private static final String MEDIA_TYPE_MEDIA_TYPE = "media_type";
	private static final String MEDIA_TYPE_HANDLER = "handler";

	/**
	 * One navigation document row per package document; its nav rows are grouped by
	 * navigation_document_db_id.
	 */
	private static final String TABLE_NAVIGATION_DOCUMENT = "navigation_document";
	private static final String NAVIGATION_DOCUMENT_DB_ID = "navigation_document_db_id";
	private static final String NAVIGATION_DOCUMENT_FILE_TYPE = "file_type";
	private static final String NAVIGATION_DOCUMENT_FULL_PATH = "full_path";

	/**
	 * Each nav row carries the epub type under which getNavigationDocument registers it. Rows
	 * copied by mergeNavigations use toc, page-list or landmarks.
	 */
	private static final String TABLE_NAV = "nav";
	private static final String NAV_DB_ID = "nav_db_id";
	private static final String NAV_HEADING = "heading";
	private static final String NAV_EPUB_TYPE = "nav_epub_type";

	/**
	 * Nav items keep their order in _index and record in itemref_index the spine position they
	 * point into.
	 */
	private static final String TABLE_NAV_ITEM = "nav_item";
	private static final String NAV_ITEM_EPUB_TYPE = "epub_type";
	private static final String NAV_ITEM_HREF = "href";
	private static final String NAV_ITEM_VALUE = "value";
	private static final String NAV_ITEM_LEVEL = "level";
	private static final String NAV_ITEM_INDEX = "_index";
	private static final String NAV_ITEM_ITEMREF_INDEX = "itemref_index";
	private static final String NAV_ITEM_ENCODED_HREF = "encoded_href";

	/**
	 * Page layout cache keyed by the string form of a PageLoader.Key. Counts per itemref are
	 * stored comma-joined, and nav item pages are stored as JSON text.
	 */
	private static final String TABLE_PAGES = "pages";
	private static final String PAGES_KEY = "_key";
	private static final String PAGES_ITEMREF_PAGE_COUNTS = "itemref_page_counts";
	private static final String PAGES_NAV_ITEM_PAGES = "nav_item_pages";

	/**
	 * One row per manifest item that has a media overlay, holding its fragments joined with
	 * commas. The table has no db_id and links only through manifest_item_db_id.
	 */
	private static final String TABLE_MEDIA_OVERLAY_FRAGMENTS = "media_overlay_fragments";
	private static final String MEDIA_OVERLAY_FRAGMENTS_FRAGMENTS = "fragments";

	/**
	 * These are keys in the default SharedPreferences, not database columns, so clearEpubDB and
	 * the upgrades leave these settings in place.
	 */
	private static final String MEDIA_OVERLAY_VOLUME = "namo_mo_volume";
	private static final String MEDIA_OVERLAY_TOUCH_TO_PLAY = "namo_mo_touch_to_play";
	private static final String MEDIA_OVERLAY_SKIPPABILITY = "namo_mo_skippability";

	/**
	 * Fallbacks for the preference reads. The volume default is an int, which getFloat receives as
	 * 5.0.
	 */
	private static final int DEFAULT_MEDIA_OVERLAY_VOLUME = 5;
	private static final boolean DEFAULT_MEDIA_OVERLAY_TOUCH_TO_PLAY = true;
	private static final String DEFAULT_MEDIA_OVERLAY_SKIPPABILITY = "";

	/**
	 * One thumbnail row per book, holding comma-joined flags. The image files themselves live in a
	 * per-book directory under the app's external Pictures folder.
	 */
	private static final String TABLE_THUMBNAIL = "thumbnail";
	private static final String THUMBNAIL_FLAGS = "flags";

	/**
	 * Stored form field values, found by the itemref they belong to plus the input id.
	 */
	private static final String TABLE_TEXT_INPUT = "text_input";
	private static final String TEXT_INPUT_ID = "id";
	private static final String TEXT_INPUT_VALUE = "value";

	/**
	 * Annotation rows are keyed by a text key from the caller and linked to both the book and an
	 * itemref.
	 */
	private static final String TABLE_ANNOTATION = "annotation";
	private static final String ANNOTATION_KEY = "key";
	private static final String ANNOTATION_CFI = "cfi";
	/**
	 * start_cfi and end_cfi are columns of annotation tables from before version 3, where a range
	 * was split over two columns. The migration reads them and folds them into the single cfi
	 * column.
	 */
	private static final String ANNOTATION_START_CFI = "start_cfi";
	private static final String ANNOTATION_END_CFI = "end_cfi";
	private static final String ANNOTATION_SELECTED_TEXT = "selected_text";
	private static final String ANNOTATION_TYPE = "type";
	private static final String ANNOTATION_NOTE = "note";
	private static final String ANNOTATION_COLOR = "color";
	private static final String ANNOTATION_CREATED_TIME = "created_time";
	private static final String ANNOTATION_UPDATED_TIME = "updated_time";
	private static final String ANNOTATION_PARENT_CFI = "parent_cfi";

	private static final String TABLE_FONT_OBFUSCATION = "font_obfuscation";
	private static final String FONT_OBFUSCATION_CIPHER_REFERENCE = "cipher_reference";

	/**
	 * One reading state row per package document, found by package_document_db_id. The table has
	 * no primary key, so there is one row per document only because insertOrUpdateState queries
	 * before it inserts.
	 */
	private static final String TABLE_STATE = "state";
	private static final String STATE_ITEMREF_INDEX = "itemref_index";
	private static final String STATE_FRAGMENT = "fragment";
	private static final String STATE_KEYWORD = "keyword";
	private static final String STATE_CFI = "cfi";
	private static final String STATE_HIGHLIGHT_CFI = "highlight_cfi";
	private static final String STATE_PERCENTAGE = "percentage";
	private static final String STATE_MEDIA_OVERLAY_PLAYING = "media_overlay_playing";

	/**
	 * Default SharedPreferences, assigned in checkUpgrade. The media overlay getters and setters
	 * read it, so checkUpgrade must run before them.
	 */
	private static SharedPreferences sp;

	private Context context;
	/**
	 * Told when an upgrade starts, progresses and ends; destroy clears it.
	 */
	private EpubDB.Listener listener;
	/**
	 * Set only inside onUpgrade, so it tells checkUpgrade whether opening the database ran a
	 * migration.
	 */
	private boolean hasUpdate;

	public String fragment;
	public String keyword;
	public EpubCFI cfi;
	public boolean highlightCfi;
	public float percentage;

	/**
	 * Names the file namo_epub_library.db at schema version 6; nothing is opened until
	 * checkUpgrade calls getWritableDatabase. This 6 has to change together with the value
	 * insertEpub stamps and with a new branch in UpgradeTask.
	 */
	public EpubDBImpl(Context context, EpubDB.Listener listener) {
		super(context, "namo_epub_library.db", null, 6);
		this.context = context;
		this.listener = listener;
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file is new. It creates every table at
	 * the current schema, so no upgrade step runs.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createAllTables(db);
	}

	/**
	 * getWritableDatabase opens the file and may run onCreate or onUpgrade from inside this call.
	 * This call is what gives the static db and sp fields their values. The result is true once
	 * onUpgrade has run on this instance.
	 */
	public boolean checkUpgrade() {
		db = this.getWritableDatabase();
		sp = PreferenceManager.getDefaultSharedPreferences(context);
		return hasUpdate;
	}

	/**
	 * Sets the upgrade flag, tells the listener the upgrade has started, and hands both versions
	 * to UpgradeTask. The task applies each step whose target version is above oldVersion.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		hasUpdate = true;
		if (listener != null) {
			listener.onUpgradeStart(this);
		}
		new UpgradeTask(db, oldVersion, newVersion).run(false);
	}

	/**
	 * Drops the context and listener, then closes the shared handle and the helper. After this,
	 * methods that use db work on a null handle until checkUpgrade runs again.
	 */
	public void destroy() {
		context = null;
		listener = null;
		if (db != null) {
			db.close();
		}
		db = null;
		close();
	}

	/**
	 * Wipes all stored books, annotations, state and caches by dropping and recreating every
	 * table. Thumbnail files on storage and the SharedPreferences settings are left as they are.
	 */
	@Override
	public synchronized void clearEpubDB() {
		dropAllTables(db);
		createAllTables(db);
	}

	/**
	 * A key with at least one epub row gives true. The column is unique, so the count is 0 or 1.
	 */
	@Override
	public synchronized boolean hasEpubKey(String epubKey) {
		Cursor c = null;
		try {
			c = db.query(TABLE_EPUB, null, EPUB_KEY + " = ?", new String[] { epubKey }, null, null, null);
			return c.getCount() > 0;
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return true;
	}

	/**
	 * Returns the db_id of the epub row with this key. It returns -1 when no row matches or the
	 * query fails, and callers treat a negative value as an unknown book.
	 */
	private long getEpubDbId(SQLiteDatabase db, String epubKey) {
		Cursor c = null;
		try {
			c = db.query(TABLE_EPUB, new String[] { DB_ID }, EPUB_KEY + " = ?", new String[] { epubKey }, null, null, null, "1");
			return c.moveToFirst() ? readLong(c, DB_ID) : -1;
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return -1;
	}

	private List<Epub> getEpubList(SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy, String limit) {
		List<Epub> epubList = new ArrayList<Epub>();
		Cursor c = null;
		try {
			c = db.query(TABLE_EPUB, null, selection, selectionArgs, null, null, orderBy, limit);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Epub epub = new Epub(readString(c, EPUB_KEY));
				epub.setDbVersion(readInt(c, EPUB_DB_VERSION));
				epub.setDbId(readLong(c, DB_ID));
				epub.setFilePath(readString(c, EPUB_FILE_PATH));
				epub.setEncodedFilePath(readString(c, EPUB_ENCODED_FILE_PATH));
				epub.setUnzipPath(readString(c, EPUB_UNZIP_PATH));
				// The children are looked up by the db_id just read, so setDbId must come before
				// these loads.
				getRootfile(db, epub.getDbId(), epub.getOcfAbstractContainer().getContainer().getRootfiles());
				getPackageDocuments(db, epub.getDbId(), epub.getPackageDocuments());
				getFontObfuscation(db, epub);
				epubList.add(epub);
				c.moveToNext();
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return epubList;
	}

	/**
	 * Loads at most one book by key through getEpubList. Returns null when the key is unknown or
	 * loading fails.
	 */
	@Override
	public synchronized Epub getEpub(String epubKey) {
		try {
			List<Epub> epubList = getEpubList(db, EPUB_KEY + " = ?", new String[] { epubKey }, null, "1");
			if (epubList.size() > 0) {
				return epubList.get(0);
			}
		} catch (Exception e) {
			message(e);
		}
		return null;
	}

	/**
	 * Writes a book and its whole tree in one transaction. The epub row goes first, because its
	 * new db_id is the parent id of every child insert. Unless setTransactionSuccessful is
	 * reached, endTransaction rolls the writes back.
	 */
	synchronized boolean insertEpub(Epub epub) {
		long result = -1L;
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put(EPUB_KEY, epub.getKey());
			// The row is stamped with the helper's current schema version 6, and the object gets
			// the same value below.
			values.put(EPUB_DB_VERSION, 6);
			values.put(EPUB_FILE_PATH, epub.getFilePath());
			values.put(EPUB_ENCODED_FILE_PATH, epub.getEncodedFilePath());
			values.put(EPUB_UNZIP_PATH, epub.getUnzipPath());
			result = db.insert(TABLE_EPUB, null, values);
			// A negative id means the insert failed, for example on a duplicate epub_key.
			// Returning here skips setTransactionSuccessful, so endTransaction in finally rolls
			// back.
			if (result < 0L) {
				return false;
			}
			// From here on the Epub object carries its db_id, which updateEpubDBVersion later uses
			// to find the row.
			epub.setDbId(result);
			epub.setDbVersion(6);
			for (Rootfile rootfile : epub.getOcfAbstractContainer().getContainer().getRootfiles()) {
				insertRootfile(db, result, rootfile);
			}
			insertPackageDocuments(db, result, epub.getPackageDocuments());
			Encryption encryption = epub.getOcfAbstractContainer().getEncryption();
			if (encryption != null) {
				for (FontObfuscation fontObfuscation : encryption.getFontObfuscations()) {
					insertFontObfuscation(db, result, fontObfuscation);
				}
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			message(e);
		} finally {
			db.endTransaction();
		}
		return result >= 0L;
	}

	/**
	 * Writes only db_version, for the row whose db_id the Epub carries. If that row no longer
	 * exists, the update changes nothing.
	 */
	synchronized void updateEpubDBVersion(Epub epub) {
		try {
			ContentValues values = new ContentValues();
			values.put(EPUB_DB_VERSION, epub.getDbVersion());
			db.update(TABLE_EPUB, values, DB_ID + " = ?", new String[] { String.valueOf(epub.getDbId()) });
		} catch (Exception e) {
			message(e);
		}
	}

	/**
	 * Removes the epub row, and the rows of the child tables that carry its epub_db_id, in one
	 * transaction. It then deletes the book's thumbnail files. An unknown key counts as success.
	 */
	@Override
	public synchronized boolean deleteEpub(String epubKey) {
		long epubDbId = getEpubDbId(db, epubKey);
		if (epubDbId < 0) {
			// An unknown key returns true with nothing deleted.
			return true;
		}
		try {
			db.beginTransaction();
			String epubDbIdStr = String.valueOf(epubDbId);
			db.delete(TABLE_EPUB, DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_ROOTFILE, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_PACKAGE_DOCUMENT, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_METADATA, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_DCMES_ELEMENT, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_META, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_MANIFEST, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_MANIFEST_ITEM, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_SPINE, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_ITEMREF, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_MEDIA_TYPE, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_NAVIGATION_DOCUMENT, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_NAV, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_NAV_ITEM, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_PAGES, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_THUMBNAIL, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_TEXT_INPUT, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_ANNOTATION, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_FONT_OBFUSCATION, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			db.delete(TABLE_STATE, EPUB_DB_ID + " = ?", new String[] { epubDbIdStr });
			// The deletes are marked for commit before the file work below. If removing files then
			// fails, endTransaction still commits the deletes, and the method returns false.
			db.setTransactionSuccessful();
			// Thumbnails live in external Pictures/<db_id>, so book 17 uses .../Pictures/17. The
			// files are deleted one by one because File.delete removes a directory only when it is
			// empty.
			File epubDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsoluteFile() + "/" + epubDbId);
			if (epubDir.exists() && epubDir.isDirectory()) {
				if (epubDir.listFiles() != null) {
					for (File thumbnail : epubDir.listFiles()) {
						thumbnail.delete();
					}
				}
				epubDir.delete();
			}
			return true;
		} catch (Exception e) {
			message(e);
		} finally {
			db.endTransaction();
		}
		return false;
	}

	/**
	 * Removes the book's thumbnail directory, then its thumbnail row. The result is that of the
	 * row delete, so it is false when no thumbnail row existed, even if files were removed.
	 */
	@Override
	public synchronized boolean deleteThumbnails(String epubKey) {
		long epubDbId;
		try {
			epubDbId = getEpubDbId(db, epubKey);
			File epubDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsoluteFile() + "/" + epubDbId);
			if (epubDir.exists() && epubDir.isDirectory()) {
				if (epubDir.listFiles() != null) {
					for (File thumbnail : epubDir.listFiles()) {
						thumbnail.delete();
					}
				}
				epubDir.delete();
			}
		} catch (Exception e) {
			return false;
		}
		return deleteThumbnail(epubDbId);
	}

	/**
	 * Deletes the whole external Pictures folder through NamoUtil.deleteDirectory, then every
	 * thumbnail row. It returns false when the folder is missing or cannot be removed, and the
	 * rows stay in that case. It also returns false when the table was already empty.
	 */
	@Override
	public synchronized boolean deleteAllThumbnails() {
		File targetPath = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsoluteFile().toString());
		if (targetPath.exists() && targetPath.isDirectory()) {
			if (NamoUtil.deleteDirectory(targetPath)) {
				return deleteAllThumbnail();
			}
		}
		return false;
	}

	/**
	 * Appends one book's rootfiles to the given list in _index order.
	 */
	private void getRootfile(SQLiteDatabase db, long epubDbId, List<Rootfile> rootfiles) {
		Cursor c = null;
		try {
			c = db.query(TABLE_ROOTFILE, null, EPUB_DB_ID + " = ?", new String[] { String.valueOf(epubDbId) }, null, null, ROOTFILE_INDEX);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Rootfile rootFile = new Rootfile(readString(c, ROOTFILE_FULL_PATH));
				rootFile.setIndex(readInt(c, ROOTFILE_INDEX));
				rootfiles.add(rootFile);
				c.moveToNext();
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Has no try block of its own, so anything thrown reaches insertEpub's catch, which skips
	 * setTransactionSuccessful and rolls the book back.
	 */
	private void insertRootfile(SQLiteDatabase db, long epubDbId, Rootfile rootfile) {
		ContentValues values = new ContentValues();
		values.put(EPUB_DB_ID, epubDbId);
		values.put(ROOTFILE_FULL_PATH, rootfile.getFullPath());
		values.put(ROOTFILE_INDEX, rootfile.getIndex());
		db.insert(TABLE_ROOTFILE, null, values);
	}

	/**
	 * Rebuilds each package document of a book in _index order and fills its subtree. Every child
	 * load uses the package document's db_id read from this row.
	 */
	private void getPackageDocuments(SQLiteDatabase db, long epubDbId, List<PackageDocument> packageDocuments) {
		Cursor c = null;
		try {
			c = db.query(TABLE_PACKAGE_DOCUMENT, null, EPUB_DB_ID + " = ?", new String[] { String.valueOf(epubDbId) }, null, null, PACKAGE_DOCUMENT_INDEX);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				PackageDocument packageDocument = new PackageDocument(readString(c, PACKAGE_DOCUMENT_FULL_PATH));
				packageDocument.setDbId(readLong(c, DB_ID));
				packageDocument.setEpubDbId(readLong(c, EPUB_DB_ID));
				packageDocument.setVersion(readString(c, PACKAGE_DOCUMENT_VERSION));
				packageDocument.setUniqueIdentifier(readString(c, PACKAGE_DOCUMENT_UNIQUE_IDENTIFIER));
				packageDocument.setPrefix(readString(c, PACKAGE_DOCUMENT_PREFIX));
				packageDocument.setXmlLang(readString(c, PACKAGE_DOCUMENT_XML_LANG));
				packageDocument.setDir(readString(c, PACKAGE_DOCUMENT_DIR));
				packageDocument.setId(readString(c, PACKAGE_DOCUMENT_ID));
				packageDocument.setIndex(readInt(c, PACKAGE_DOCUMENT_INDEX));
				getMetadata(db, packageDocument.getDbId(), packageDocument.getMetadata());
				// The manifest is loaded before the spine because getSpine looks up each itemref's
				// idref in the manifest item map filled here.
				getManifest(db, packageDocument.getDbId(), packageDocument.getManifest());
				getSpine(db, packageDocument.getDbId(), packageDocument.getSpine(), packageDocument.getManifest().getItems());
				// getBindings receives the whole document because it sets a Bindings object only
				// when rows exist.
				getBindings(db, packageDocument);
				getNavigationDocument(db, packageDocument.getDbId(), packageDocument.getNavigationDocument());
				packageDocuments.add(packageDocument);
				c.moveToNext();
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Inserts each package document, then its children with the new row id as their parent. Values
	 * written through getValue(), such as version and dir, must be non-null; otherwise the call
	 * throws and insertEpub rolls back.
	 */
	private void insertPackageDocuments(SQLiteDatabase db, long epubDbId, List<PackageDocument> packageDocuments) {
		for (PackageDocument packageDocument : packageDocuments) {
			// The model objects get their db ids while being inserted, so a caller holding the
			// Epub can use those ids without reloading.
			packageDocument.setEpubDbId(epubDbId);
			ContentValues values = new ContentValues();
			values.put(EPUB_DB_ID, epubDbId);
			values.put(PACKAGE_DOCUMENT_FULL_PATH, packageDocument.getFullPath());
			values.put(PACKAGE_DOCUMENT_VERSION, packageDocument.getVersion().getValue());
			values.put(PACKAGE_DOCUMENT_UNIQUE_IDENTIFIER, packageDocument.getUniqueIdentifier());
			values.put(PACKAGE_DOCUMENT_PREFIX, packageDocument.getPrefix());
			values.put(PACKAGE_DOCUMENT_XML_LANG, packageDocument.getXmlLang());
			values.put(PACKAGE_DOCUMENT_DIR, packageDocument.getDir().getValue());
			values.put(PACKAGE_DOCUMENT_ID, packageDocument.getId());
			values.put(PACKAGE_DOCUMENT_INDEX, packageDocument.getIndex());
			long packageDocumentDbId = db.insert(TABLE_PACKAGE_DOCUMENT, null, values);
			packageDocument.setDbId(packageDocumentDbId);
			insertMetadata(db, epubDbId, packageDocumentDbId, packageDocument.getMetadata());
			insertManifest(db, epubDbId, packageDocumentDbId, packageDocument.getManifest());
			insertSpine(db, epubDbId, packageDocumentDbId, packageDocument.getSpine());
			// Bindings and the navigation document are optional and are skipped when null. A later
			// load then leaves the document's own values for them unchanged.
			if (packageDocument.getBindings() != null) {
				insertBindings(db, epubDbId, packageDocumentDbId, packageDocument.getBindings());
			}
			if (packageDocument.getNavigationDocument() != null) {
				insertNavigationDocument(db, epubDbId, packageDocumentDbId, packageDocument.getNavigationDocument());
			}
		}
	}

	/**
	 * Reads the package document's single metadata link row and loads its elements and metas by
	 * that row's db_id. If there is no row, the Metadata object stays as it was.
	 */
	private void getMetadata(SQLiteDatabase db, long packageDocumentDbId, Metadata metadata) {
		Cursor c = null;
		try {
			c = db.query(TABLE_METADATA, null, PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] { String.valueOf(packageDocumentDbId) }, null, null, null, "1");
			if (c.moveToFirst()) {
				long metadataDbId = readLong(c, DB_ID);
				getDcmesElements(db, metadataDbId, metadata.getDcmesElements());
				getMetas(db, metadataDbId, metadata.getMetas());
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * The link row is inserted first because its db_id is the parent key of the element and meta
	 * rows.
	 */
	private void insertMetadata(SQLiteDatabase db, long epubDbId, long packageDocumentDbId, Metadata metadata) {
		ContentValues values = new ContentValues();
		values.put(EPUB_DB_ID, epubDbId);
		values.put(PACKAGE_DOCUMENT_DB_ID, packageDocumentDbId);
		long metadataDbId = db.insert(TABLE_METADATA, null, values);
		insertDcmesElements(db, epubDbId, metadataDbId, metadata.getDcmesElements());
		insertMetas(db, epubDbId, metadataDbId, metadata.getMetas());
	}

	/**
	 * Fills the MultiMap in _index order, so elements that share a name keep their relative order
	 * under that name.
	 */
	private void getDcmesElements(SQLiteDatabase db, long metadataDbId, MultiMap<DcmesElement.Name, DcmesElement> dcmesElements) {
		Cursor c = null;
		try {
			c = db.query(TABLE_DCMES_ELEMENT, null, METADATA_DB_ID + " = ?", new String[] { String.valueOf(metadataDbId) }, null, null, DCMES_ELEMENT_INDEX);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				DcmesElement dcmesElement = new DcmesElement(readString(c, DCMES_ELEMENT_NAME));
				dcmesElement.setId(readString(c, DCMES_ELEMENT_ID));
				dcmesElement.setXmlLang(readString(c, DCMES_ELEMENT_XML_LANG));
				dcmesElement.setDir(readString(c, DCMES_ELEMENT_DIR));
				dcmesElement.setValue(readString(c, DCMES_ELEMENT_VALUE));
				dcmesElement.setIndex(readInt(c, DCMES_ELEMENT_INDEX));
				dcmesElements.add(dcmesElement.getName(), dcmesElement);
				c.moveToNext();
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Writes every element under every name. The row order in the table comes from getIndex, not
	 * from the MultiMap's iteration order.
	 */
	private void insertDcmesElements(SQLiteDatabase db, long epubDbId, long metadataDbId, MultiMap<DcmesElement.Name, DcmesElement> dcmesElements) {
		for (DcmesElement.Name name : dcmesElements.keySet()) {
			for (DcmesElement dcmesElement : dcmesElements.get(name)) {
				ContentValues values = new ContentValues();
				values.put(EPUB_DB_ID, epubDbId);
				values.put(METADATA_DB_ID, metadataDbId);
				values.put(DCMES_ELEMENT_NAME, dcmesElement.getName().getValue());
				values.put(DCMES_ELEMENT_ID, dcmesElement.getId());
				values.put(DCMES_ELEMENT_XML_LANG, dcmesElement.getXmlLang());
				values.put(DCMES_ELEMENT_DIR, dcmesElement.getDir().getValue());
				values.put(DCMES_ELEMENT_VALUE, dcmesElement.getValue());
				values.put(DCMES_ELEMENT_INDEX, dcmesElement.getIndex());
				db.insert(TABLE_DCMES_ELEMENT, null, values);
			}
		}
	}

	/**
	 * Metas have no index column, so they come back in whatever order the query returns and are
	 * grouped by property.
	 */
	private void getMetas(SQLiteDatabase db, long metadataDbId, MultiMap<String, Meta> metas) {
		Cursor c = null;
		try {
			c = db.query(TABLE_META, null, METADATA_DB_ID + " = ?", new String[] { String.valueOf(metadataDbId) }, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Meta meta = new Meta(readString(c, META_PROPERTY));
				meta.setRefines(readString(c, META_REFINES));
				meta.setId(readString(c, META_ID));
				meta.setScheme(readString(c, META_SCHEME));
				meta.setValue(readString(c, META_VALUE));
				metas.add(meta.getProperty(), meta);
				c.moveToNext();
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private void insertMetas(SQLiteDatabase db, long epubDbId, long metadataDbId, MultiMap<String, Meta> metas) {
		for (String name : metas.keySet()) {
			for (Meta meta : metas.get(name)) {
				ContentValues values = new ContentValues();
				values.put(EPUB_DB_ID, epubDbId);
				values.put(METADATA_DB_ID, metadataDbId);
				values.put(META_PROPERTY, meta.getProperty());
				values.put(META_REFINES, meta.getRefines());
				values.put(META_ID, meta.getId());
				values.put(META_SCHEME, meta.getScheme());
				values.put(META_VALUE, meta.getValue());
				db.insert(TABLE_META, null, values);
			}
		}
	}

	/**
	 * Sets the manifest id from the package document's first manifest row and loads that row's
	 * items.
	 */
	private void getManifest(SQLiteDatabase db, long packageDocumentDbId, Manifest manifest) {
		Cursor c = null;
		try {
			c = db.query(TABLE_MANIFEST, null, PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] { String.valueOf(packageDocumentDbId) }, null, null, null, "1");
			if (c.moveToFirst()) {
				manifest.setId(readString(c, MANIFEST_ID));
				long manifestDbId = readLong(c, DB_ID);
				getManifestItems(db, manifestDbId, manifest.getItems());
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * The manifest row goes first; its items are then keyed by its new db_id.
	 */
	private void insertManifest(SQLiteDatabase db, long epubDbId, long packageDocumentDbId, Manifest manifest) {
		ContentValues values = new ContentValues();
		values.put(EPUB_DB_ID, epubDbId);
		values.put(PACKAGE_DOCUMENT_DB_ID, packageDocumentDbId);
		values.put(MANIFEST_ID, manifest.getId());
		long manifestDbId = db.insert(TABLE_MANIFEST, null, values);
		insertManifestItems(db, epubDbId, manifestDbId, manifest.getItems());
	}

	/**
	 * Fills the map keyed by item id, in _index order; a repeated id replaces the earlier entry.
	 * Each item also fetches its media overlay fragments by its own db_id, which costs one extra
	 * query per item.
	 */
	private void getManifestItems(SQLiteDatabase db, long manifestDbId, Map<String, 
			Manifest.Item> items) {
		Cursor c = null;
		try {
			c = db.query(TABLE_MANIFEST_ITEM, null, MANIFEST_DB_ID + " = ?", new String[] { String.valueOf(manifestDbId) }, null, null, MANIFEST_ITEM_INDEX);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Manifest.Item item = new Manifest.Item(readString(c, MANIFEST_ITEM_ID), readString(c, MANIFEST_ITEM_HREF), readString(c, MANIFEST_ITEM_MEDIA_TYPE));
				item.setFallback(readString(c, MANIFEST_ITEM_FALLBACK));
				item.setProperties(readInt(c, MANIFEST_ITEM_PROPERTIES));
				item.setMediaOverlay(readString(c, MANIFEST_ITEM_MEDIA_OVERLAY));
				item.setEncodedHref(readString(c, MANIFEST_ITEM_ENCODED_HREF));
				item.setCfi(readString(c, MANIFEST_ITEM_CFI));
				item.setIndex(readInt(c, MANIFEST_ITEM_INDEX));
				// This row's db_id finds its fragments row. The fragments come back as the stored
				// comma-joined string, or null when none were saved.
				item.setMediaOverlayFragments(getMediaOverlayFragments(db, readLong(c, DB_ID)));
				items.put(item.getId(), item);
				c.moveToNext();
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Writes every map entry. The CFI is stored as its path text, or null when the item has none.
	 */
	private void insertManifestItems(SQLiteDatabase db, long epubDbId, long manifestDbId, 
			Map<String, Manifest.Item> items) {
		for (String key : items.keySet()) {
			Manifest.Item item = items.get(key);
			ContentValues values = new ContentValues();
			values.put(EPUB_DB_ID, epubDbId);
			values.put(MANIFEST_DB_ID, manifestDbId);
			values.put(MANIFEST_ITEM_ID, item.getId());
			values.put(MANIFEST_ITEM_HREF, item.getHref());
			values.put(MANIFEST_ITEM_MEDIA_TYPE, item.getMediaType());
			values.put(MANIFEST_ITEM_FALLBACK, item.getFallback());
			values.put(MANIFEST_ITEM_PROPERTIES, item.getProperties());
			values.put(MANIFEST_ITEM_MEDIA_OVERLAY, item.getMediaOverlay());
			values.put(MANIFEST_ITEM_ENCODED_HREF, item.getEncodedHref());
			values.put(MANIFEST_ITEM_CFI, item.getCfi() != null ? item.getCfi().getPath().toString() : null);
			values.put(MANIFEST_ITEM_INDEX, item.getIndex());
			long manifestItemDbId = db.insert(TABLE_MANIFEST_ITEM, null, values);
			// Fragments are stored only for items that have a media overlay, keyed by the new
			// manifest item row's db_id.
			if (item.getMediaOverlay() != null) {
				insertMediaOverlayFragment(db, manifestItemDbId, item.getMediaOverlayFragments());
			}
		}
	}

	/**
	 * Returns the comma-joined fragments text of the first matching row. Returns null when there
	 * is no row or the query fails.
	 */
	private String getMediaOverlayFragments(SQLiteDatabase db, long manifestItemDbId) {
		String fragments = null;
		Cursor c = null;
		try {
			c = db.query(TABLE_MEDIA_OVERLAY_FRAGMENTS, null, MANIFEST_ITEM_DB_ID + " = ?", new String[] { String.valueOf(manifestItemDbId) }, null, null, null, "1");
			if (c.moveToFirst()) {
				fragments = readString(c, MEDIA_OVERLAY_FRAGMENTS_FRAGMENTS);
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return fragments;
	}

	/**
	 * Joins the array with commas into a single row, which getMediaOverlayFragments returns as
	 * that joined text.
	 */
	private void insertMediaOverlayFragment(SQLiteDatabase db, long manifestItemDbId, String[] fragments) {
		ContentValues values = new ContentValues();
		values.put(MANIFEST_ITEM_DB_ID, manifestItemDbId);
		values.put(MEDIA_OVERLAY_FRAGMENTS_FRAGMENTS, NamoUtil.join(fragments, ","));
		db.insert(TABLE_MEDIA_OVERLAY_FRAGMENTS, null, values);
	}

	/**
	 * Loads the package document's first spine row and then its itemrefs. The manifest items are
	 * passed along so each itemref can be linked to its item.
	 */
	private void getSpine(SQLiteDatabase db, long packageDocumentDbId, Spine spine, Map<String, Manifest.Item> items) {
		Cursor c = null;
		try {
			c = db.query(TABLE_SPINE, null, PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] { String.valueOf(packageDocumentDbId) }, null, null, null, "1");
			if (c.moveToFirst()) {
				spine.setId(readString(c, SPINE_ID));
				spine.setToc(readString(c, SPINE_TOC));
				spine.setPageProgressionDirection(readString(c, SPINE_PAGE_PROGRESSION_DIRECTION));
				long spineDbId = readLong(c, DB_ID);
				getItemrefs(db, spineDbId, spine.getItemrefs(), items);
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * The page progression direction is written through getValue(), so it must be set. The spine
	 * row's new id then becomes the parent of the itemrefs.
	 */
	private void insertSpine(SQLiteDatabase db, long epubDbId, long packageDocumentDbId, Spine spine) {
		ContentValues values = new ContentValues();
		values.put(EPUB_DB_ID, epubDbId);
		values.put(PACKAGE_DOCUMENT_DB_ID, packageDocumentDbId);
		values.put(SPINE_ID, spine.getId());
		values.put(SPINE_TOC, spine.getToc());
		values.put(SPINE_PAGE_PROGRESSION_DIRECTION, spine.getPageProgressionDirection().getValue());
		long spineDbId = db.insert(TABLE_SPINE, null, values);
		insertItemrefs(db, epubDbId, spineDbId, spine.getItemrefs());
	}

	/**
	 * Maps an itemref row's db_id to its spine _index, or -1 when the row is missing. The
	 * projection holds just _index, which is the only column read.
	 */
	synchronized int getItemrefIndex(long itemrefDbId) {
		Cursor c = null;
		try {
			c = db.query(TABLE_ITEMREF, new String[] { ITEMREF_INDEX }, DB_ID + " = ?", new String[] { String.valueOf(itemrefDbId) }, null, null, null, "1");
			if (c.moveToFirst()) {
				return readInt(c, ITEMREF_INDEX);
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return -1;
	}

	/**
	 * Finds the itemref at spine position itemrefIndex within a book, or -1. With several package
	 * documents, the same index can exist once per spine, and limit 1 takes whichever row the
	 * query returns first.
	 */
	synchronized long getItemrefDbId(long epubDbId, int itemrefIndex) {
		Cursor c = null;
		try {
			c = db.query(TABLE_ITEMREF, new String[] { DB_ID }, EPUB_DB_ID + " = ? and " + ITEMREF_INDEX + " = ?", 
					new String[] { String.valueOf(epubDbId), String.valueOf(itemrefIndex) }, null, null, null, "1");
			if (c.moveToFirst()) {
				return readLong(c, DB_ID);
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return -1;
	}

	/**
	 * Exact text match on the stored itemref CFI, for example '/6/8!'. Returns -1 when no itemref
	 * of the book has that text.
	 */
	synchronized long getItemrefDbId(long epubDbId, String cfi) {
		Cursor c = null;
		try {
			c = db.query(TABLE_ITEMREF, new String[] { DB_ID }, EPUB_DB_ID + " = ? and " + ITEMREF_CFI + " = ?", 
					new String[] { String.valueOf(epubDbId), cfi }, null, null, null, "1");
			if (c.moveToFirst()) {
				return readLong(c, DB_ID);
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return -1;
	}

	/**
	 * Rebuilds itemrefs in _index order. Rendition values are restored from their stored text, and
	 * the viewport from its two integer columns.
	 */
	private void getItemrefs(SQLiteDatabase db, long spineDbId, List<Itemref> itemrefs, 
			Map<String, Manifest.Item> items) {
		Cursor c = null;
		try {
			c = db.query(TABLE_ITEMREF, null, SPINE_DB_ID + " = ?", new String[] { String.valueOf(spineDbId) }, null, null, ITEMREF_INDEX);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Itemref itemref = new Itemref(readString(c, ITEMREF_IDREF));
				itemref.setDbId(readLong(c, DB_ID));
				itemref.setEpubDbId(readLong(c, EPUB_DB_ID));
				itemref.setLinear(readBoolean(c, ITEMREF_LINEAR));
				itemref.setId(readString(c, ITEMREF_ID));
				itemref.setRenditionLayout(readString(c, ITEMREF_RENDITION_LAYOUT));
				itemref.setRenditionOrientation(readString(c, ITEMREF_RENDITION_ORIENTATION));
				itemref.setRenditionSpread(readString(c, ITEMREF_RENDITION_SPREAD));
				itemref.setPageSpread(readString(c, ITEMREF_PAGE_SPREAD));
				itemref.setRenditionFlow(readString(c, ITEMREF_RENDITION_FLOW));
				itemref.setRenditionViewport(readInt(c, ITEMREF_RENDITION_VIEWPORT_WIDTH), readInt(c, ITEMREF_RENDITION_VIEWPORT_HEIGHT));
				itemref.setIndex(readInt(c, ITEMREF_INDEX));
				itemref.setCfi(readString(c, ITEMREF_CFI));
				// Links the itemref to its manifest item by idref. An idref that is missing from
				// the map leaves the item null.
				itemref.setItem(items.get(itemref.getIdref()));
				itemrefs.add(itemref);
				c.moveToNext();
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Every rendition value is written through getValue(), so none of them may be null. The CFI is
	 * stored as its path text, or null.
	 */
	private void insertItemrefs(SQLiteDatabase db, long epubDbId, long spineDbId, List<Itemref> itemrefs) {
		for (Itemref itemref : itemrefs) {
			ContentValues values = new ContentValues();
			values.put(EPUB_DB_ID, epubDbId);
			values.put(SPINE_DB_ID, spineDbId);
			values.put(ITEMREF_IDREF, itemref.getIdref());
			values.put(ITEMREF_LINEAR, itemref.isLinear());
			values.put(ITEMREF_ID, itemref.getId());
			values.put(ITEMREF_RENDITION_LAYOUT, itemref.getRenditionLayout().getValue());
			values.put(ITEMREF_RENDITION_ORIENTATION, itemref.getRenditionOrientation().getValue());
			values.put(ITEMREF_RENDITION_SPREAD, itemref.getRenditionSpread().getValue());
			values.put(ITEMREF_PAGE_SPREAD, itemref.getPageSpread().getValue());
			values.put(ITEMREF_RENDITION_FLOW, itemref.getRenditionFlow().getValue());
			values.put(ITEMREF_RENDITION_VIEWPORT_WIDTH, itemref.getRenditionViewportWidth());
			values.put(ITEMREF_RENDITION_VIEWPORT_HEIGHT, itemref.getRenditionViewportHeight());
			values.put(ITEMREF_INDEX, itemref.getIndex());
			values.put(ITEMREF_CFI, itemref.getCfi() != null ? itemref.getCfi().getPath().toString() : null);
			db.insert(TABLE_ITEMREF, null, values);
		}
	}

	/**
	 * Saves only the viewport width and height of one itemref, found by its db_id.
	 */
	synchronized void updateItemrefViewport(Itemref itemref) {
		try {
			ContentValues values = new ContentValues();
			values.put(ITEMREF_RENDITION_VIEWPORT_WIDTH, itemref.getRenditionViewportWidth());
			values.put(ITEMREF_RENDITION_VIEWPORT_HEIGHT, itemref.getRenditionViewportHeight());
			db.update(TABLE_ITEMREF, values, DB_ID + " = ?", new String[] { String.valueOf(itemref.getDbId()) });
		} catch (Exception e) {
			message(e);
		}
	}

	/**
	 * Collects every media type row of the document into a new Bindings. When there are no rows,
	 * setBindings is not called at all.
	 */
	private void getBindings(SQLiteDatabase db, PackageDocument packageDocument) {
		Cursor c = null;
		try {
			c = db.query(TABLE_MEDIA_TYPE, null, PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] { String.valueOf(packageDocument.getDbId()) }, null, null, null);
			if (c.moveToFirst()) {
				Bindings bindings = new Bindings();
				Map<String, MediaType> mediaTypes = bindings.getMediaTypes();
				while (!c.isAfterLast()) {
					MediaType mediaType = new MediaType(readString(c, MEDIA_TYPE_MEDIA_TYPE), readString(c, MEDIA_TYPE_HANDLER));
					mediaTypes.put(mediaType.getMediaType(), mediaType);
					c.moveToNext();
				}
				packageDocument.setBindings(bindings);
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Writes one row per media type in the map, each with its handler.
	 */
	private void insertBindings(SQLiteDatabase db, long epubDbId, long packageDocumentDbId, Bindings bindings) {
		Map<String, MediaType> mediaTypes = bindings.getMediaTypes();
		for (String mediaTypeName : mediaTypes.keySet()) {
			MediaType mediaType = mediaTypes.get(mediaTypeName);
			ContentValues values = new ContentValues();
			values.put(EPUB_DB_ID, epubDbId);
			values.put(PACKAGE_DOCUMENT_DB_ID, packageDocumentDbId);
			values.put(MEDIA_TYPE_MEDIA_TYPE, mediaType.getMediaType());
			values.put(MEDIA_TYPE_HANDLER, mediaType.getHandler());
			db.insert(TABLE_MEDIA_TYPE, null, values);
		}
	}

	/**
	 * Restores the file type and path of the document's navigation document, then registers each
	 * nav under its epub type. If two navs share a type, both are passed to setNav in query order.
	 */
	private void getNavigationDocument(SQLiteDatabase db, long packageDocumentDbId, NavigationDocument navigationDocument) {
		Cursor c = null;
		try {
			c = db.query(TABLE_NAVIGATION_DOCUMENT, null, PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] { String.valueOf(packageDocumentDbId) }, null, null, null, "1");
			if (c.moveToFirst()) {
				navigationDocument.setFileType(readString(c, NAVIGATION_DOCUMENT_FILE_TYPE));
				navigationDocument.setFullPath(readString(c, NAVIGATION_DOCUMENT_FULL_PATH));
				long navigationDocumentDbId = readLong(c, DB_ID);
				List<Nav> navList = getNav(db, navigationDocumentDbId);
				for (Nav nav : navList) {
					navigationDocument.setNav(nav.getEpubType(), nav);
				}
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Writes the navigation document row, then each nav of the nav map under that row's new db_id.
	 */
	private void insertNavigationDocument(SQLiteDatabase db, long epubDbId, long packageDocumentDbId, NavigationDocument navigationDocument) {
		ContentValues values = new ContentValues();
		values.put(EPUB_DB_ID, epubDbId);
		values.put(PACKAGE_DOCUMENT_DB_ID, packageDocumentDbId);
		values.put(NAVIGATION_DOCUMENT_FILE_TYPE, navigationDocument.getFileType().getValue());
		values.put(NAVIGATION_DOCUMENT_FULL_PATH, navigationDocument.getFullPath());
		long navigationDocumentDbId = db.insert(TABLE_NAVIGATION_DOCUMENT, null, values);
		Map<String, Nav> navMap = navigationDocument.getNavMap();
		for (String epubType : navMap.keySet()) {
			insertNav(db, epubDbId, navigationDocumentDbId, navMap.get(epubType));
		}
	}

	/**
	 * Returns the navs of one navigation document, each with its items, in query order.
	 */
	private List<Nav> getNav(SQLiteDatabase db, long navigationDocumentDbId) {
		List<Nav> navList = new ArrayList<Nav>();
		Cursor c = null;
		try {
			c = db.query(TABLE_NAV, null, NAVIGATION_DOCUMENT_DB_ID + " = ?", new String[] { String.valueOf(navigationDocumentDbId) }, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Nav nav = new Nav();
				nav.setEpubType(readString(c, NAV_EPUB_TYPE));
				nav.setHeading(readString(c, NAV_HEADING));
				getNavItems(db, readLong(c, DB_ID), nav.getItems());
				navList.add(nav);
				c.moveToNext();
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return navList;
	}

	/**
	 * mergeNavigations also calls this during the upgrade, passing the epub and navigation
	 * document ids from the old tables.
	 */
	private void insertNav(SQLiteDatabase db, long epubDbId, long navigationDocumentDbId, 
			Nav nav) {
		ContentValues values = new ContentValues();
		values.put(EPUB_DB_ID, epubDbId);
		values.put(NAVIGATION_DOCUMENT_DB_ID, navigationDocumentDbId);
		values.put(NAV_HEADING, nav.getHeading());
		values.put(NAV_EPUB_TYPE, nav.getEpubType());
		long navDbId = db.insert(TABLE_NAV, null, values);
		insertNavItems(db, epubDbId, navDbId, nav.getItems());
	}

	/**
	 * Restores the nav items in _index order.
	 */
	private void getNavItems(SQLiteDatabase db, long navDbId, List<Nav.Item> items) {
		Cursor c = null;
		try {
			c = db.query(TABLE_NAV_ITEM, null, NAV_DB_ID + " = ?", new String[] { String.valueOf(navDbId) }, null, null, NAV_ITEM_INDEX);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Nav.Item item = new Nav.Item();
				item.setEpubType(readString(c, NAV_ITEM_EPUB_TYPE));
				item.setHref(readString(c, NAV_ITEM_HREF));
				item.setValue(readString(c, NAV_ITEM_VALUE));
				item.setLevel(readInt(c, NAV_ITEM_LEVEL));
				item.setIndex(readInt(c, NAV_ITEM_INDEX));
				item.setItemrefIndex(readInt(c, NAV_ITEM_ITEMREF_INDEX));
				item.setEncodedHref(readString(c, NAV_ITEM_ENCODED_HREF));
				items.add(item);
				c.moveToNext();
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private void insertNavItems(SQLiteDatabase db, long epubDbId, long navDbId, List<Nav.Item> items) {
		for (Nav.Item item : items) {
			ContentValues values = new ContentValues();
			values.put(EPUB_DB_ID, epubDbId);
			values.put(NAV_DB_ID, navDbId);
			values.put(NAV_ITEM_EPUB_TYPE, item.getEpubType());
			values.put(NAV_ITEM_HREF, item.getHref());
			values.put(NAV_ITEM_VALUE, item.getValue());
			values.put(NAV_ITEM_LEVEL, item.getLevel());
			values.put(NAV_ITEM_INDEX, item.getIndex());
			values.put(NAV_ITEM_ITEMREF_INDEX, item.getItemrefIndex());
			values.put(NAV_ITEM_ENCODED_HREF, item.getEncodedHref());
			db.insert(TABLE_NAV_ITEM, null, values);
		}
	}

	private void getFontObfuscation(SQLiteDatabase db, Epub epub) {
		Cursor c = null;
		try {
			c = db.query(TABLE_FONT_OBFUSCATION, null, EPUB_DB_ID + " = ?", 
					new String[] { String.valueOf(epub.getDbId()) }, null, null, null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				Encryption encryption = new Encryption();
				List<FontObfuscation> fontObfuscations = encryption.getFontObfuscations();
				while (!c.isAfterLast()) {
					FontObfuscation fontObfuscation = new FontObfuscation(readString(c, FONT_OBFUSCATION_CIPHER_REFERENCE));
					fontObfuscations.add(fontObfuscation);
					c.moveToNext();
				}
				epub.getOcfAbstractContainer().setEncryption(encryption);
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private void insertFontObfuscation(SQLiteDatabase db, long epubDbId, 
			FontObfuscation fontObfuscation) {
		ContentValues values = new ContentValues();
		values.put(EPUB_DB_ID, epubDbId);
		values.put(FONT_OBFUSCATION_CIPHER_REFERENCE, fontObfuscation.getCipherReference());
		db.insert(TABLE_FONT_OBFUSCATION, null, values);
	}

	/**
	 * True when a pages row exists for the key's string form. The row may still hold null counts
	 * if only insertPages has run.
	 */
	synchronized boolean isPagesCreated(Key key) {
		Cursor c = null;
		try {
			c = db.query(TABLE_PAGES, new String[] { PAGES_KEY }, PAGES_KEY + " = ?", new String[] { key.toString() }, null, null, null, "1");
			return c.moveToFirst();
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}

	/**
	 * Creates the cache row with only the key and book id; the update methods fill in the counts
	 * and nav item pages later. A second insert for the same key breaks the text primary key, and
	 * insert then returns -1 without throwing.
	 */
	synchronized void insertPages(Key key) {
		try {
			ContentValues values = new ContentValues();
			values.put(PAGES_KEY, key.toString());
			values.put(EPUB_DB_ID, key.getEpubDbId());
			db.insert(TABLE_PAGES, null, values);
		} catch (Exception e) {
			message(e);
		}
	}

	/**
	 * Returns the stored counts split back into ints, or null when there is no row.
	 */
	synchronized int[] getItemrefPageCounts(Key key) {
		Cursor c = null;
		try {
			c = db.query(TABLE_PAGES, new String[] { PAGES_ITEMREF_PAGE_COUNTS }, PAGES_KEY + " = ?", new String[] { key.toString() }, null, null, null, "1");
			return c.moveToFirst() ? NamoUtil.splitInt(readString(c, PAGES_ITEMREF_PAGE_COUNTS), ",") : null;
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Parses the stored JSON text. Returns null when there is no row, when the column is still
	 * null, or when the text is not valid JSON.
	 */
	synchronized JSONObject getNavItemPages(Key key) {
		Cursor c = null;
		try {
			c = db.query(TABLE_PAGES, new String[] { PAGES_NAV_ITEM_PAGES }, PAGES_KEY + " = ?", new String[] { key.toString() }, null, null, null, "1");
			return (c.moveToFirst() && readString(c, PAGES_NAV_ITEM_PAGES) != null) ? new JSONObject(readString(c, PAGES_NAV_ITEM_PAGES)) : null;
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Replaces the comma-joined counts in the key's row. If there is no row, nothing is written,
	 * so insertPages has to run first.
	 */
	synchronized void updateItemrefPageCounts(Key key, int[] itemrefPageCounts) {
		try {
			ContentValues values = new ContentValues();
			values.put(PAGES_ITEMREF_PAGE_COUNTS, NamoUtil.join(itemrefPageCounts, ","));
			db.update(TABLE_PAGES, values, PAGES_KEY + " = ?", new String[] { key.toString() });
		} catch (Exception e) {
			message(e);
		}
	}

	/**
	 * Replaces the JSON text in the key's row. As with the counts, this needs the row that
	 * insertPages creates.
	 */
	synchronized void updateTocItemPages(Key key, JSONObject tocItemPages) {
		try {
			ContentValues values = new ContentValues();
			values.put(PAGES_NAV_ITEM_PAGES, tocItemPages.toString());
			db.update(TABLE_PAGES, values, PAGES_KEY + " = ?", new String[] { key.toString() });
		} catch (Exception e) {
			message(e);
		}
	}

	/**
	 * True when the book has a thumbnail row.
	 */
	synchronized boolean isThumbnailsCreated(long epubDbId) {
		Cursor c = null;
		try {
			c = db.query(TABLE_THUMBNAIL, new String[] { EPUB_DB_ID }, EPUB_DB_ID + " = ?", 
					new String[] { String.valueOf(epubDbId) }, null, null, null, "1");
			return c.moveToFirst();
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}

	/**
	 * Returns the flags split back into ints from the comma-joined column, or null when there is
	 * no row.
	 */
	synchronized int[] getThumbnails(long epubDbId) {
		Cursor c = null;
		try {
			c = db.query(TABLE_THUMBNAIL, new String[] { THUMBNAIL_FLAGS }, EPUB_DB_ID + " = ?", 
					new String[] { String.valueOf(epubDbId) }, null, null, null, "1");
			return c.moveToFirst() ? NamoUtil.splitInt(readString(c, THUMBNAIL_FLAGS), ",") : null;
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Adds a row without looking for an existing one; updateThumbnail is the call that rewrites
	 * existing rows.
	 */
	synchronized void insertThumbnail(long epubDbId, int[] flags) {
		try {
			ContentValues values = new ContentValues();
			values.put(EPUB_DB_ID, epubDbId);
			values.put(THUMBNAIL_FLAGS, NamoUtil.join(flags, ","));
			db.insert(TABLE_THUMBNAIL, null, values);
		} catch (Exception e) {
			message(e);
		}
	}

	/**
	 * Rewrites the flags of every thumbnail row of the book.
	 */
	synchronized void updateThumbnail(long epubDbId, int[] flags) {
		try {
			ContentValues values = new ContentValues();
			values.put(THUMBNAIL_FLAGS, NamoUtil.join(flags, ","));
			db.update(TABLE_THUMBNAIL, values, EPUB_DB_ID + " = ?", new String[] { String.valueOf(epubDbId) });
		} catch (Exception e) {
			message(e);
		}
	}

	/**
	 * Returns the number of thumbnail rows, or -1 when the query fails.
	 */
	synchronized int countThumbnail() {
		Cursor c = null;
		try {
			c = db.query(TABLE_THUMBNAIL, new String[] { "count(*)" }, null, null, null, null, null);
			c.moveToFirst();
			return c.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return -1;
	}

	/**
	 * True only when at least one row was removed.
	 */
	synchronized boolean deleteThumbnail(long epubDbId) {
		try {
			return db.delete(TABLE_THUMBNAIL, EPUB_DB_ID + " = ?", new String[] { String.valueOf(epubDbId) }) > 0;
		} catch (Exception e) {
			message(e);
		}
		return false;
	}

	/**
	 * Empties the thumbnail table. An already empty table gives false.
	 */
	synchronized boolean deleteAllThumbnail() {
		try {
			return db.delete(TABLE_THUMBNAIL, null, null) > 0;
		} catch (Exception e) {
			message(e);
		}
		return false;
	}

	/**
	 * Returns all stored inputs of one itemref in query order, or an empty list when there are
	 * none or the query fails.
	 */
	synchronized List<TextInput> getTextInputs(long itemrefDbId) {
		List<TextInput> inputs = new ArrayList<TextInput>();
		Cursor c = null;
		try {
			c = db.query(TABLE_TEXT_INPUT, null, ITEMREF_DB_ID + " = ?", new String[] { String.valueOf(itemrefDbId) }, null, null, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				TextInput input = new TextInput();
				input.setEpubDbId(readLong(c, EPUB_DB_ID));
				input.setItemrefDbId(readLong(c, ITEMREF_DB_ID));
				input.setId(readString(c, TEXT_INPUT_ID));
				input.setValue(readString(c, TEXT_INPUT_VALUE));
				inputs.add(input);
				c.moveToNext();
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return inputs;
	}

	/**
	 * Updates the value when a row with this itemref db id and input id exists; otherwise inserts
	 * a new row that also carries the book id.
	 */
	synchronized void insertOrUpdateInputText(TextInput input) {
		Cursor c = null;
		try {
			c = db.query(TABLE_TEXT_INPUT, new String[] { DB_ID }, ITEMREF_DB_ID + " = ?" + " and " + TEXT_INPUT_ID + " = ?", 
					new String[] { String.valueOf(input.getItemrefDbId()), input.getId() }, null, null, null, "1");
			boolean found = c.moveToFirst();
			ContentValues values = new ContentValues();
			values.put(TEXT_INPUT_VALUE, input.getValue());
			if (found) {
				db.update(TABLE_TEXT_INPUT, values, ITEMREF_DB_ID + " = ?" + " and " + TEXT_INPUT_ID + " = ?", 
						new String[] { String.valueOf(input.getItemrefDbId()), input.getId() });
			} else {
				values.put(EPUB_DB_ID, input.getEpubDbId());
				values.put(ITEMREF_DB_ID, input.getItemrefDbId());
				values.put(TEXT_INPUT_ID, input.getId());
				db.insert(TABLE_TEXT_INPUT, null, values);
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Resolves the key to the book's db_id and returns its annotations oldest first by
	 * created_time. An unknown key gives an empty list.
	 */
	@Override
	public synchronized List<EpubAnnotation> getAnnotationList(String epubKey) {
		try {
			long epubDbId = getEpubDbId(db, epubKey);
			if (epubDbId < 0) {
				return new ArrayList<EpubAnnotation>();
			}
			return getAnnotationList(db, EPUB_DB_ID + " = ?", new String[] { String.valueOf(epubDbId) }, ANNOTATION_CREATED_TIME, null);
		} catch (Exception e) {
			message(e);
		}
		return new ArrayList<EpubAnnotation>();
	}

	/**
	 * Returns the annotations of one itemref, newest first.
	 */
	synchronized List<EpubAnnotation> getAnnotationListInItemref(long itemrefDbId) {
		try {
			return getAnnotationList(db, ITEMREF_DB_ID + " = ?", new String[] { String.valueOf(itemrefDbId) }, ANNOTATION_CREATED_TIME + " desc", null);
		} catch (Exception e) {
			message(e);
		}
		return new ArrayList<EpubAnnotation>();
	}

	/**
	 * Shared reader for both annotation lists. The type and CFI are handed to the model as the
	 * stored strings.
	 */
	private List<EpubAnnotation> getAnnotationList(SQLiteDatabase db, String selection, String[] selectionArgs, String orderBy, String limit) {
		List<EpubAnnotation> annotations = new ArrayList<EpubAnnotation>();
		Cursor c = null;
		try {
			c = db.query(TABLE_ANNOTATION, null, selection, selectionArgs, null, null, orderBy, limit);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				EpubAnnotation annotation = new EpubAnnotation();
				annotation.setKey(readString(c, ANNOTATION_KEY));
				annotation.setEpubDbId(readLong(c, EPUB_DB_ID));
				annotation.setCfi(readString(c, ANNOTATION_CFI));
				annotation.setSelectedText(readString(c, ANNOTATION_SELECTED_TEXT));
				annotation.setType(readString(c, ANNOTATION_TYPE));
				annotation.setNote(readString(c, ANNOTATION_NOTE));
				annotation.setColor(readInt(c, ANNOTATION_COLOR));
				annotation.setCreatedTime(readLong(c, ANNOTATION_CREATED_TIME));
				annotation.setUpdatedTime(readLong(c, ANNOTATION_UPDATED_TIME));
				annotations.add(annotation);
				c.moveToNext();
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return annotations;
	}

	/**
	 * Upserts by annotation key. Both paths write the content fields and a fresh updated time.
	 * Only an insert resolves the itemref and sets the created time, so an update leaves the book,
	 * itemref and creation time as they were first stored.
	 */
	@Override
	public synchronized boolean insertOrUpdateAnnotation(EpubAnnotation annotation) {
		Cursor c = null;
		try {
			c = db.query(TABLE_ANNOTATION, new String[] { ANNOTATION_KEY }, ANNOTATION_KEY + " = ?", new String[] { annotation.getKey() }, null, null, null, "1");
			boolean found = c.moveToFirst();
			ContentValues values = new ContentValues();
			// The annotation keeps the CFI's toString form, while the itemref lookup below uses
			// only getPath().
			values.put(ANNOTATION_CFI, annotation.getCfi() != null ? annotation.getCfi().toString() : null);
			values.put(ANNOTATION_SELECTED_TEXT, annotation.getSelectedText());
			// getType() must be set. A null type throws here, and the catch logs it and returns
			// false.
			values.put(ANNOTATION_TYPE, annotation.getType().getValue());
			values.put(ANNOTATION_NOTE, annotation.getNote());
			values.put(ANNOTATION_COLOR, annotation.getColor());
			// The object gets the same millisecond timestamp that is written, so the caller sees
			// it without reloading.
			annotation.setUpdatedTime(System.currentTimeMillis());
			values.put(ANNOTATION_UPDATED_TIME, annotation.getUpdatedTime());
			if (found) {
				return db.update(TABLE_ANNOTATION, values, ANNOTATION_KEY + " = ?", new String[] { annotation.getKey() }) > 0;
			} else {
				// A negative itemref id means the caller did not supply the itemref. With no CFI,
				// it stays -1.
				if (annotation.getItemrefDbId() < 0) {
					long itemrefDbId = -1;
					if (annotation.getCfi() != null) {
						// The first attempt is an exact match of the CFI path against the stored
						// itemref CFIs.
						itemrefDbId = getItemrefDbId(annotation.getEpubDbId(), annotation.getCfi().getPath().toString());
						if (itemrefDbId < 0) {
							// fall back to the spine index taken from the second step of the CFI path
							try {
								List<Step> steps = annotation.getCfi().getPath().getStepList();
								// Spine fallback: half the second step's index, minus one, gives
								// the _index, so a path starting /6/8 gives 8 / 2 - 1 = 3. A path
								// with fewer than two steps throws here, and the id stays -1.
								itemrefDbId = getItemrefDbId(annotation.getEpubDbId(), (steps.get(1).getIndex() / 2) - 1);
							} catch (Exception ignored) {
							}
						}
					}
					annotation.setItemrefDbId(itemrefDbId);
				}
				values.put(ANNOTATION_KEY, annotation.getKey());
				values.put(EPUB_DB_ID, annotation.getEpubDbId());
				values.put(ITEMREF_DB_ID, annotation.getItemrefDbId());
				// The created time is set only on insert.
				annotation.setCreatedTime(System.currentTimeMillis());
				values.put(ANNOTATION_CREATED_TIME, annotation.getCreatedTime());
				long result = db.insert(TABLE_ANNOTATION, null, values);
				return result >= 0;
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return false;
	}

	/**
	 * True only when a row with this key was removed.
	 */
	@Override
	public synchronized boolean deleteAnnotation(String annotationKey) {
		try {
			return db.delete(TABLE_ANNOTATION, ANNOTATION_KEY + " = ?", new String[] { annotationKey }) > 0;
		} catch (Exception e) {
			message(e);
		}
		return false;
	}

	/**
	 * Removes every annotation of the book. Returns false for an unknown key, or when the book had
	 * no annotations.
	 */
	@Override
	public synchronized boolean deleteAnnotations(String epubKey) {
		try {
			long epubDbId = getEpubDbId(db, epubKey);
			if (epubDbId < 0) {
				return false;
			}
			return db.delete(TABLE_ANNOTATION, EPUB_DB_ID + " =?", new String[] { String.valueOf(epubDbId) }) > 0;
		} catch (Exception e) {
			message(e);
		}
		return false;
	}

	/**
	 * Returns a new State filled from the package document's row. With no row, the State keeps its
	 * defaults; on a query failure the result is null, so callers must handle both cases.
	 */
	synchronized State getState(long packageDocumentDbId) {
		State state;
		Cursor c = null;
		try {
			state = new State();
			c = db.query(TABLE_STATE, null, PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] { String.valueOf(packageDocumentDbId) }, null, null, null);
			if (c.moveToFirst()) {
				state.itemrefIndex = readInt(c, STATE_ITEMREF_INDEX);
				state.fragment = readString(c, STATE_FRAGMENT);
				state.keyword = readString(c, STATE_KEYWORD);
				// A CFI text that EpubCFI rejects is ignored, and the rest of the state is still
				// read.
				try {
					state.cfi = new EpubCFI(readString(c, STATE_CFI));
				} catch (EpubCFIException ignored) {
				}
				state.highlightCfi = readBoolean(c, STATE_HIGHLIGHT_CFI);
				state.percentage = readFloat(c, STATE_PERCENTAGE);
				state.mediaOverlayPlaying = readBoolean(c, STATE_MEDIA_OVERLAY_PLAYING);
			}
		} catch (Exception e) {
			message(e);
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return state;
	}

	/**
	 * Looks for the document's row first, because the state table has no key to conflict on. An
	 * update rewrites every state field; an insert also sets the book and package document ids.
	 */
	synchronized void insertOrUpdateState(long epubDbId, long packageDocumentDbId, State state) {
		Cursor c = null;
		try {
			c = db.query(TABLE_STATE, new String[] { EPUB_DB_ID }, PACKAGE_DOCUMENT_DB_ID + " = ?" , new String[] { String.valueOf(packageDocumentDbId) }, null, null, null, "1");
			boolean found = c.moveToFirst();
			ContentValues values = new ContentValues();
			values.put(STATE_ITEMREF_INDEX, state.itemrefIndex);
			values.put(STATE_FRAGMENT, state.fragment);
			values.put(STATE_KEYWORD, state.keyword);
			// A null CFI is stored as SQL null.
			values.put(STATE_CFI, state.cfi == null ? null : state.cfi.toString());
			values.put(STATE_HIGHLIGHT_CFI, state.highlightCfi);
			values.put(STATE_PERCENTAGE, state.percentage);
			values.put(STATE_MEDIA_OVERLAY_PLAYING, state.mediaOverlayPlaying);
			if (found) {
				db.update(TABLE_STATE, values, PACKAGE_DOCUMENT_DB_ID + " = ?", new String[] { String.valueOf(packageDocumentDbId) });
			} else {
				values.put(EPUB_DB_ID, epubDbId);
				values.put(PACKAGE_DOCUMENT_DB_ID, packageDocumentDbId);
				db.insert(TABLE_STATE, null, values);
			}
		} catch (Exception e) {
			message(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Any non-zero integer reads as true. These readers find columns by name, so the column must
	 * be in the query's projection; otherwise getColumnIndex returns -1.
	 */
	private Boolean readBoolean(Cursor c, String key) {
		return c.getInt(c.getColumnIndex(key)) != 0;
	}

	private float readFloat(Cursor c, String key) {
		return c.getFloat(c.getColumnIndex(key));
	}

	private int readInt(Cursor c, String key) {
		return c.getInt(c.getColumnIndex(key));
	}

	/**
	 * Returns a boxed Long, which callers unbox.
	 */
	private Long readLong(Cursor c, String key) {
		return c.getLong(c.getColumnIndex(key));
	}

	private String readString(Cursor c, String key) {
		return c.getString(c.getColumnIndex(key));
	}

	/**
	 * Caught errors in this class are logged here through LogUtil, except in countThumbnail, which
	 * prints the stack trace.
	 */
	private void message(Throwable e) {
		LogUtil.e(e);
	}

	/**
	 * Drops each table of the current schema. The navigation tables from before version 3 are not
	 * in this list.
	 */
	private void dropAllTables(SQLiteDatabase db) {
		dropTableEpub(db);
		dropTableRootFile(db);
		dropTablePackageDocument(db);
		dropTableMetadata(db);
		dropTableDcmesElement(db);
		dropTableMeta(db);
		dropTableManifest(db);
		dropTableManifestItem(db);
		dropTableSpine(db);
		dropTableItemref(db);
		dropTableMediaType(db);
		dropTableNavigationDocument(db);
		dropTableNav(db);
		dropTableNavItem(db);
		dropTablePages(db);
		dropTableMediaOverlayFragments(db);
		dropTableThumbnail(db);
		dropTableTextInput(db);
		dropTableAnnotation(db);
		dropTableFontObfuscation(db);
		dropTableState(db);
	}

	/**
	 * Creates every table of the version 6 schema. Called for a new file and after dropAllTables.
	 */
	private void createAllTables(SQLiteDatabase db) {
		createTableEpub(db);
		createTableRootFile(db);
		createTablePackageDocument(db);
		createTableMetadata(db);
		createTableDcmesElement(db);
		createTableMeta(db);
		createTableManifest(db);
		createTableManifestItem(db);
		createTableSpine(db);
		createTableItemref(db);
		createTableMediaType(db);
		createTableNavigationDocument(db);
		createTableNav(db);
		createTableNavItem(db);
		createTablePages(db);
		createTableMediaOverlayFragments(db);
		createTableThumbnail(db);
		createTableTextInput(db);
		createTableAnnotation(db);
		createTableFontObfuscation(db);
		createTableState(db);
	}

	/**
	 * epub_key is unique, so a second insertEpub with the same key fails.
	 */
	private void createTableEpub(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_EPUB + " (");
		sbSQLCreateTable.append(DB_ID + " integer primary key autoincrement, ");
		sbSQLCreateTable.append(EPUB_DB_VERSION + " integer not null, ");
		sbSQLCreateTable.append(EPUB_KEY + " text not null unique, ");
		sbSQLCreateTable.append(EPUB_FILE_PATH + " text not null, ");
		sbSQLCreateTable.append(EPUB_ENCODED_FILE_PATH + " text, ");
		sbSQLCreateTable.append(EPUB_UNZIP_PATH + " text)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	private void createTableRootFile(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_ROOTFILE + " (");
		sbSQLCreateTable.append(DB_ID + " integer primary key autoincrement, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(ROOTFILE_FULL_PATH + " text not null, ");
		sbSQLCreateTable.append(ROOTFILE_INDEX + " integer not null)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	/**
	 * Version, dir and _index are not null, which matches insertPackageDocuments always writing
	 * them.
	 */
	private void createTablePackageDocument(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_PACKAGE_DOCUMENT + " (");
		sbSQLCreateTable.append(DB_ID + " integer primary key autoincrement, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(PACKAGE_DOCUMENT_FULL_PATH + " text not null, ");
		sbSQLCreateTable.append(PACKAGE_DOCUMENT_VERSION + " text not null, ");
		sbSQLCreateTable.append(PACKAGE_DOCUMENT_UNIQUE_IDENTIFIER + " text, ");
		sbSQLCreateTable.append(PACKAGE_DOCUMENT_PREFIX + " text, ");
		sbSQLCreateTable.append(PACKAGE_DOCUMENT_XML_LANG + " text, ");
		sbSQLCreateTable.append(PACKAGE_DOCUMENT_DIR + " text not null, ");
		sbSQLCreateTable.append(PACKAGE_DOCUMENT_ID + " text, ");
		sbSQLCreateTable.append(PACKAGE_DOCUMENT_INDEX + " integer not null)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	private void createTableMetadata(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_METADATA + " (");
		sbSQLCreateTable.append(DB_ID + " integer primary key autoincrement, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(PACKAGE_DOCUMENT_DB_ID + " integer not null)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	private void createTableDcmesElement(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_DCMES_ELEMENT + " (");
		sbSQLCreateTable.append(DB_ID + " integer primary key autoincrement, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(METADATA_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(DCMES_ELEMENT_NAME + " text not null, ");
		sbSQLCreateTable.append(DCMES_ELEMENT_ID + " text, ");
		sbSQLCreateTable.append(DCMES_ELEMENT_XML_LANG + " text, ");
		sbSQLCreateTable.append(DCMES_ELEMENT_DIR + " text not null, ");
		sbSQLCreateTable.append(DCMES_ELEMENT_VALUE + " text, ");
		sbSQLCreateTable.append(DCMES_ELEMENT_INDEX + " integer not null)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	private void createTableMeta(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_META + " (");
		sbSQLCreateTable.append(DB_ID + " integer primary key autoincrement, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(METADATA_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(META_PROPERTY + " text not null, ");
		sbSQLCreateTable.append(META_REFINES + " text, ");
		sbSQLCreateTable.append(META_ID + " text, ");
		sbSQLCreateTable.append(META_SCHEME + " text, ");
		sbSQLCreateTable.append(META_VALUE + " text)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	private void createTableManifest(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_MANIFEST + " (");
		sbSQLCreateTable.append(DB_ID + " integer primary key autoincrement, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(PACKAGE_DOCUMENT_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(MANIFEST_ID + " text)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	/**
	 * _index defaults to 0, the same as the column added by alterTableManifestItemV2to3, so rows
	 * whose index could not be derived read as 0.
	 */
	private void createTableManifestItem(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_MANIFEST_ITEM + " (");
		sbSQLCreateTable.append(DB_ID + " integer primary key autoincrement, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(MANIFEST_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(MANIFEST_ITEM_ID + " text not null, ");
		sbSQLCreateTable.append(MANIFEST_ITEM_HREF + " text not null, ");
		sbSQLCreateTable.append(MANIFEST_ITEM_MEDIA_TYPE + " text not null, ");
		sbSQLCreateTable.append(MANIFEST_ITEM_FALLBACK + " text, ");
		sbSQLCreateTable.append(MANIFEST_ITEM_PROPERTIES + " integer not null, ");
		sbSQLCreateTable.append(MANIFEST_ITEM_MEDIA_OVERLAY + " text, ");
		sbSQLCreateTable.append(MANIFEST_ITEM_ENCODED_HREF + " text, ");
		sbSQLCreateTable.append(MANIFEST_ITEM_CFI + " text, ");
		sbSQLCreateTable.append(MANIFEST_ITEM_INDEX + " integer not null default 0)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	private void createTableSpine(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_SPINE + " (");
		sbSQLCreateTable.append(DB_ID + " integer primary key autoincrement, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(PACKAGE_DOCUMENT_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(SPINE_ID + " text, ");
		sbSQLCreateTable.append(SPINE_TOC + " text, ");
		sbSQLCreateTable.append(SPINE_PAGE_PROGRESSION_DIRECTION + " text not null)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	/**
	 * Every rendition and viewport column is not null, so insertItemrefs must supply all of them.
	 */
	private void createTableItemref(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_ITEMREF + " (");
		sbSQLCreateTable.append(DB_ID + " integer primary key autoincrement, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(SPINE_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(ITEMREF_IDREF + " text not null, ");
		sbSQLCreateTable.append(ITEMREF_LINEAR + " integer not null, ");
		sbSQLCreateTable.append(ITEMREF_ID + " text, ");
		sbSQLCreateTable.append(ITEMREF_RENDITION_LAYOUT + " text not null, ");
		sbSQLCreateTable.append(ITEMREF_RENDITION_ORIENTATION + " text not null, ");
		sbSQLCreateTable.append(ITEMREF_RENDITION_SPREAD + " text not null, ");
		sbSQLCreateTable.append(ITEMREF_PAGE_SPREAD + " text not null, ");
		sbSQLCreateTable.append(ITEMREF_RENDITION_FLOW + " text not null, ");
		sbSQLCreateTable.append(ITEMREF_RENDITION_VIEWPORT_WIDTH + " integer not null, ");
		sbSQLCreateTable.append(ITEMREF_RENDITION_VIEWPORT_HEIGHT + " integer not null, ");
		sbSQLCreateTable.append(ITEMREF_INDEX + " integer not null, ");
		sbSQLCreateTable.append(ITEMREF_CFI + " text)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	private void createTableMediaType(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_MEDIA_TYPE + " (");
		sbSQLCreateTable.append(DB_ID + " integer primary key autoincrement, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(PACKAGE_DOCUMENT_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(MEDIA_TYPE_MEDIA_TYPE + " text not null, ");
		sbSQLCreateTable.append(MEDIA_TYPE_HANDLER + " text not null)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	private void createTableNavigationDocument(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_NAVIGATION_DOCUMENT + " (");
		sbSQLCreateTable.append(DB_ID + " integer primary key autoincrement, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(PACKAGE_DOCUMENT_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(NAVIGATION_DOCUMENT_FILE_TYPE + " text not null, ");
		sbSQLCreateTable.append(NAVIGATION_DOCUMENT_FULL_PATH + " text)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	private void createTableNav(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_NAV + " (");
		sbSQLCreateTable.append(DB_ID + " integer primary key autoincrement, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(NAVIGATION_DOCUMENT_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(NAV_HEADING + " text, ");
		sbSQLCreateTable.append(NAV_EPUB_TYPE + " text not null)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	private void createTableNavItem(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_NAV_ITEM + " (");
		sbSQLCreateTable.append(DB_ID + " integer primary key autoincrement, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(NAV_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(NAV_ITEM_EPUB_TYPE + " text, ");
		sbSQLCreateTable.append(NAV_ITEM_HREF + " text, ");
		sbSQLCreateTable.append(NAV_ITEM_VALUE + " text, ");
		sbSQLCreateTable.append(NAV_ITEM_LEVEL + " integer not null, ");
		sbSQLCreateTable.append(NAV_ITEM_INDEX + " integer not null, ");
		sbSQLCreateTable.append(NAV_ITEM_ITEMREF_INDEX + " integer not null, ");
		sbSQLCreateTable.append(NAV_ITEM_ENCODED_HREF + " text)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	/**
	 * _key is the text primary key, so there is one cache row per key.
	 */
	private void createTablePages(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_PAGES + " (");
		sbSQLCreateTable.append(PAGES_KEY + " text primary key, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(PAGES_ITEMREF_PAGE_COUNTS + " text, ");
		sbSQLCreateTable.append(PAGES_NAV_ITEM_PAGES + " text)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	/**
	 * There is no db_id column; rows are found only by manifest_item_db_id.
	 */
	private void createTableMediaOverlayFragments(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_MEDIA_OVERLAY_FRAGMENTS + " (");
		sbSQLCreateTable.append(MANIFEST_ITEM_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(MEDIA_OVERLAY_FRAGMENTS_FRAGMENTS + " text)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	private void createTableThumbnail(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_THUMBNAIL + " (");
		sbSQLCreateTable.append(DB_ID + " integer primary key autoincrement, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(THUMBNAIL_FLAGS + " text)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	/**
	 * The input id is unique across the whole table, not just per itemref.
	 */
	private void createTableTextInput(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_TEXT_INPUT + " (");
		sbSQLCreateTable.append(DB_ID + " integer primary key autoincrement, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(ITEMREF_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(TEXT_INPUT_ID + " text not null unique, ");
		sbSQLCreateTable.append(TEXT_INPUT_VALUE + " text)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	/**
	 * Keyed by the caller's annotation key. created_time and updated_time are declared text,
	 * although the code writes millisecond longs into them.
	 */
	private void createTableAnnotation(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_ANNOTATION + " (");
		sbSQLCreateTable.append(ANNOTATION_KEY + " text primary key, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(ITEMREF_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(ANNOTATION_CFI + " text not null, ");
		sbSQLCreateTable.append(ANNOTATION_SELECTED_TEXT + " text, ");
		sbSQLCreateTable.append(ANNOTATION_TYPE + " text not null, ");
		sbSQLCreateTable.append(ANNOTATION_NOTE + " text, ");
		sbSQLCreateTable.append(ANNOTATION_COLOR + " integer, ");
		sbSQLCreateTable.append(ANNOTATION_CREATED_TIME + " text not null, ");
		sbSQLCreateTable.append(ANNOTATION_UPDATED_TIME + " text)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	private void createTableFontObfuscation(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_FONT_OBFUSCATION + " (");
		sbSQLCreateTable.append(DB_ID + " integer primary key autoincrement, ");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(FONT_OBFUSCATION_CIPHER_REFERENCE + " text not null)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	/**
	 * No primary key; insertOrUpdateState keeps one row per package document by checking before it
	 * inserts.
	 */
	private void createTableState(SQLiteDatabase db) {
		StringBuilder sbSQLCreateTable = new StringBuilder();
		sbSQLCreateTable.append("create table " + TABLE_STATE + " (");
		sbSQLCreateTable.append(EPUB_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(PACKAGE_DOCUMENT_DB_ID + " integer not null, ");
		sbSQLCreateTable.append(STATE_ITEMREF_INDEX + " integer not null, ");
		sbSQLCreateTable.append(STATE_FRAGMENT + " text, ");
		sbSQLCreateTable.append(STATE_KEYWORD + " text, ");
		sbSQLCreateTable.append(STATE_CFI + " text, ");
		sbSQLCreateTable.append(STATE_HIGHLIGHT_CFI + " integer not null, ");
		sbSQLCreateTable.append(STATE_PERCENTAGE + " float not null, ");
		sbSQLCreateTable.append(STATE_MEDIA_OVERLAY_PLAYING + " integer not null)");
		db.execSQL(sbSQLCreateTable.toString());
	}

	/**
	 * Each drop uses 'if exists', so dropping a table that was never created does not fail.
	 */
	private void dropTableEpub(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_EPUB);
	}

	private void dropTableRootFile(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_ROOTFILE);
	}

	private void dropTablePackageDocument(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_PACKAGE_DOCUMENT);
	}

	private void dropTableMetadata(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_METADATA);
	}

	private void dropTableDcmesElement(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_DCMES_ELEMENT);
	}

	private void dropTableMeta(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_META);
	}

	private void dropTableManifest(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_MANIFEST);
	}

	private void dropTableManifestItem(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_MANIFEST_ITEM);
	}

	private void dropTableSpine(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_SPINE);
	}

	private void dropTableItemref(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_ITEMREF);
	}

	private void dropTableMediaType(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_MEDIA_TYPE);
	}

	private void dropTableNavigationDocument(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_NAVIGATION_DOCUMENT);
	}

	private void dropTableNav(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_NAV);
	}

	private void dropTableNavItem(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_NAV_ITEM);
	}

	private void dropTablePages(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_PAGES);
	}

	private void dropTableMediaOverlayFragments(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_MEDIA_OVERLAY_FRAGMENTS);
	}

	private void dropTableThumbnail(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_THUMBNAIL);
	}

	private void dropTableTextInput(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_TEXT_INPUT);
	}

	private void dropTableAnnotation(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_ANNOTATION);
	}

	private void dropTableFontObfuscation(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_FONT_OBFUSCATION);
	}

	private void dropTableState(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_STATE);
	}

	/**
	 * Drop helpers for the navigation tables of schemas before version 3, run once
	 * mergeNavigations has copied their rows.
	 */
	private void dropTableToc(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_TOC);
	}

	private void dropTableTocItem(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_TOC_ITEM);
	}

	private void dropTablePageList(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_PAGE_LIST);
	}

	private void dropTablePageListItem(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_PAGE_LIST_ITEM);
	}

	private void dropTableLandmarks(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_LANDMARKS);
	}

	private void dropTableLandmarksItem(SQLiteDatabase db) {
		db.execSQL("drop table if exists " + TABLE_LANDMARKS_ITEM);
	}

	/**
	 * Rewrites the pre-version-3 annotation table into the current layout. It reads every old row
	 * and looks up the itemref's CFI. From that CFI and the old start and end columns it builds
	 * one range CFI. It then drops the table, recreates it and inserts the collected rows.
	 */
	private void alterTableAnnotationV2to3(SQLiteDatabase db) {
		List<ContentValues> list = new ArrayList<ContentValues>();
		Cursor c = db.query(TABLE_ANNOTATION, null, null, null, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			// For each annotation, looks up the itemref CFI by the annotation's itemref_db_id.
			Cursor itemref =  db.query(TABLE_ITEMREF, new String[] { ITEMREF_CFI }, DB_ID + "= ?", 
					new String[] { String.valueOf(readLong(c, ITEMREF_DB_ID)) }, null, null, null);
			String itemrefCfi = null;
			if (itemref.moveToFirst()) {
				itemrefCfi = readString(itemref, ITEMREF_CFI);
			}
			itemref.close();
			// Annotations whose itemref has no CFI are not collected, so they are gone once the
			// table is recreated.
			if (itemrefCfi == null) {
				c.moveToNext();
				continue;
			}
			ContentValues values = new ContentValues();
			values.put(ANNOTATION_KEY, readString(c, ANNOTATION_KEY));
			values.put(EPUB_DB_ID, readLong(c, EPUB_DB_ID));
			values.put(ITEMREF_DB_ID, readLong(c, ITEMREF_DB_ID));
			values.put(ANNOTATION_SELECTED_TEXT, readString(c, ANNOTATION_SELECTED_TEXT));
			values.put(ANNOTATION_NOTE, readString(c, ANNOTATION_NOTE));
			values.put(ANNOTATION_COLOR, readInt(c, ANNOTATION_COLOR));
			values.put(ANNOTATION_CREATED_TIME, readLong(c, ANNOTATION_CREATED_TIME));
			values.put(ANNOTATION_UPDATED_TIME, readLong(c, ANNOTATION_UPDATED_TIME));
			// Combines three parts into one range. For example, itemref CFI '/6/8!', start
			// '/4/2:0' and end '/4/2:5' give 'epubcfi(/6/8!,/4/2:0,/4/2:5)'.
			values.put(ANNOTATION_CFI, "epubcfi("+ itemrefCfi + "," + readString(c, "start_cfi") + "," + readString(c, "end_cfi") + ")");
			// Old rows had no type column, so every migrated row becomes a highlight.
			values.put(ANNOTATION_TYPE, Type.HIGHLIGHT.getValue());
			list.add(values);
			c.moveToNext();
		}
		if (c != null) {
			c.close();
		}
		// The table is dropped and recreated rather than altered, because the new layout removes
		// start_cfi and end_cfi and adds cfi and type. The rows were copied out first.
		dropTableAnnotation(db);
		createTableAnnotation(db);
		for (ContentValues values : list) {
			db.insert(TABLE_ANNOTATION, null, values);
		}
	}

	/**
	 * Adds _index to the manifest items and derives it from each row's old CFI.
	 */
	private void alterTableManifestItemV2to3(SQLiteDatabase db) {
		db.execSQL("alter table " + TABLE_MANIFEST_ITEM + " add column " + MANIFEST_ITEM_INDEX + " integer not null default 0");
		Cursor c = db.query(TABLE_MANIFEST_ITEM, new String[] { DB_ID, MANIFEST_ITEM_CFI }, null, null, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			try {
				String cfi = readString(c, MANIFEST_ITEM_CFI);
				// Keeps the second number of the path, so '/4/8!' gives '8'.
				String stepIndex = cfi.replaceAll("^/\\d+/(\\d+).*$", "$1");
				// Then (8 - 2) / 3 gives 2. Integer division truncates, so 9 also gives 2.
				int index = (Integer.parseInt(stepIndex) - 2) / 3;
				ContentValues values = new ContentValues();
				values.put(MANIFEST_ITEM_INDEX, index);
				db.update(TABLE_MANIFEST_ITEM, values, DB_ID + " = ?", new String[] { String.valueOf(readLong(c, DB_ID)) });
			} catch (Exception ignored) {
			}
			c.moveToNext();
		}
		if (c != null) {
			c.close();
		}
	}

	/**
	 * Rebuilds the manifest and itemref CFIs in SQL from _index, so it must run after the manifest
	 * _index column has been filled.
	 */
	private void fixCfiData(SQLiteDatabase db) {
		// A manifest item with _index 0 gets '/4/2!', and one with _index 2 gets '/4/6!'.
		db.execSQL("update " + TABLE_MANIFEST_ITEM + " set " + MANIFEST_ITEM_CFI + " = '/4/' || ((" + MANIFEST_ITEM_INDEX + " + 1) * 2) || '!'");
		// An itemref with _index 3 gets '/6/8!', the form that the annotation fallback turns back
		// into 3.
		db.execSQL("update " + TABLE_ITEMREF + " set " + ITEMREF_CFI + " = '/6/' || ((" + ITEMREF_INDEX + " + 1) * 2) || '!'");
	}

	/**
	 * Copies the three old navigation tables into nav and nav_item, tagging each nav as toc,
	 * page-list or landmarks, then drops the old tables. The new tables are created here because
	 * they do not exist below version 3.
	 */
	private void mergeNavigations(SQLiteDatabase db) {
		createTableNav(db);
		createTableNavItem(db);
		Cursor c = db.query(TABLE_TOC, null, null, null, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Nav nav = new Nav();
			nav.setEpubType("toc");
			nav.setHeading(readString(c, TOC_HEADING));
			// getTocItems copies level and itemref_index. Page-list and landmarks items carry
			// fewer fields, as their readers below show.
			getTocItems(db, readLong(c, DB_ID), nav.getItems());
			insertNav(db, readLong(c, EPUB_DB_ID), readLong(c, NAVIGATION_DOCUMENT_DB_ID), nav);
			c.moveToNext();
		}
		c.close();

		c = db.query(TABLE_PAGE_LIST, null, null, null, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Nav nav = new Nav();
			nav.setEpubType("page-list");
			nav.setHeading(readString(c, PAGE_LIST_HEADING));
			getPageListItems(db, readLong(c, DB_ID), nav.getItems());
			insertNav(db, readLong(c, EPUB_DB_ID), readLong(c, NAVIGATION_DOCUMENT_DB_ID), nav);
			c.moveToNext();
		}
		c.close();

		c = db.query(TABLE_LANDMARKS, null, null, null, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Nav nav = new Nav();
			nav.setEpubType("landmarks");
			nav.setHeading(readString(c, LANDMARKS_HEADING));
			getLandmarksItems(db, readLong(c, DB_ID), nav.getItems());
			insertNav(db, readLong(c, EPUB_DB_ID), readLong(c, NAVIGATION_DOCUMENT_DB_ID), nav);
			c.moveToNext();
		}
		c.close();
		
		dropTableToc(db);
		dropTableTocItem(db);
		dropTablePageList(db);
		dropTablePageListItem(db);
		dropTableLandmarks(db);
		dropTableLandmarksItem(db);
	}

	/**
	 * Discards all page caches by recreating the pages table. The upgrades from below 3 and from
	 * below 6 use it.
	 */
	private void clearPages(SQLiteDatabase db) {
		dropTablePages(db);
		createTablePages(db);
	}

	/**
	 * Reads the volume setting from preferences, defaulting to 5.0.
	 */
	float getMediaOverlayVolume() {
		return sp.getFloat(MEDIA_OVERLAY_VOLUME, DEFAULT_MEDIA_OVERLAY_VOLUME);
	}

	/**
	 * commit writes synchronously before returning.
	 */
	void setMediaOverlayVolume(float volume) {
		sp.edit().putFloat(MEDIA_OVERLAY_VOLUME, volume).commit();
	}

	boolean getMediaOverlayTouchToPlay() {
		return sp.getBoolean(MEDIA_OVERLAY_TOUCH_TO_PLAY, DEFAULT_MEDIA_OVERLAY_TOUCH_TO_PLAY);
	}

	void setMediaOverlayTouchToPlay(boolean touchToPlay) {
		sp.edit().putBoolean(MEDIA_OVERLAY_TOUCH_TO_PLAY, touchToPlay).commit();
	}

	/**
	 * The value is stored comma-joined, so 'a,b' splits to {'a','b'}, and the empty default splits
	 * to an empty array.
	 */
	String[] getMediaOverlaySkippability() {
		return TextUtils.split(sp.getString(MEDIA_OVERLAY_SKIPPABILITY, DEFAULT_MEDIA_OVERLAY_SKIPPABILITY),",");
	}

	/**
	 * Stores the array joined with commas, the form the getter splits again.
	 */
	void setMediaOverlaySkippability(String[] skippability) {
		sp.edit().putString(MEDIA_OVERLAY_SKIPPABILITY, NamoUtil.join(skippability, ",")).commit();
	}

	/**
	 * Runs the schema migrations for onUpgrade on the handle SQLiteOpenHelper passed in. It
	 * reports progress and completion to the listener through the EpubTask callbacks.
	 */
	class UpgradeTask extends EpubTask<Void, Object, Void> {
		SQLiteDatabase db;
		int oldVersion;
		int newVersion;

		UpgradeTask(SQLiteDatabase db, int oldVersion, int newVersion) {
			this.db = db;
			this.oldVersion = oldVersion;
			this.newVersion = newVersion;
		}

		/**
		 * Each step runs when the old version is below its target, so the steps chain: from
		 * version 3 it runs 3 to 4, then 4 to 5, then 5 to 6. A new schema version needs one more
		 * branch at the end.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			if (oldVersion < 2) {
				upgradeV1to2(db);
			}
			if (oldVersion < 3) {
				upgradeV2to3(db);
			}
			if (oldVersion < 4) {
				upgradeV3to4(db);
			}
			if (oldVersion < 5) {
				upgradeV4to5(db);
			}
			if (oldVersion < 6) {
				upgradeV5to6(db);
			}
			return null;
		}

		/**
		 * Reports completion to the listener if one is still set; destroy clears it.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (EpubDBImpl.this.listener != null) {
				EpubDBImpl.this.listener.onUpgradeEnd(EpubDBImpl.this);
			}
		}

		/**
		 * Forwards progress values to the listener, if one is set.
		 */
		@Override
		protected void onProgressUpdate(Object... values) {
			if (EpubDBImpl.this.listener != null) {
				EpubDBImpl.this.listener.onUpgradeProgress(EpubDBImpl.this, values);
			}
		}

		/**
		 * Version 6 only discards the page caches.
		 */
		private void upgradeV5to6(SQLiteDatabase db) {
			clearPages(db);
		}

		/**
		 * Adds db_version to the epub rows, and the rendition flow and viewport columns to the
		 * itemrefs. Each has a default so that existing rows satisfy not null.
		 */
		private void upgradeV4to5(SQLiteDatabase db) {
			// Existing books get the version the upgrade started from as their db_version;
			// upgrading a version 2 file, for example, writes 2 rather than 4.
			db.execSQL("alter table " + TABLE_EPUB + " add column " + EPUB_DB_VERSION + " integer not null default " + oldVersion);
			// The rendition flow default comes from RenditionFlow.getDefault() and is quoted as an
			// SQL string literal.
			db.execSQL("alter table " + TABLE_ITEMREF + " add column " + ITEMREF_RENDITION_FLOW + " text not null default '" + RenditionFlow.getDefault().getValue() + "'");
			db.execSQL("alter table " + TABLE_ITEMREF + " add column " + ITEMREF_RENDITION_VIEWPORT_WIDTH + " integer not null default 0");
			db.execSQL("alter table " + TABLE_ITEMREF + " add column " + ITEMREF_RENDITION_VIEWPORT_HEIGHT + " integer not null default 0");	}

		/**
		 * Adds the nullable unzip_path column, which existing books read as null.
		 */
		private void upgradeV3to4(SQLiteDatabase db) {
			db.execSQL("alter table " + TABLE_EPUB + " add column " + EPUB_UNZIP_PATH + " text");
		}

		/**
		 * The order matters. Manifest _index must exist before fixCfiData derives CFIs from it.
		 * Itemref CFIs must be rewritten before the annotation migration copies them into range
		 * CFIs.
		 */
		private void upgradeV2to3(SQLiteDatabase db) {
			alterTableManifestItemV2to3(db);
			fixCfiData(db);
			clearPages(db);
			alterTableAnnotationV2to3(db);
			mergeNavigations(db);
			createTableMediaOverlayFragments(db);
			createTableFontObfuscation(db);
			createTableState(db);
		}

		/**
		 * Version 2 only adds the thumbnail table.
		 */
		private void upgradeV1to2(SQLiteDatabase db) {
			createTableThumbnail(db);
		}
	}

	/**
	 * Reads the old toc items in _index order into Nav.Items, copying href, value, level, index,
	 * itemref index and encoded href.
	 */
	private void getTocItems(SQLiteDatabase db, long tocDbId, List<Nav.Item> items) {
		Cursor c = db.query(TABLE_TOC_ITEM, null, TOC_DB_ID + " = ?", new String[] { String.valueOf(tocDbId) }, null, null, TOC_ITEM_INDEX);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Nav.Item item = new Nav.Item();
			item.setHref(readString(c, TOC_ITEM_HREF));
			item.setValue(readString(c, TOC_ITEM_VALUE));
			item.setLevel(readInt(c, TOC_ITEM_LEVEL));
			item.setIndex(readInt(c, TOC_ITEM_INDEX));
			item.setItemrefIndex(readInt(c, TOC_ITEM_ITEMREF_INDEX));
			item.setEncodedHref(readString(c, TOC_ITEM_ENCODED_HREF));
			items.add(item);
			c.moveToNext();
		}
		c.close();
	}

	/**
	 * Page list items copy only href, value, index and encoded href.
	 */
	private void getPageListItems(SQLiteDatabase db, long pageListDbId, List<Nav.Item> items) {
		Cursor c = db.query(TABLE_PAGE_LIST_ITEM, null, PAGE_LIST_DB_ID + " = ?", new String[] { String.valueOf(pageListDbId) }, null, null, PAGE_LIST_ITEM_INDEX);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Nav.Item item = new Nav.Item();
			item.setHref(readString(c, PAGE_LIST_ITEM_HREF));
			item.setValue(readString(c, PAGE_LIST_ITEM_VALUE));
			item.setIndex(readInt(c, PAGE_LIST_ITEM_INDEX));
			item.setEncodedHref(readString(c, PAGE_LIST_ITEM_ENCODED_HREF));
			items.add(item);
			c.moveToNext();
		}
		c.close();
	}

	/**
	 * Landmark items copy their epub type, href, value, index and encoded href.
	 */
	private void getLandmarksItems(SQLiteDatabase db, long landmarksDbId, List<Nav.Item> items) {
		Cursor c = db.query(TABLE_LANDMARKS_ITEM, null, LANDMARKS_DB_ID + " = ?", new String[] { String.valueOf(landmarksDbId) }, null, null, LANDMARKS_ITEM_INDEX);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			Nav.Item item = new Nav.Item();
			item.setEpubType(readString(c, LANDMARKS_ITEM_EPUB_TYPE));
			item.setHref(readString(c, LANDMARKS_ITEM_HREF));
			item.setValue(readString(c, LANDMARKS_ITEM_VALUE));
			item.setIndex(readInt(c, LANDMARKS_ITEM_INDEX));
			item.setEncodedHref(readString(c, LANDMARKS_ITEM_ENCODED_HREF));
			items.add(item);
			c.moveToNext();
		}
		c.close();
	}

	/**
	 * Table and column names of the pre-version-3 navigation schema. mergeNavigations and its item
	 * readers read these tables before they are dropped.
	 */
	private static final String TABLE_TOC = "toc";
	private static final String TOC_DB_ID = "toc_db_id";
	private static final String TOC_HEADING = "heading";

	private static final String TABLE_TOC_ITEM = "toc_item";
	private static final String TOC_ITEM_HREF = "href";
	private static final String TOC_ITEM_VALUE = "value";
	private static final String TOC_ITEM_LEVEL = "level";
	private static final String TOC_ITEM_INDEX = "_index";
	private static final String TOC_ITEM_ITEMREF_INDEX = "itemref_index";
	private static final String TOC_ITEM_ENCODED_HREF = "encoded_href";

	private static final String TABLE_PAGE_LIST = "page_list";
	private static final String PAGE_LIST_DB_ID = "page_list_db_id";
	private static final String PAGE_LIST_HEADING = "heading";

	private static final String TABLE_PAGE_LIST_ITEM = "page_list_item";
	private static final String PAGE_LIST_ITEM_HREF = "href";
	private static final String PAGE_LIST_ITEM_VALUE = "value";
	private static final String PAGE_LIST_ITEM_INDEX = "_index";
	private static final String PAGE_LIST_ITEM_ENCODED_HREF	= "encoded_href";

	private static final String TABLE_LANDMARKS = "landmarks";
	private static final String LANDMARKS_DB_ID = "landmarks_db_id";
	private static final String LANDMARKS_HEADING = "heading";

	private static final String TABLE_LANDMARKS_ITEM = "landmarks_item";
	private static final String LANDMARKS_ITEM_EPUB_TYPE = "epub_type";
	private static final String LANDMARKS_ITEM_HREF = "href";
	private static final String LANDMARKS_ITEM_VALUE = "value";
	private static final String LANDMARKS_ITEM_INDEX = "_index";
	private static final String LANDMARKS_ITEM_ENCODED_HREF	= "encoded_href";
}
