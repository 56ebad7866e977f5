/*
 * A cover widget that inflates a layered frame (cover image, title, type icon, blur overlay and
 * new badge) and fills it from a Book through setBook. For hidden books the cover is a lock
 * drawable. Otherwise, in service mode it is a file under the default path keyed by the book
 * detail id, and outside service mode it is the book's detail image path. After the cover, setBook
 * sets the type icon, the new badge, a fixed blur size and the fallback title, in that order.
 * Layout parameters are built once in init and swapped in on each call, depending on whether a
 * detail or a thumbnail cover is wanted.
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.common.StringUtil;
import com.mileno.B2BLib.ebook0010.common.Sync;
import com.mileno.B2BLib.ebook0010.common.Util;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.SharedPreferenceController;

import java.io.File;

public class BookImageView extends FrameLayout {

    private FrameLayout layoutFrame;
    private FrameLayout layoutShadow;
    private ScaledImageView bookImage;
    private TextView title;
    private ImageView typeImage;
    private ImageView blurImage;
    private ImageView newImage;
    /**
     * Prebuilt parameters reused by setBook; both new-badge parameter sets pin the badge to the
     * top left.
     */
    private LayoutParams detailImageFrameParams;
    private LayoutParams thumbnailFrameParams;
    private LayoutParams detailImageNewParams;
    private LayoutParams thumbnailNewParams;
    /**
     * Read on every setBook call to choose the service-mode cover source.
     */
    private SharedPreferenceController spController;

    public BookImageView(Context context) {
        super(context);
        init();
    }

    public BookImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BookImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Reports the cover image's scaled size, which setBook also uses as the title width.
     */
    public int getScaledWidth() {
        return bookImage.getScaledWidth();
    }

    public int getScaledHeight() {
        return bookImage.getScaledHeight();
    }

    /**
     * Shows the new badge whenever the book is unopened.
     */
    public void setBook(Book book, boolean isThumbnail,
            boolean isCttViewer) {
        setBook(book, isThumbnail, isCttViewer, true);
    }

    /**
     * Binds every sub-view for the book. In service mode an empty thumbnail file name shows the
     * no-thumbnail image. book.getThumbnailPath() must be non-null, since it is compared with
     * equals below.
     */
    public void setBook(Book book, boolean isThumbnail,
            boolean isCttViewer, boolean showNew) {

        // Detail covers swap in the detail frame parameters and the detail badge.
        if (!isThumbnail) {
            layoutFrame.setLayoutParams(detailImageFrameParams);
            if (book.isHidden()) {
                bookImage.setBackgroundResource(R.drawable.lockimage_detail);
            } else {
                if (spController.isServiceMode()) {
                    // The file name comes from the thumbnail URL. An extension is appended only if
                    // the name ends with neither the lower- nor the upper-case form of
                    // getThumbnailExt. Example: "cover" with ext "JPG" becomes "cover.JPG", while
                    // "cover.jpg" is left as is.
                    String fileName = Sync.getFilenameFromURL(book.getThumbnailPath());
                    if (StringUtil.isEmpty(fileName)) {
                        bookImage.setBackgroundResource(R.drawable.no_thumbnail_image);
                    } else {
                        if (!fileName.endsWith(book.getThumbnailExt().toLowerCase()) && !fileName.endsWith(book.getThumbnailExt().toUpperCase())) {
                            fileName += "." + book.getThumbnailExt();
                        }

                        // The per-book folder is created if missing. Drawable.createFromPath
                        // returns null for a file it cannot read, which leaves the cover with no
                        // background.
                        String path = Util.getDefaultPath() + book.getBookDetailId() + "/";
                        File pathFile = new File(path);

                        if (!pathFile.exists()) {
                            pathFile.mkdirs();
                        }

                        path += fileName;
                        bookImage.setBackgroundDrawable(Drawable.createFromPath(path));
                    }
                } else {
                    // Outside service mode the detail image path is used directly.
                    bookImage.setBackgroundDrawable(Drawable.createFromPath(book.getDetailImagePath()));
                }
            }
            newImage.setImageResource(R.drawable.newbook_detail);
            newImage.setLayoutParams(detailImageNewParams);
        } else {
            // Thumbnail covers follow the same source rules as the detail branch, including the
            // detail image path and the detail lock drawable, but they use the thumbnail badge.
            layoutFrame.setLayoutParams(thumbnailFrameParams);

            if (book.equals(null)) {
                Log.i("BookImageView", "Null");
                bookImage.setImageResource(R.drawable.lockimage_list, isThumbnail);
            } else {
                if (book.isHidden()) {
                    bookImage.setBackgroundResource(R.drawable.lockimage_detail);
                } else {
                    if (spController.isServiceMode()) {
                        String fileName = Sync.getFilenameFromURL(book.getThumbnailPath());
                        if (StringUtil.isEmpty(fileName)) {
                            bookImage.setBackgroundResource(R.drawable.no_thumbnail_image);
                        } else {
                            if (!fileName.endsWith(book.getThumbnailExt().toLowerCase()) && !fileName.endsWith(book.getThumbnailExt().toUpperCase())) {
                                fileName += "." + book.getThumbnailExt();
                            }

                            String path = Util.getDefaultPath() + book.getBookDetailId() + "/";
                            File pathFile = new File(path);

                            if (!pathFile.exists()) {
                                pathFile.mkdirs();
                            }

                            path += fileName;
                            bookImage.setBackgroundDrawable(Drawable.createFromPath(path));
                        }
                    } else {
                        bookImage.setBackgroundDrawable(Drawable.createFromPath(book.getDetailImagePath()));
                    }


                }
               
                newImage.setImageResource(R.drawable.newbook_thumb);
                newImage.setLayoutParams(thumbnailNewParams);
            }
        }


        // Type 2 shows the PDF icon and type 3 the audio icon. Any other type hides the icon with
        // INVISIBLE, which keeps its space in the layout.
        typeImage.setVisibility(View.VISIBLE);
        switch (book.getType()) {
            case 2:
                typeImage.setImageResource(R.drawable.booktype_icon_pdf);
                break;
            case 3:
                typeImage.setImageResource(R.drawable.booktype_icon_audio);
                break;
            default:
                typeImage.setVisibility(View.INVISIBLE);
                break;
        }

        // The badge shows only when showNew is set and the book has not been opened.
        if (showNew) {
            if (!book.isOpened()) {
                newImage.setVisibility(View.VISIBLE);
            } else {
                newImage.setVisibility(View.INVISIBLE);
            }
        } else {
            newImage.setVisibility(View.INVISIBLE);
        }

        // On every call the blur overlay is set to a fixed 80 by 100 pixels, reusing its existing
        // params object.
        LayoutParams lp = (LayoutParams) blurImage.getLayoutParams();
        lp.width = 80;
        lp.height = 100;
        blurImage.setLayoutParams(lp);

        // Book.isHidden 값이 true일 때 감추어지는 Secret book 처리
        if (book.isHidden() && !isThumbnail) {
            title.setVisibility(VISIBLE);
            title.setText(book.getSecretTitle());
            // The title width follows the cover's scaled width, so the secret title wraps within
            // the cover.
            title.setWidth(bookImage.getScaledWidth());
        } else {
            // 썸네일 이미지 사용하지 않는 책에 대한 처리
            if (book.getThumbnailPath().equals("")) {
                title.setVisibility(VISIBLE);
                if (!book.isHidden()) {
                    title.setText(book.getTitle());
                }
                title.setTextSize(7);
                title.setWidth(bookImage.getScaledWidth());
            } else {
                title.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the overlay's space, so hiding it does not shift the other
     * layers.
     */
    public void setBlurVisibility(boolean isVisible) {
        blurImage.setVisibility(isVisible ? VISIBLE
                : INVISIBLE);
    }

    private void init() {
        Resources resources = getContext().getResources();
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's views children of this frame, so the
        // findViewById lookups below can reach them.
        layoutInflater.inflate(R.layout.book_imageview_new, this, true);

        spController = new SharedPreferenceController(getContext().getApplicationContext());

        layoutFrame = (FrameLayout) findViewById(R.id.layout_frame);
        layoutShadow = (FrameLayout) findViewById(R.id.layout_shadow);
        bookImage = (ScaledImageView) findViewById(R.id.imageview_book);
        title = (TextView) findViewById(R.id.textview_secret_title);
        typeImage = (ImageView) findViewById(R.id.imageview_type);
        blurImage = (ImageView) findViewById(R.id.imageview_blur);
        newImage = (ImageView) findViewById(R.id.imageview_new);

        detailImageFrameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        thumbnailFrameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        detailImageNewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        detailImageNewParams.gravity = Gravity.TOP | Gravity.LEFT;
        thumbnailNewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        thumbnailNewParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

}
