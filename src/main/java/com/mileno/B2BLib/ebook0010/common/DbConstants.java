/*
 * Holds the table names and column-name strings for the app's local database as constants, with
 * one group per table: book, bookmark, diary, notice, EPUB paging info and company info. Several
 * constants in different groups share the same string, so each group's prefix, not the value,
 * tells which table a name belongs to.
 */
package com.mileno.B2BLib.ebook0010.common;

/**
 * Database관련 상수 클래스
 * 
 */
public class DbConstants {
    /**
     * The private constructor keeps the class from being instantiated, so its members are reached
     * only as static constants.
     */
    private DbConstants() {
    }
    
    /**
     * 모든 테이블에 존재하는 idx 상수문자열
     */
    public static final String ROW_ID                            = "_id";

    /**
     * BOOK 테이블 상수
     */
    public static final String TABLE_BOOK                        = "book";
    
    /**
     * Columns of the book table start here; the BOOK_ prefix is on the Java name only, so most
     * stored names such as "title" or "author" carry no table prefix.
     */
    public static final String BOOK_ID                           = "book_id";
    public static final String BOOK_DETAIL_ID                    = "book_detail_id";
    public static final String BOOK_TITLE                        = "title";
    public static final String BOOK_AUTHOR                       = "author";
    public static final String BOOK_PUBLISHER                    = "publisher";
    public static final String BOOK_SECRET_TITLE                 = "secret_title";
    
    /**
     * The product, type and status columns are stored under bare generic names, which the diary
     * table also reuses for its own "type" column.
     */
    public static final String BOOK_PRODUCT                      = "product";
    public static final String BOOK_TYPE                         = "type";
    public static final String BOOK_STATUS                       = "status";
    
    /**
     * Reading-state columns: opened, hidden and favorite.
     */
    public static final String BOOK_OPENED                       = "opened";
    public static final String BOOK_HIDDEN                       = "hidden";
    public static final String BOOK_FAVORITE                     = "favorite";
    
    /**
     * Thumbnail and detail-image data are each split into three columns (path, size and
     * extension), the same pattern the book file columns use below.
     */
    public static final String BOOK_THUMBNAIL_PATH               = "thumbnail_path";
    public static final String BOOK_THUMBNAIL_SIZE               = "thumbnail_size";
    public static final String BOOK_THUMBNAIL_EXT                = "thumbnail_ext";
    public static final String BOOK_DETAIL_IMAGE_PATH            = "detail_image_path";
    public static final String BOOK_DETAIL_IMAGE_SIZE            = "detail_image_size";
    public static final String BOOK_DETAIL_IMAGE_EXT             = "detail_image_ext";
    
    /**
     * Book file path and extension; FileUtil.downloadFile reads the book's file path as the
     * download URL and its extension to name the saved file.
     */
    public static final String BOOK_FILE_PATH                    = "file_path";
    public static final String BOOK_FILE_SIZE                    = "file_size";
    public static final String BOOK_FILE_EXT                     = "file_ext";
    
    /**
     * These columns hold the book's link and its three introduction texts, plus "contents_pv",
     * whose name is kept exactly as spelled.
     */
    public static final String BOOK_LINK_URL                     = "link_url";
    public static final String BOOK_INTRODUCTION_BOOK            = "introduction_book";
    public static final String BOOK_INTRODUCTION_AUTHOR          = "introduction_author";
    public static final String BOOK_INTRODUCTION_CONTENTS        = "introduction_contents";
    public static final String BOOK_CONTENTS_PV                  = "contents_pv";
    
    /**
     * Time columns for ownership, due date, reading time and most recent read; DateUtil works with
     * times as "yyyy-MM-dd HH:mm:ss" strings.
     */
    public static final String BOOK_OWNED_TIME                   = "owned_time";
    public static final String BOOK_DUE_TIME                     = "due_time";
    public static final String BOOK_READING_TIME                 = "reading_time";
    public static final String BOOK_RECENT_READ_TIME             = "recent_read_time";
    
    /**
     * The comcode and the two review columns, for media and publisher, are stored beside the book
     * row.
     */
    public static final String BOOK_COMCODE                      = "comcode";
    public static final String BOOK_REVIEW_MEDIA                 = "review_media";
    public static final String BOOK_REVIEW_PUBLISHER             = "review_publisher";
    
    /**
     * Bookkeeping timestamps; "updated_time", "created_time" and "last_sync_time" are also reused
     * by the diary table.
     */
    public static final String BOOK_LAST_SYNC_TIME               = "last_sync_time";
    public static final String BOOK_UPDATED_TIME                 = "updated_time";
    public static final String BOOK_CREATED_TIME                 = "created_time";
    
    /**
     * History columns keep a separate chapter, percentage and reading time from the
     * current-position columns that follow.
     */
    public static final String BOOK_HISTORY_CHAPTER              = "history_chapter";
    public static final String BOOK_HISTORY_PERCENTAGE           = "history_percentage";
    public static final String BOOK_HISTORY_READINGTIME          = "history_readingtime";
    
    /**
     * The current chapter and percentage sit beside a total percentage, and the bookmark table
     * stores "total_percentage" under the same name.
     */
    public static final String BOOK_CURRENT_CHAPTER              = "current_chapter";
    public static final String BOOK_CURRENT_PERCENTAGE           = "current_percentage";
    public static final String BOOK_TOTAL_PERCENTAGE             = "total_percentage";
    
