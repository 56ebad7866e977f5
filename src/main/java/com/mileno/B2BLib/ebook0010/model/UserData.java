/*
 * Common view of user-created items that expose a detail, an update time in integer form, a book,
 * a title and a page, plus shared comparators for sorting lists of them. Each concrete comparator
 * first calls the base compare, which places null items last, and only continues when that returns
 * 0. It then orders either by book title or by update time, using further keys to break ties. The
 * four constants are shared static instances built with a direction flag.
 */
package com.mileno.B2BLib.ebook0010.model;

import java.util.Comparator;

public interface UserData {

    String getDetail();

    int getUpdatedAt();

    Book getBook();

    String getTitle();

    int getPage();

    public static UserDataComparator COMPARATOR_CONTENT_TITLE_ASC = new ContentTitleComparator(true);
    public static UserDataComparator COMPARATOR_CONTENT_TITLE_DESC = new ContentTitleComparator(false);
    public static UserDataComparator COMPARATOR_UPDATED_AT_ASC = new UpdatedAtComparator(true);
    public static UserDataComparator COMPARATOR_UPDATED_AT_DESC = new UpdatedAtComparator(false);

    public static class UserDataComparator extends BaseComparator implements Comparator<UserData> {

        UserDataComparator(boolean asc) {
            super(asc);
        }

        @Override
        public int compare(UserData lhs, UserData rhs) {
            // A null item sorts after a non-null one whatever the direction. When both are null or
            // both are non-null it returns 0, so the subclass goes on to compare the contents.
            if (lhs == null && rhs != null) {
                return 1;
            } else if (rhs == null && lhs != null) {
                return -1;
            }
            return 0;
        }

        /**
         * Both items must have a non-null book here, since getBook() is dereferenced without a
         * check.
         */
        protected final int compareId(UserData lhs, UserData rhs) {
            return compareLong(lhs.getBook().getBookId(), rhs.getBook().getBookId(), false);
        }
    }

    public static class ContentTitleComparator extends UserDataComparator {

        ContentTitleComparator(final boolean asc) {
            super(asc);
        }

        @Override
        public int compare(UserData lhs, UserData rhs) {
            int result = super.compare(lhs, rhs);
            if (result != 0) {
                return result;
            }
            // Items with a book and items without one are separated first, with the sign scaled by
            // the inherited asc value, so the direction decides which group comes first.
            if (lhs.getBook() == null && rhs.getBook() != null) {
                return -1 * asc;
            } else if (rhs.getBook() == null && lhs.getBook() != null) {
                return 1 * asc;
            }
            // When lhs has no book at this point, rhs has none either, because the mismatched
            // cases have already returned, so the two count as equal titles.
            result = lhs.getBook() == null ? 0 : compareString(lhs.getBook().getTitle(), rhs.getBook().getTitle(), false);
            if (result != 0) {
                return result;
            }
            // For equal titles, ties are broken by update time with both values negated and scaled
            // by asc.
            return compareInt(
                    -1 * asc * lhs.getUpdatedAt(),
                    -1 * asc * rhs.getUpdatedAt(),
                    false
            );
        }
    }

    public static class UpdatedAtComparator extends UserDataComparator {

        UpdatedAtComparator(final boolean asc) {
            super(asc);
        }

        @Override
        public int compare(UserData lhs, UserData rhs) {
            int result = super.compare(lhs, rhs);
            if (result != 0) {
                return result;
            }
            int updatedAtASec = lhs.getUpdatedAt();
            int updatedAtBSec = rhs.getUpdatedAt();
            result = compareInt(updatedAtASec, updatedAtBSec, false);
            if (result != 0) {
                return result;
            }
            // Tie on update time: an item without a book goes after one with a book, and two
            // bookless items are equal. Only when both have books does the comparison fall through
            // to the book id.
            if (lhs.getBook() == null) {
                return rhs.getBook() == null ? 0 : 1;
            } else if (rhs.getBook() == null) {
                return -1;
            }
            return compareId(lhs, rhs);
        }
    }
}
