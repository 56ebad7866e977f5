/*
 * Shows a menu for a text selection with copy, highlight, memo and search buttons; each click
 * forwards its button kind and the annotation last passed to setEpubAnnotation to one listener. No
 * button changes the annotation here, so a null annotation is simply passed on to the listener.
 * hideAnnotationMenu removes the highlight and memo buttons, leaving copy and search.
 */
package com.mileno.B2BLib.ebook0010.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.mitabex.epub.model.EpubAnnotation;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.base.BaseViewGroup;

public class ViewerSelectionMenu extends BaseViewGroup {
    
    /**
     * The kind of button pressed, passed to the listener so one callback serves all four buttons.
     */
    public static enum ButtonType {
        COPY,
        HIGHLIGHT,
        MEMO,
        SEARCH,
    }
    
    /**
     * Gets the annotation as held at click time; it is null before setEpubAnnotation is called or
     * after clear.
     */
    public static interface SelectionListener {
        public void onButtonClick(ButtonType type, EpubAnnotation annotation);
    }

    private EpubAnnotation epubAnnotation;
    private SelectionListener listener;
    
    private Button copyButton;
    private Button highlightButton;
    private Button memoButton;
    private Button searchButton;
    
    public ViewerSelectionMenu(Context context) {
        super(context);
        init();
    }
    
    public ViewerSelectionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public ViewerSelectionMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Inflates the layout and binds each of the four buttons; a click while no listener is set
     * does nothing.
     */
    private void init() {
        inflate(R.layout.view_selectionmenu);

        this.copyButton = (Button) fv(R.id.button_copy);
        this.copyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onButtonClick(ButtonType.COPY, epubAnnotation);
            }
        });
        
        this.highlightButton = (Button) fv(R.id.button_highlight);
        this.highlightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onButtonClick(ButtonType.HIGHLIGHT, epubAnnotation);
            }
        });
        
        this.memoButton = (Button) fv(R.id.button_memo);
        this.memoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onButtonClick(ButtonType.MEMO, epubAnnotation);
            }
        });

        this.searchButton = (Button) fv(R.id.button_search);
        this.searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onButtonClick(ButtonType.SEARCH, epubAnnotation);
            }
        });
    }

    /**
     * Uses GONE rather than INVISIBLE so the hidden buttons take no layout space.
     */
    public void hideAnnotationMenu() {
        this.highlightButton.setVisibility(GONE);
        this.memoButton.setVisibility(GONE);
    }
    
    public void setEpubAnnotation(EpubAnnotation epubAnnotation) {
        this.epubAnnotation = epubAnnotation;
    }
    
    /**
     * Drops the held annotation so later clicks report null to the listener.
     */
    public void clear() {
        this.epubAnnotation = null;
    }
    
    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }
    
}