    /**
     * Total page count of the book.
     */
    public static final String BOOK_TOTAL_PAGES                  = "total_pages";
    
    /**
     * Unlike most book columns, the style columns carry a "book_style_" prefix inside the stored
     * name itself.
     */
    public static final String BOOK_STYLE_FONT_SIZE              = "book_style_font_size";
    public static final String BOOK_STYLE_FONT_FAMILY            = "book_style_font_family";
    public static final String BOOK_STYLE_LINE_HEIGHT            = "book_style_line_height";
    
    /**
     * BOOKMARK 테이블 상수 
     */
    public static final String TABLE_BOOKMARK                    = "bookmark";
    
    /**
     * Bookmark columns repeat "book_id" and "book_detail_id" with the same values as the book
     * table, so a bookmark row is linked by matching those strings.
     */
    public static final String BOOKMARK_ID                       = "bookmark_id";
    public static final String BOOKMARK_BOOK_ID                  = "book_id";
    public static final String BOOKMARK_BOOK_DETAIL_ID           = "book_detail_id";
    public static final String BOOKMARK_CHAPTER                  = "chapter";
    public static final String BOOKMARK_CURRENTITEMREF           = "currentitemref";
    public static final String BOOKMARK_PERCENTAGE               = "percentage";
    public static final String BOOKMARK_PAGE                     = "page";
    public static final String BOOKMARK_TOTAL_PERCENTAGE         = "total_percentage";
    public static final String BOOKMARK_CREATED_TIME             = "created_time";
    
    /**
     * DIARY 테이블 상수
     */
    public static final String TABLE_DIARY                       = "diary";
    
    /**
     * Diary columns also reuse "book_id" and "book_detail_id", and add a group key and the insert
     * and delete flag columns.
     */
    public static final String DIARY_ID                          = "diary_id";
    public static final String DIARY_BOOK_ID                     = "book_id";
    public static final String DIARY_BOOK_DETAIL_ID              = "book_detail_id";
    public static final String DIARY_GROUP_KEY                   = "diary_group_key";
    public static final String DIARY_TYPE                        = "type";
    public static final String DIARY_TITLE                       = "title";
    public static final String DIARY_CONTENTS                    = "contents";
    public static final String DIARY_PERCENTAGE                  = "percentage";
    public static final String DIARY_CREATED_TIME                = "created_time";
    public static final String DIARY_UPDATED_TIME                = "updated_time";
    public static final String DIARY_LAST_SYNC_TIME              = "last_sync_time";
    public static final String DIARY_INSERT_FLAG                 = "diary_insert_flag";
    public static final String DIARY_DELETE_FLAG                 = "diary_delete_flag";
    
    /**
     * NOTICE 테이블 상수
     */
    public static final String TABLE_NOTICE                      = "notice";
    
    /**
     * Notice title and contents share the strings "title" and "contents" with the book and diary
     * tables.
     */
    public static final String NOTICE_ID                         = "notice_id";
    public static final String NOTICE_TITLE                      = "title";
    public static final String NOTICE_CONTENTS                   = "contents";
    
    /**
     * The Java names differ from the stored names here, for example NOTICE_PRIVATE is "private_yn"
     * and NOTICE_MODE is "edit_mode".
     */
    public static final String NOTICE_YN                         = "notice_yn";
    public static final String NOTICE_PRIVATE                    = "private_yn";
    public static final String NOTICE_MODE                       = "edit_mode";
    
    /**
     * EPUB paging정보 테이블 상수
     */
    public static final String TABLE_EPUB_PAGING_INFO            = "epub_paging_info";
    
    /**
     * Paging-info rows are keyed by "book_id" together with the layout settings (padding, font,
     * line height, columns, orientation) that a stored page count depends on.
     */
    public static final String EPUB_PAGING_INFO_BOOK_ID          = "book_id";
    public static final String EPUB_PAGING_INFO_PADDING          = "padding";
    public static final String EPUB_PAGING_INFO_FONT_SIZE        = "font_size";
    public static final String EPUB_PAGING_INFO_FONT_TYPE        = "font_type";
    public static final String EPUB_PAGING_INFO_LINE_HEIGHT      = "line_height";
    public static final String EPUB_PAGING_INFO_COLUMNS_COUNT    = "columns_count";
    public static final String EPUB_PAGING_INFO_ORIENTATION      = "orientation";
    public static final String EPUB_PAGING_INFO_PAGES            = "pages";
    
    /**
     * COMPANY_INFO 테이블 상수
     */
    public static final String TABLE_COMPANY_INFO       			 = "company_info";
    
    /**
     * Company info columns all carry the "company_" prefix in the stored name.
     */
    public static final String COMPANY_CODE                  		 = "company_code";
    public static final String COMPANY_NAME                 		 = "company_name";
    public static final String COMPANY_YN                     		 = "company_yn";
    /**
     * COMPANY_IMG maps to the column "company_logo", not "company_img".
     */
    public static final String COMPANY_IMG                      	 = "company_logo";
    /**
     * The stored name is "company_loption", kept exactly as spelled.
     */
    public static final String COMPANY_LOPTION                       = "company_loption";
}
