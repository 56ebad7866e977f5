/*
 * Shows a web page from a URL in a popup WebView and resizes the popup to the height of the page's
 * element with id pubtree_sekim. setURL loads the page directly. When loading finishes, the
 * handler runs a script that measures the element and reports back through the pubtree bridge. The
 * handler then sets the height from the close button plus the scaled measurement. If the page has
 * no such element, getElementById returns null and the script fails, so the popup keeps its 200 px
 * height.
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

public class ViewerPopupWindow extends PopupWindow {
    /**
     * Message codes for MyHandler, one for each step of the measure-and-resize chain.
     */
    private static final int ON_PAGE_FINISHED = 0;
    private static final int JS_SET_WINDOW_HEIGHT = 1;
    private static final int LOAD_DATA = 2;

    private WebView webView;
    private ImageButton          closeButton;
    private Listener             listener;
    private MyHandler            handler;

    private Rect selectionRect = new Rect();

    private String baseUrl;
    private String data;

    public interface Listener {
        void onLoaded();
    }

    public ViewerPopupWindow(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(R.layout.fragment_viewer_popup, null);
        setBackgroundDrawable(null);

        // Bound to the constructing thread's Looper; every step of the resize chain runs on that
        // thread.
        handler = new MyHandler(this);

        webView = (WebView) contentView.findViewById(R.id.webview_noteref);
        // Required, because the height is read by a javascript: URL that calls the pubtree bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Measurement is deferred until the page has loaded, when the element's box has
                // its final size.
                handler.sendEmptyMessage(ON_PAGE_FINISHED);
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        // Exposed to the page as window.pubtree; the callback arrives off the main thread, so it
        // only posts a message.
        webView.addJavascriptInterface(new Object() {
            // Called by the page on the JavaBridge thread with the content's height in CSS pixels;
            // the popup is sized on the handler's thread.
            @JavascriptInterface
            public void setWindowHeight(float height) {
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
        // Starting size in pixels; the height is replaced after measurement, while the width stays
        // 600.
        setWidth(600);
        setHeight(200);

        setFocusable(true);
        setOutsideTouchable(true);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * A null or empty URL is ignored, and whatever was loaded before stays shown.
     */
    public void setURL(String url) {
        if (TextUtils.isEmpty(url)) {
        } else {
            webView.loadUrl(url);
        }

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Holds the popup weakly, so pending messages do nothing once the popup has been collected.
     */
    private static class MyHandler extends Handler {

        private WeakReference<ViewerPopupWindow> ref;
        MyHandler(ViewerPopupWindow view) {
            ref = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            ViewerPopupWindow view = ref.get();
            if (view == null) {
                return;
            }

            if (msg.what == ON_PAGE_FINISHED){
                // Calls back setWindowHeight with the element's height in CSS pixels.
                view.webView.loadUrl("javascript:" + "window.pubtree." + "setWindowHeight(document.getElementById('pubtree_sekim').getBoundingClientRect().height);");
            } else if (msg.what == JS_SET_WINDOW_HEIGHT) {
                // the close button above the content, whose CSS pixels are density-independent
                int height = view.closeButton.getLayoutParams().height
                        + Math.round((Float) msg.obj * view.webView.getResources().getDisplayMetrics().density);
                view.setHeight(height);
                // A showing popup needs update to change size; otherwise the new height applies on
                // the next show.
                if (view.isShowing()) {
                    view.update(view.getWidth(), height);
                }
            } else if (msg.what == LOAD_DATA) {
                view.webView.loadDataWithBaseURL(view.baseUrl, view.data, "text/html", "utf-8", null);
            }
        }
    }


}
