/*
 * Models one reader annotation (a highlight, strike or underline with an optional note and color)
 * and stores it in the SQLite table annotation. Objects are built from an EpubAnnotation, a JSON
 * object, a Parcel or a cursor row. getAnnotations fills each one through the chained cursor
 * setters, and the insert and update helpers write through the chained put methods into
 * ContentValues. Two identities coexist: dbId is the autoincrement _id that update and delete
 * target, while id is a separate column used by the lookup before an insert. Parcel reading and
 * writing must keep the same field order.
 */
package com.mileno.B2BLib.ebook0010.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.mitabex.epub.model.EpubAnnotation;
import com.mileno.B2BLib.ebook0010.common.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Annotation extends TableObject implements UserData, Comparable<Annotation> {
	public static final String TABLE_NAME = "annotation";
	/**
	 * Used as the cfi when the JSON constructor receives an empty one, so such annotations still
	 * carry a non-empty cfi.
	 */
	public static final String CONTENT_MEMO = "content_memo";

	public static final String C_CONTENT_ID = "content_id";
	public static final String C_ID = "id";
	public static final String C_TYPE = "type";
	public static final String C_SELECTED_TEXT = "selected_text";
	public static final String C_CFI = "cfi";
	public static final String C_NOTE = "note";
	public static final String C_COLOR = "color";
	public static final String C_REGISTRATION_AT = "registeration_at";
	public static final String C_UPDATED_AT = "updated_at";
	public static final String C_ANNOTATION_KEY = "annotation_key";

	/**
	 * A dbId of -1 means the object has no stored row; db.insert also returns -1 on failure, which
	 * insertAnnotation checks.
	 */
	private long dbId = -1;
	/**
	 * An id of -1 means no id is known, and equals then refuses to match by id.
	 */
	private long id = -1;
	private String contentId;
	private String type;
	private String selectedText;
	private String cfi;
	private String note;
	private int color;
	private int registrationAt;
	private int updatedAt;
	private String annotationKey;

	/**
	 * Kept only in memory: neither the Parcel nor the table carries epubAnnotation or content.
	 */
	private EpubAnnotation epubAnnotation;
	private Book content;

	public Annotation() {
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, after the superclass has read
	 * its own part, so any change must be made in both places.
	 */
	public Annotation(Parcel parcel)
	{
		super(parcel);
		dbId = parcel.readLong();
		id = parcel.readLong();
		contentId = parcel.readString();
		type = parcel.readString();
		selectedText = parcel.readString();
		cfi = parcel.readString();
		note = parcel.readString();
		color = parcel.readInt();
		registrationAt = parcel.readInt();
		updatedAt = parcel.readInt();
		annotationKey = parcel.readString();
	}

	public Annotation(EpubAnnotation epubAnnotation) {
		update(epubAnnotation);
	}

	/**
	 * optLong and optInt yield 0 for missing keys, so a JSON annotation without an id gets id 0,
	 * not -1, and missing times become 0.
	 */
	public Annotation(JSONObject jobj) {
		id = jobj.optLong("id");
		contentId =  StringUtil.optString(jobj, "contentId");
		type =  StringUtil.optString(jobj, "type");
		selectedText =  StringUtil.optString(jobj, "selectedText");
		cfi =  StringUtil.optString(jobj, "cfi");
		note =  StringUtil.optString(jobj, "note");
		color = jobj.optInt("color");
		// Keeps the RGB bits and forces the alpha to 0x66: 0xFFFF0000 masks to 0x00FF0000 and then
		// becomes 0x66FF0000. Because the alpha byte is cleared first, the addition cannot carry.
		color &= 0x00FFFFFF;
		color += 0x66000000;

		registrationAt = jobj.optInt("registrationAt");
		updatedAt = jobj.optInt("updatedAt");
		if (TextUtils.isEmpty(cfi)) {
			cfi = CONTENT_MEMO;
		}
	}

	/**
	 * Two annotations are equal when their annotationKey values match; otherwise they match by id,
	 * but only when this object's id is not -1.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Annotation) {
			Annotation annotation = (Annotation) o;
			if (TextUtils.equals(annotationKey, annotation.annotationKey))
				return true;
			if (id == -1)
				return false;
			else
				return id == annotation.id;
		} else
			return false;
	}

	/**
	 * Orders by updatedAt ascending: 100 against 250 yields -150, so the older change sorts first.
	 */
	@Override
	public int compareTo(Annotation another) {
		return updatedAt - another.updatedAt;
	}

	/**
	 * The _id column is what setDbId(Cursor) reads. The id, content_id, color and both time
	 * columns are not null, so a row with a null contentId is rejected and insertAnnotation
	 * returns false.
	 */
	public static void createTableAnnotation(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder();
		sb.append("create table " + TABLE_NAME + " (");
		sb.append("_id integer primary key autoincrement, ");
		sb.append(C_ID + " integer not null, ");
		sb.append(C_CONTENT_ID + " text not null, ");
		sb.append(C_TYPE + " text, ");
		sb.append(C_SELECTED_TEXT + " text, ");
		sb.append(C_CFI + " text, ");
		sb.append(C_NOTE + " text, ");
		sb.append(C_COLOR + " integer not null, ");
		sb.append(C_REGISTRATION_AT + " integer not null, ");
		sb.append(C_UPDATED_AT + " integer not null, ");
		sb.append(C_ANNOTATION_KEY + " text)");
		db.execSQL(sb.toString());
	}

	/**
	 * Returns the first row whose id column equals id, or null, with the query limited to one row.
	 */
	public static Annotation getAnnotation(SQLiteDatabase db, long id) {
		List<Annotation> list = getAnnotations(db, null, C_ID + " = ?",
				new String[] { String.valueOf(id) }, null, null, null, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Matches on content id together with the EpubAnnotation key and returns the first such row,
	 * or null.
	 */
	public static Annotation getAnnotation(SQLiteDatabase db, String contentId, EpubAnnotation annotation) {
		List<Annotation> list = getAnnotations(db, null, C_CONTENT_ID + " = ? and " + C_ANNOTATION_KEY + " =?",
				new String[] { contentId, annotation.getKey() }, null, null, null, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	public static ArrayList<Annotation> getAnnotations(SQLiteDatabase db) {
		return getAnnotations(db, null, null, null, null, null, null, null);
	}

	public static ArrayList<Annotation> getAnnotations(SQLiteDatabase db,
			String contentId) {
		return getAnnotations(db, null, C_CONTENT_ID + " =?",
				new String[] { contentId }, null, null, null, null);
	}

	/**
	 * Parameters pass straight to SQLiteDatabase.query. Any exception is printed and the rows read
	 * so far are returned, so an empty list can mean either no rows or a failed query.
	 */
	public static ArrayList<Annotation> getAnnotations(SQLiteDatabase db,
			String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		ArrayList<Annotation> list = new ArrayList<Annotation>();
		try {
			Cursor c = db.query(TABLE_NAME, columns, selection, selectionArgs,
					groupBy, having, orderBy, limit);
			// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
			// body never runs.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Annotation item = new Annotation();
				// Each chained setter reads one column by name and returns the same object.
				item.setDbId(c).setId(c).setContentId(c).setType(c)
						.setSelectedText(c).setCfi(c).setNote(c).setColor(c)
						.setRegistrationAt(c).setUpdatedAt(c)
						.setAnnotationKey(c);
				list.add(item);
				c.moveToNext();
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Inserts only when no row already holds this id, then copies the new _id into dbId. Returns
	 * false when a row exists, when the insert returns -1, or on an exception.
	 */
	public static boolean insertAnnotation(SQLiteDatabase db,
			Annotation annotation) {
		try {
			Annotation existAnnotation = getAnnotation(db, annotation.getId());
			// A found row whose id column is -1 does not block the insert.
			if (existAnnotation == null || existAnnotation.getId() == -1) {
				ContentValues values = new ContentValues();
				annotation.putId(values).putContentId(values).putType(values)
						.putSelectedText(values).putCfi(values).putNote(values)
						.putColor(values).putRegistrationAt(values)
						.putUpdatedAt(values).putAnnotationKey(values);
				annotation.setDbId(db.insert(TABLE_NAME, null, values));
				if (annotation.getDbId() != -1)
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Rewrites every column of the row whose _id equals dbId. Returns true whenever no exception
	 * occurs, even if dbId matches no row, so the result does not show whether anything changed.
	 */
	public static boolean updateAnnotation(SQLiteDatabase db,
			Annotation annotation) {
		try {
			ContentValues values = new ContentValues();
			annotation.putId(values).putContentId(values).putType(values)
					.putSelectedText(values).putCfi(values).putNote(values)
					.putColor(values).putRegistrationAt(values)
					.putUpdatedAt(values).putAnnotationKey(values);
			db.update(TABLE_NAME, values, "_id =?",
					new String[] { String.valueOf(annotation.getDbId()) });
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean insertOrUpdateAnnotation(SQLiteDatabase db,
			Annotation annotation) {
		try {
			// The choice is made by id, but the update then targets dbId, so an object without a
			// dbId takes the matching row's dbId first.
			Annotation existItem = getAnnotation(db, annotation.getId());
			// When no row holds this id the call falls to insertAnnotation, which repeats the same
			// lookup.
			if (existItem == null) {
				return insertAnnotation(db, annotation);
			} else {
				if (annotation.getDbId() == -1)
					annotation.setDbId(existItem.getDbId());
				return updateAnnotation(db, annotation);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Deletes by dbId; like updateAnnotation it reports true unless an exception is thrown,
	 * whatever the number of rows removed.
	 */
	public static boolean deleteAnnotation(SQLiteDatabase db,
			Annotation annotation) {
		try {
			db.delete(TABLE_NAME, "_id =?",
					new String[] { String.valueOf(annotation.getDbId()) });
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Removes every annotation row of one content id.
	 */
	public static boolean deleteAnnotations(SQLiteDatabase db,
			String contentId) {
		try {
			db.delete(TABLE_NAME, C_CONTENT_ID + " =?",
					new String[] { contentId });
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	

	/**
	 * This field order is the contract that the Parcel constructor reads back.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		super.writeToParcel(parcel, flags);
		parcel.writeLong(dbId);
		parcel.writeLong(id);
		parcel.writeString(contentId);
		parcel.writeString(type);
		parcel.writeString(selectedText);
		parcel.writeString(cfi);
		parcel.writeString(note);
		parcel.writeInt(color);
		parcel.writeInt(registrationAt);
		parcel.writeInt(updatedAt);
		parcel.writeString(annotationKey);
	}
	
	/**
	 * Lets Android rebuild an Annotation from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Annotation> CREATOR = new Parcelable.Creator<Annotation>()
	{
		public Annotation createFromParcel(Parcel in)
		{
			return new Annotation(in);
		}

		public Annotation[] newArray(int size)
		{
			return new Annotation[size];
		}
	};

	/**
	 * Copies the EpubAnnotation's data in. Only the three known types set type, and any other type
	 * leaves the previous value. A null cfi becomes an empty string. dbId, id, contentId and both
	 * times are left untouched, so a caller must set them before saving.
	 */
	public Annotation update(EpubAnnotation epubAnnotation) {
		if (epubAnnotation.getType() == EpubAnnotation.Type.HIGHLIGHT) {
			this.type = "Highlight";
		} else if (epubAnnotation.getType() == EpubAnnotation.Type.STRIKE) {
			this.type = "Strike";
		} else if (epubAnnotation.getType() == EpubAnnotation.Type.UNDERLINE) {
			this.type = "Underline";
		}
		this.selectedText = epubAnnotation.getSelectedText();

		if (epubAnnotation.getCfi() == null) {
			this.cfi = "";
		} else {
			this.cfi = epubAnnotation.getCfi().toString();
		}
		this.note = epubAnnotation.getNote();
		this.color = epubAnnotation.getColor();
		this.annotationKey = epubAnnotation.getKey();
		this.epubAnnotation = epubAnnotation;
		return this;
	}

	public long getDbId() {
		return dbId;
	}

	public Annotation setDbId(long dbId) {
		this.dbId = dbId;
		return this;
	}

	/**
	 * Reads the autoincrement _id column, not the id column.
	 */
	public Annotation setDbId(Cursor cursor) {
		dbId = getLongColumn(cursor, "_id");
		return this;
	}

	public long getId() {
		return id;
	}

	public Annotation setId(long id) {
		this.id = id;
		return this;
	}

	public Annotation setId(Cursor cursor) {
		id = getLongColumn(cursor, C_ID);
		return this;
	}

	public Annotation putId(ContentValues values) {
		values.put(C_ID, id);
		return this;
	}

	public String getContentId() {
		return contentId;
	}

	public Annotation setContentId(String contentId) {
		this.contentId = contentId;
		return this;
	}

	public Annotation setContentId(Cursor cursor) {
		contentId = getStringColumn(cursor, C_CONTENT_ID);
		return this;
	}

	public Annotation putContentId(ContentValues values) {
		values.put(C_CONTENT_ID, contentId);
		return this;
	}

	public String getType() {
		return type;
	}

	public Annotation setType(String type) {
		this.type = type;
		return this;
	}

	public Annotation setType(Cursor cursor) {
		type = getStringColumn(cursor, C_TYPE);
		return this;
	}

	public Annotation putType(ContentValues values) {
		values.put(C_TYPE, type);
		return this;
	}

	public String getSelectedText() {
		return selectedText;
	}

	public Annotation setSelectedText(String selectedText) {
		this.selectedText = selectedText;
		return this;
	}

	public Annotation setSelectedText(Cursor cursor) {
		selectedText = getStringColumn(cursor, C_SELECTED_TEXT);
		return this;
	}

	public Annotation putSelectedText(ContentValues values) {
		values.put(C_SELECTED_TEXT, selectedText);
		return this;
	}

	public String getCfi() {
		return cfi;
	}

	public Annotation setCfi(String cfi) {
		this.cfi = cfi;
		return this;
	}

	public Annotation setCfi(Cursor cursor) {
		cfi = getStringColumn(cursor, C_CFI);
		return this;
	}

	public Annotation putCfi(ContentValues values) {
		values.put(C_CFI, cfi);
		return this;
	}

	public String getNote() {
		return note;
	}

	public Annotation setNote(String note) {
		this.note = note;
		return this;
	}

	public Annotation setNote(Cursor cursor) {
		note = getStringColumn(cursor, C_NOTE);
		return this;
	}

	public Annotation putNote(ContentValues values) {
		values.put(C_NOTE, note);
		return this;
	}

	public int getColor() {
		return color;
	}

	public Annotation setColor(int color) {
		this.color = color;
		return this;
	}

	public Annotation setColor(Cursor cursor) {
		color = getIntColumn(cursor, C_COLOR);
		return this;
	}

	public Annotation putColor(ContentValues values) {
		values.put(C_COLOR, color);
		return this;
	}

	public int getRegistrationAt() {
		return registrationAt;
	}

	public Annotation setRegistrationAt(int registerationAt) {
		registrationAt = registerationAt;
		return this;
	}

	public Annotation setRegistrationAt(Cursor cursor) {
		registrationAt = getIntColumn(cursor, C_REGISTRATION_AT);
		return this;
	}

	public Annotation putRegistrationAt(ContentValues values) {
		values.put(C_REGISTRATION_AT, registrationAt);
		return this;
	}

	@Override
	public int getUpdatedAt() {
		return updatedAt;
	}

	public Annotation setUpdatedAt(int updatedAt) {
		this.updatedAt = updatedAt;
		return this;
	}

	public Annotation setUpdatedAt(Cursor cursor) {
		updatedAt = getIntColumn(cursor, C_UPDATED_AT);
		return this;
	}

	public Annotation putUpdatedAt(ContentValues values) {
		values.put(C_UPDATED_AT, updatedAt);
		return this;
	}

	public String getAnnotationKey() {
		return annotationKey;
	}

	public Annotation setAnnotationKey(String annotationKey) {
		this.annotationKey = annotationKey;
		return this;
	}

	public Annotation setAnnotationKey(Cursor cursor) {
		annotationKey = getStringColumn(cursor, C_ANNOTATION_KEY);
		return this;
	}

	public Annotation putAnnotationKey(ContentValues values) {
		values.put(C_ANNOTATION_KEY, annotationKey);
		return this;
	}

	/**
	 * These UserData views reuse fields: the title is the selected text and the detail is the
	 * note.
	 */
	@Override
	public String getTitle() {
		return selectedText;
	}

	@Override
	public String getDetail() {
		return note;
	}

	/**
	 * Always 0, since an annotation carries no page number here.
	 */
	@Override
	public int getPage() {
		return 0;
	}
	
	/**
	 * Returns the Book set by setContent, or null when none was set.
	 */
	@Override
	public Book getBook() {
		return content;
	}

	public Annotation setContent(Book content) {
		this.content = content;
		return this;
	}

	public EpubAnnotation getEpubAnnotation() {
		return epubAnnotation;
	}

	public Annotation setEpubAnnotation(EpubAnnotation epubAnnotation) {
		this.epubAnnotation = epubAnnotation;
		return this;
	}
}
