/*
 * Provides static string helpers: null-aware reads from org.json values, an empty check, list
 * joining, and indent building. It also builds localized labels from string resources for relative
 * times, weekdays and book product types. Finally, it builds a search-result snippet with the
 * matched text colored. The label helpers catch exceptions raised inside their lookup and return
 * "" for codes they do not know. Because of this, callers get an empty string rather than null
 * from those paths.
 */
package com.mileno.B2BLib.ebook0010.common;

import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.mileno.B2BLib.ebook0010.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class StringUtil {
    /**
     * get String data from JSONObject.
     * if the key is not found or is null, returns null.
     *
     * @return value of the given key, or null.
     */
    public static String optString(JSONObject json, String key) {
        // isNull is true for a missing key and for JSON null alike, so both give null here instead
        // of the "" or "null" text that optString alone would return.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * get String data from JSONArray.
     * if the index is not found or is null, returns null.
     *
     * @return value at the given index, or null.
     */
    public static String optString(JSONArray json, int index) {
        return json.isNull(index) ? null : json.optString(index);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /*
     * Join ArrayList
     */
    public static String join(ArrayList<String> list, String delimiter) {
        // A null or empty list gives "" rather than null.
        if (list == null || list.isEmpty()) {
            return "";
        }
        Iterator<String> iter = list.iterator();
        // Seeding the builder with the first element puts the delimiter only between items, so [a,
        // b, c] with ", " gives "a, b, c".
        StringBuilder sb = new StringBuilder(iter.next());
        while (iter.hasNext()) {
            sb.append(delimiter).append(iter.next());
        }
        return sb.toString();
    }

    /*
     * get Diff date string
     */
    public static String getDiffDateTimeString(Resources res, String datetime,
                                               String format) {
        int[] datetimeParts = DateUtil.diffDateTime(datetime);
        try {
            // datetimeParts[0]: unit (0 second ... 6 year), datetimeParts[1]: amount
            switch (datetimeParts[0]) {
                case 0:
                    // The amount becomes {0} and the unit label {1} in format. For parts [2, 3],
                    // {0} is 3 and {1} is the hour label. A unit outside 0 to 6 falls through to
                    // "".
                    return MessageFormat.format(format, datetimeParts[1],
                            res.getString(R.string.second));
                case 1:
                    return MessageFormat.format(format, datetimeParts[1],
                            res.getString(R.string.minute));
                case 2:
                    return MessageFormat.format(format, datetimeParts[1],
                            res.getString(R.string.hour));
                case 3:
                    return MessageFormat.format(format, datetimeParts[1],
                            res.getString(R.string.day));
                case 4:
                    return MessageFormat.format(format, datetimeParts[1],
                            res.getString(R.string.week));
                case 5:
                    return MessageFormat.format(format, datetimeParts[1],
                            res.getString(R.string.month2));
                case 6:
                    return MessageFormat.format(format, datetimeParts[1],
                            res.getString(R.string.year));
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Get a description of the days of the week.
     */
    public static String getDayOfTheWeekString(Resources res, int dayOfTheWeek) {
        try {
            // Codes run from 1 for Monday to 7 for Sunday; any other value returns "".
            switch (dayOfTheWeek) {
                case 1:
                    return res.getString(R.string.monday);
                case 2:
                    return res.getString(R.string.tuesday);
                case 3:
                    return res.getString(R.string.wednesday);
                case 4:
                    return res.getString(R.string.thursday);
                case 5:
                    return res.getString(R.string.friday);
                case 6:
                    return res.getString(R.string.saturday);
                case 7:
                    return res.getString(R.string.sunday);
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Get presentation string
     */
    public static String getBookProductString(Resources res, int productType) {
        // Codes are 0 purchased, 1 presented, 2 rented and 3 flat rate; any other code returns "".
        if (productType == 0) {
            try {
                return res.getString(R.string.product_purchased);
            } catch (Exception ex) {
                return "";
            }
        } else if (productType == 1) {
            try {
                return res.getString(R.string.product_presented);
            } catch (Exception ex) {
                return "";
            }
        } else if (productType == 2) {
            try {
                return res.getString(R.string.product_rented);
            } catch (Exception ex) {
                return "";
            }
        } else if (productType == 3) {
            try {
                return res.getString(R.string.product_flat_rate);
            } catch (Exception ex) {
                return "";
            }
        }
        return "";
    }

    /**
     * Highlight search key of search result.
     */
    public static Spannable highlightTextWithEllipsis(String strBefore,
                                                      String strSearch, String strAfter, int limit, int color) {
        if (strBefore != null) {
            // Only the last limit characters before the match are kept, led by "...". With limit
            // 5, "abcdefgh" becomes "...defgh".
            if (strBefore.length() > limit) {
                strBefore = "..."
                        + strBefore.substring(strBefore.length() - limit);
            }
        } else {
            strBefore = "";
        }
        // Inside the character class, '|' is literal, so newlines, tabs and '|' characters all
        // become spaces.
        strBefore = strBefore.replaceAll("[\n|\\t]", " ");

        // A single replaceAll pass only halves a run of spaces, for example four spaces become
        // two, so the loop repeats until no double space is left.
        while (strBefore.contains("  ")) {
            strBefore = strBefore.replaceAll("  ", " ");
        }

        if (strAfter != null) {
            if (strAfter.length() > limit) {
                // Only the first limit characters after the match are kept, followed by "...".
                // Whitespace cleanup runs after the cut, so the kept text can end up shorter than
                // limit.
                strAfter = strAfter.substring(0, limit) + "...";
            }
        } else {
            strAfter = "";
        }

        strAfter = strAfter.replaceAll("[\n|\\t]", " ");
        while (strAfter.contains("  ")) {
            strAfter = strAfter.replaceAll("  ", " ");
        }

        String strTotal = strBefore + strSearch + strAfter;
        Spannable spanText = new SpannableString(strTotal);
        // The span starts right after the cleaned strBefore and covers exactly strSearch.
        // strSearch must not be null, because its length is read here.
        spanText.setSpan(new ForegroundColorSpan(color), strBefore.length(),
                strBefore.length() + strSearch.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanText;
    }

    /**
     * Get indent
     */
    public static String getIndent(int repeat, String indentStr) {
        // Builds by repeated concatenation: repeat 3 with two spaces gives six spaces, and a
        // repeat of zero or less gives "".
        String indent = "";
        for (int i = 0; i < repeat; i++) {
            indent += indentStr;
        }
        return indent;
    }

    private StringUtil() {
    }
}
