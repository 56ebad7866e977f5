/*
 * A list row that shows a Book's cover, title, author, a time line chosen by page type, a rental
 * or gift label, and either a progress bar or a progress layout. setBook drives it all: it passes
 * the book to the embedded BookImageView as a thumbnail, fills the text views (hiding most of them
 * for hidden books), and finally picks between the bar and the layout by status. setProgress can
 * then move the bar on its own, without rebinding the rest.
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.common.DateUtil;
import com.mileno.B2BLib.ebook0010.common.StringUtil;
import com.mileno.B2BLib.ebook0010.model.Book;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BookInfoView extends LinearLayout {

    /**
     * Shared date format for the owned and created time lines. Joda formatters are immutable, so
     * one static instance serves every row.
     */
    private static final DateTimeFormatter formatter = DateTimeFormat
            .forPattern("yyyy. MM. dd");

    private static final int PROGRESS_BAR_MAX = 100;

    private BookImageView thumbnail;
    private TextView title;
    private TextView author;
    private TextView time;
    private View progressLayout;
    private ProgressBar progressBar;
    private ImageView product;
    private TextView description;

    public BookInfoView(Context context) {
        super(context);
        init();
    }

    public BookInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Shows the new badge whenever the book is unopened.
     */
    public void setBook(Book book, String pageType) {
        setBook(book, pageType, true);
    }

    public void setBook(Book book, String pageType, boolean showNew) {
        Resources resources = getContext().getResources();
        
        // The cover is always bound as a thumbnail with isCttViewer true, whatever the page type.
        thumbnail.setBook(book, true, true, showNew);

        // Hidden books show only the secret title. Author, time, product and description are
        // hidden but keep their old text, and the status switch below still runs.
        if (book.isHidden()) {
            title.setText(book.getSecretTitle());
            author.setVisibility(INVISIBLE);
            time.setVisibility(INVISIBLE);
            product.setVisibility(INVISIBLE);
            description.setVisibility(INVISIBLE);
        } else {
            title.setText(book.getTitle());
            author.setVisibility(VISIBLE);
            author.setText(book.getAuthor());
            time.setVisibility(VISIBLE);
            // pageType selects the time line: the recent read time as a relative string (or a
            // fixed message when it is empty), the owned time plus the product label, the created
            // time plus the download label, or blank for any other value.
            if ("recent_read_time".equals(pageType)) {
                if (StringUtil.isEmpty(book.getRecentReadTime())) {
                    time.setText(resources.getString(R.string.message_recent_read_time_null));
                } else {
                    time.setText(StringUtil.getDiffDateTimeString(resources,
                            book.getRecentReadTime(),
                            resources.getString(R.string.message_recent_read_time_book_shelf)));
                }
            } else if ("owned_time".equals(pageType)) {
                time.setText(DateUtil.toFormattedString(formatter, book.getOwnedTime()) + " " +
                        StringUtil.getBookProductString(resources, book.getProduct()));
            } else if ("created_time".equals(pageType)) {
                time.setText(DateUtil.toFormattedString(formatter, book.getCreatedTime()) + " " +
                        resources.getString(R.string.download));
            } else {
                time.setText("");
            }

            // Products 2 and 3 share the rent icon, product 1 gets the gift icon and fixed
            // presented text, and any other value hides both views.
            switch (book.getProduct()) {
                case 2:
                case 3:
                    product.setVisibility(VISIBLE);
                    description.setVisibility(VISIBLE);

                    // In the normal case the text becomes "<product> (<remaining>)": a product
                    // string P and a remaining string R give "P (R)". Overdue books, and books due
                    // at the fixed far-future sentinel, instead end up with a fixed literal label.
                    String productDesc = StringUtil.getBookProductString(resources, book.getProduct()) + " (";
                    if (book.isOverDue()) {
                        productDesc += StringUtil.getDiffDateTimeString(resources,
                                book.getDueTime(),
                                resources.getString(R.string.message_due_over));
                       productDesc = "대여만료";
                    } else {
                        if(book.getDueTime().equals("9999-12-31 23:59:59")) {
                            productDesc = "대여상품";
                        } else {
                            productDesc += StringUtil.getDiffDateTimeString(resources,
                                    book.getDueTime(),
                                    resources.getString(R.string.message_due_remain));
                            productDesc += ")";
                        }
                    }

                    product.setImageResource(R.drawable.cell_renticon);
                    description.setText(productDesc);
                    break;
                case 1:
                    product.setVisibility(VISIBLE);
                    description.setVisibility(VISIBLE);

                    product.setImageResource(R.drawable.cell_gifticon);
                    description.setText(R.string.product_presented);
                    break;
                default:
                    product.setVisibility(INVISIBLE);
                    description.setVisibility(INVISIBLE);
                    break;
            }
        }

        // Status 1 or 4 shows the bar at the book's progress and hides the progress layout; every
        // other status does the opposite. Both use INVISIBLE, so the row's layout does not shift.
        switch (book.getStatus()) {
            case 1:
            case 4:
                progressLayout.setVisibility(INVISIBLE);
                progressBar.setVisibility(VISIBLE);
                progressBar.setProgress(book.getProgress());
                break;
            default:
                progressLayout.setVisibility(VISIBLE);
                progressBar.setVisibility(INVISIBLE);
                break;
        }
        // ProgressBar clamps progress to its max, so progress values are read on a 0 to 100 scale.
        progressBar.setMax(PROGRESS_BAR_MAX);

    }


    /**
     * Moves only the bar; whether the bar or the layout is visible stays as the last setBook left
     * it.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the row layout into this view and caches its children; setBook expects every
        // one of them to be present.
        layoutInflater.inflate(R.layout.list_item_book_info, this, true);
        thumbnail = (BookImageView) findViewById(R.id.imageview);
        title = (TextView) findViewById(R.id.textview_title);
        author = (TextView) findViewById(R.id.textview_author);
        time = (TextView) findViewById(R.id.textview_time);
        progressLayout = findViewById(R.id.layout_progress);
        product = (ImageView) findViewById(R.id.imageview_product);
        description = (TextView) findViewById(R.id.textview_description);

        progressBar = (ProgressBar) findViewById(R.id.progressbar);
    }

}
