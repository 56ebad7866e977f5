/*
 * Shows a footnote's HTML in a popup WebView and resizes the popup to the height of the rendered
 * note. setNoteref wraps the note in a styled page, stores it with a base URL and posts LOAD_DATA.
 * Each later step runs on the handler's thread: the WebView finishes loading, the ON_PAGE_FINISHED
 * step runs a script that measures the note, and the pubtree bridge posts the height back as
 * JS_SET_WINDOW_HEIGHT. The popup height is then set from that measurement. baseUrl and data are
 * the state shared between setNoteref and the handler.
 */
package com.mileno.B2BLib.ebook0010.fragment;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.mileno.B2BLib.ebook0010.R;

import java.lang.ref.WeakReference;

public class ViewerNoterefPopupWindow extends PopupWindow {
    /**
     * Message codes for MyHandler; each one is a step of the load, measure and resize chain.
     */
    private static final int ON_PAGE_FINISHED = 0;
    private static final int JS_SET_WINDOW_HEIGHT = 1;
    private static final int LOAD_DATA = 2;

    private WebView webView;
    private ImageButton          closeButton;
    private Listener             listener;
    private MyHandler            handler;

    private Rect selectionRect = new Rect();

    /**
     * Written by setNoteref and read only when LOAD_DATA is handled, so a second setNoteref before
     * that message runs replaces what gets loaded.
     */
    private String baseUrl;
    private String data;

    public interface Listener {
        void onLoaded();
    }

    public ViewerNoterefPopupWindow(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(R.layout.fragment_viewer_noteref_popup, null);
        setBackgroundDrawable(null);

        // The no-argument Handler binds to the Looper of the constructing thread, so loading,
        // measuring and resizing all run there.
        handler = new MyHandler(this);

        webView = (WebView) contentView.findViewById(R.id.webview_noteref);
        // JavaScript must be on, because the height is measured by a javascript: URL that reports
        // back through the pubtree bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Measurement waits for this callback, since the note's box has no final height
                // until the page has loaded.
                handler.sendEmptyMessage(ON_PAGE_FINISHED);
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        // Registered as "pubtree", so the page reaches this object as window.pubtree, the name the
        // measuring script calls.
        webView.addJavascriptInterface(new Object() {
            // Called by the page on the JavaBridge thread with the content's height in CSS pixels;
            // the popup is sized on the handler's thread.
            @JavascriptInterface
            public void setWindowHeight(float height) {
                // The float is boxed into msg.obj as a Float, and the handler casts it back.
                handler.obtainMessage(JS_SET_WINDOW_HEIGHT, height).sendToTarget();
            }
        }, "pubtree");

        closeButton = (ImageButton)contentView.findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        setContentView(contentView);
        // These are starting sizes in pixels; only the height is later replaced by the measured
        // value.
        setWidth(600);
        setHeight(200);

        setFocusable(true);
        setOutsideTouchable(true);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * The note is placed as raw HTML inside the div with id pubtree_sekim; the measuring script
     * looks up that id, so renaming it stops the resizing.
     */
    public void setNoteref(String noteref, String path, Rect rect) {
        data = "<!doctype html><html style=\"margin:0px;padding:0px;\"><head><style type=\"text/css\">\n" +
                "/*<![CDATA[*/\n" +
                "body, div, p, span, h1, h2, h3 {\n" +
                "font-family: \"sans-serif\";\n" +
                "font-size: " + "14px" + ";\n" +
                "line-height: 1.6;\n" +
                "word-break: break-word;\n" +
                "}\n" +
                "/*]]>*/\n" +
                "</style>\n" +
                "<meta charset=\"utf-8\"><title>noteref</title></head>" +
                "<body style=\"margin:0px;padding:0px;\">" +
                "<div id=\"pubtree_sekim\" style=\"width:auto;position:absolute;left:0;top:0;padding:20px\">" +
                noteref +
                "</div></body></html>";

        // base URL is the path without its fragment
        int hashIndex = TextUtils.isEmpty(path) ? -1 : path.indexOf("#");
        // For example, "OEBPS/ch1.xhtml#n3" gives "OEBPS/ch1.xhtml", and a null or empty path
        // gives "". Relative links and images in the note resolve against this base.
        baseUrl = TextUtils.isEmpty(path) ? "" : (hashIndex < 0 ? path : path.substring(0, hashIndex));

        // Loading is posted rather than done inline, so it runs on the handler's thread after any
        // messages already queued.
        handler.sendEmptyMessage(LOAD_DATA);

    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Static with a weak reference, so queued messages do not keep the popup reachable; once it is
     * collected, messages are dropped.
     */
    private static class MyHandler extends Handler {

        private WeakReference<ViewerNoterefPopupWindow> ref;
        MyHandler(ViewerNoterefPopupWindow view) {
            ref = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ViewerNoterefPopupWindow view = ref.get();
            if (view == null) {
                return;
            }

            if (msg.what == ON_PAGE_FINISHED){
                // Reads the div's rendered height, which includes its 20px padding, and passes it
                // to the bridge's setWindowHeight.
                view.webView.loadUrl("javascript:" + "window.pubtree." + "setWindowHeight(document.getElementById('pubtree_sekim').getBoundingClientRect().height);");
            } else if (msg.what == JS_SET_WINDOW_HEIGHT) {
                // the close button above the content, whose CSS pixels are density-independent
                int height = view.closeButton.getLayoutParams().height
                        + Math.round((Float) msg.obj * view.webView.getResources().getDisplayMetrics().density);
                view.setHeight(height);
                // setHeight alone applies only to the next show, so a popup already on screen is
                // resized with update.
                if (view.isShowing()) {
                    view.update(view.getWidth(), height);
                }
            } else if (msg.what == LOAD_DATA) {
                view.webView.loadDataWithBaseURL(view.baseUrl, view.data, "text/html", "utf-8", null);
            }
        }
    }


}
