/*
 * Shows a menu for an existing annotation: five color buttons, a memo button and a delete button,
 * each reporting its click through one listener together with the annotation last passed to
 * setEpubAnnotation. The color buttons first write the highlight type and the chosen color into
 * that annotation and only then call the listener, so the listener sees the updated annotation. A
 * non-null annotation must be set before a color button is pressed, and clear drops the reference
 * again. The memo and delete buttons are shown or hidden as a pair.
 */
package com.mileno.B2BLib.ebook0010.viewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.mitabex.epub.model.EpubAnnotation;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.base.BaseViewGroup;
import com.mileno.B2BLib.ebook0010.model.Annotation;

public class ViewerAnnotationMenu extends BaseViewGroup {
    
    /**
     * Kinds of click passed to the listener; all five color buttons report HIGHLIGHT, so the
     * chosen color has to be read from the annotation itself.
     */
    public enum ButtonType {
        HIGHLIGHT,
        MEMO,
        DELETE_ANNOTATION,
    }
    
    /**
     * Receives the clicked button kind and the current annotation, which is null for the memo and
     * delete buttons if pressed before any annotation is set or after clear.
     */
    public interface AnnotationListener {
        void onButtonClick(ButtonType type, EpubAnnotation annotation);
    }
    
    /**
     * The annotation the buttons act on; color clicks change this object in place rather than
     * creating a new one.
     */
    private EpubAnnotation epubAnnotation;
    private AnnotationListener listener;
    private Annotation annotation;
    
    private Button writeEditMemoButton;
    private Button deleteAnnotationMenu;
    
    private Button yellowButton;
    private Button greenButton;
    private Button blueButton;
    private Button magentaButton;
    private Button redButton;
    
    
    public ViewerAnnotationMenu(Context context) {
        super(context);
        init();
    }
    
    public ViewerAnnotationMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public ViewerAnnotationMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Inflates the menu layout and wires each button; every looked-up id must exist in that
     * layout, since each result is cast to Button and given a click listener at once.
     */
    private void init() {
        inflate(R.layout.view_annotationmenu);

        this.yellowButton = (Button) fv(R.id.button_yellow);
        this.yellowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The annotation is updated before the listener runs; with no listener set, the
                // color change still happens and the click is otherwise ignored.
                onColorClick(r.c(getContext(), R.color.highlight_yellow));
                if (listener != null) listener.onButtonClick(ButtonType.HIGHLIGHT, epubAnnotation);
            }
        });

        this.greenButton = (Button) fv(R.id.button_green);
        this.greenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onColorClick(r.c(getContext(), R.color.highlight_green));
                if (listener != null) listener.onButtonClick(ButtonType.HIGHLIGHT, epubAnnotation);
            }
        });

        this.blueButton = (Button) fv(R.id.button_blue);
        this.blueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onColorClick(r.c(getContext(), R.color.highlight_blue));
                if (listener != null) listener.onButtonClick(ButtonType.HIGHLIGHT, epubAnnotation);
            }
        });

        this.magentaButton = (Button) fv(R.id.button_magenta);
        this.magentaButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onColorClick(r.c(getContext(), R.color.highlight_magenta));
                if (listener != null) listener.onButtonClick(ButtonType.HIGHLIGHT, epubAnnotation);
            }
        });
        this.redButton = (Button) fv(R.id.button_red);
        this.redButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onColorClick(r.c(getContext(), R.color.highlight_red));
                if (listener != null) listener.onButtonClick(ButtonType.HIGHLIGHT, epubAnnotation);
            }
        });

        // 메모 쓰기
        this.writeEditMemoButton = (Button) fv(R.id.button_add_memo);
        this.writeEditMemoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onButtonClick(ButtonType.MEMO, epubAnnotation);
            }
        });

        // 형광펜 삭제
        this.deleteAnnotationMenu = (Button) fv(R.id.button_delete_annotation);
        this.deleteAnnotationMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onButtonClick(ButtonType.DELETE_ANNOTATION, epubAnnotation);
            }
        });
        
    }
   
    /**
     * Memo and delete visibility are always set together here, which is why the getter below can
     * read the memo button alone.
     */
    public void setAnnotationButtonVisible(boolean visible) {
        this.writeEditMemoButton.setVisibility(visible ? VISIBLE: GONE);
        this.deleteAnnotationMenu.setVisibility(visible ? VISIBLE: GONE);
    }
    
    public boolean getAnnotationButtonVisible() {
        return writeEditMemoButton.getVisibility() == View.VISIBLE;
    }

    public void setEpubAnnotation(EpubAnnotation epubAnnotation) {
        this.epubAnnotation = epubAnnotation;
    }
    
    public EpubAnnotation getEpubAnnotation() {
        return epubAnnotation;
    }
    
    /**
     * After this, a color click would dereference null in onColorClick, so a new annotation must
     * be set before the menu is used again.
     */
    public void clear() {
        this.epubAnnotation = null;
    }
    
    public void setListener(AnnotationListener listener) {
        this.listener = listener;
    }
    
    /**
     * Overwrites the annotation's type with HIGHLIGHT and its color with the given value; the held
     * annotation must not be null.
     */
    private void onColorClick(int color) {
        this.epubAnnotation.setType(EpubAnnotation.Type.HIGHLIGHT);
        this.epubAnnotation.setColor(color);
    }
}
