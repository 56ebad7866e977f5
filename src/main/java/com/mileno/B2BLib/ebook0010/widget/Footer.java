/*
 * Inflates the footer layout and wires two image buttons that open pages in the main web view
 * through Util.openMainWebView, passing a page name and null. The home button picks its page name
 * from the IS_ASP_SERVICE build flag, and the notice button always opens the notice page.
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mileno.B2BLib.ebook0010.BuildConfig;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.common.Util;

public class Footer extends FrameLayout {
    private ImageView homeButton;
    private ImageView noticeButton;


    public Footer(Context context) {
        super(context);
        init();
    }

    public Footer(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public Footer(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init();
    }

    private void init() {
        Resources resources = getContext().getResources();
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaching to this frame makes the inflated views its children, which the findViewById
        // calls below rely on.
        layoutInflater.inflate(R.layout.widget_footer_new, this, true);


        homeButton = (ImageView) findViewById(R.id.home);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is a build constant, so a given build always opens the same home page,
                // either main2 or main.
                if (BuildConfig.IS_ASP_SERVICE) {
                    Util.openMainWebView(getContext(), "main2", null);

                } else {
                    Util.openMainWebView(getContext(), "main", null);
                }



            }
        });
        noticeButton = (ImageView) findViewById(R.id.notice);
        noticeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Util.openMainWebView(getContext(), "notice", null);
            }

        });

    }

}
