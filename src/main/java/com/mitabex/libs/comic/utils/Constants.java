/*
 * Shared string key and mode codes, with the on mode as 0 and the off mode as 1.
 */
package com.mitabex.libs.comic.utils;

public interface Constants {

    public static final String FROM_BOOKMARK = "FROM_BOOKMARK";

    public static final int AUTO_ROTATION_ON_MODE = 0;
    public static final int AUTO_ROTATION_OFF_MODE = 1;

    public static final int BOOKMARK_ON_MODE = 0;
    public static final int BOOKMARK_OFF_MODE = 1;
}
