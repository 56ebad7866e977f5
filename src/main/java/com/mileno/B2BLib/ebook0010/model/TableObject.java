/*
 * Base class for rows loaded from a database Cursor, adding static helpers that read one typed
 * value from the cursor's current row by column name. Subclasses call these helpers while the
 * cursor is positioned on a row, and they still get Selectable's Parcel constructor through this
 * class.
 */
package com.mileno.B2BLib.ebook0010.model;

import android.database.Cursor;
import android.os.Parcel;

public class TableObject extends Selectable {
    public TableObject() {
    }

    public TableObject(Parcel in) {
        super(in);
    }

    /**
     * Looks up the column index by name on every call, so the named column must be in the cursor's
     * projection.
     */
    protected static int getIntColumn(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    /**
     * Reads an integer column as a boolean, so 0 gives false and any other value, for example 1 or
     * 2, gives true.
     */
    protected static boolean b(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndex(column)) != 0;
    }

    protected static long getLongColumn(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    protected static String getStringColumn(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    protected static float getFloatColumn(Cursor cursor, String column) {
        return cursor.getFloat(cursor.getColumnIndex(column));
    }
}
