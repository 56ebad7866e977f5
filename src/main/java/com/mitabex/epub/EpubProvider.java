/*
 * Contract for the component that serves EPUB content and assets over URLs: it converts paths to
 * and from content and asset URLs, exposes the EpubDB, and takes listeners for livebook variable
 * replacement and SD card references. EpubParserImpl needs the concrete EpubProviderImpl and uses
 * getDB and toContentUrl.
 */
package com.mitabex.epub;

import com.mitabex.util.LogUtil;

import java.io.OutputStream;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

public interface EpubProvider {
    /**
     * The version string with its dots removed gives "/242"; when LogUtil.DEBUG is true, the
     * current time in milliseconds is appended once, when the interface is initialised, so the
     * prefix changes on each process start.
     */
    String VERSION_PREFIX = "/" + "2.4.2".replaceAll("\\.", "") + (LogUtil.DEBUG ? String.valueOf(System.currentTimeMillis()) : "");
    /**
     * Built from VERSION_PREFIX, so it is "/namo_sdcard/242" when LogUtil.DEBUG is false.
     */
    String URI_PREFIX_SDCARD = "/namo_sdcard" + VERSION_PREFIX;

    void run() throws EpubException;

    void destroy();

    interface LivebookListener {
        String onLivebookVariableReplacementRequested(String variableKey);
    }

    interface SDCardReferenceListener {
        void handleSDCardReference(Request request, Response response, OutputStream output, String referencePath) throws Exception;
    }

    void setLivebookListener(LivebookListener livebookListener);

    void setSDCardReferenceListener(SDCardReferenceListener sdCardReferenceListener);

    EpubDB getDB();

    String getContentBaseUrl();

    String getAssetBaseUrl();

    boolean isContentUrl(String url);

    boolean isAssetUrl(String uri);

    String removeContentUrl(String url);

    String removeAssetUrl(String uri);

    String toContentUrl(String path);

    String toAssetUrl(String path);
}
