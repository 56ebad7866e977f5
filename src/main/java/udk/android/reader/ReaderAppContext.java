/*
 * Holds process-wide reader state in a lazily created singleton: the open documents, the contexts
 * and UI handler given to start, an optional JavaScriptService, and the routing of problem
 * reports. start and end bracket its life, and end clears the contexts and waits for the service
 * to stop. documentOpen and documentClose keep the open list in step and forward each event to the
 * service. A report goes to a registered listener if there is one; otherwise it is filtered by
 * USER_LOG_LEVEL, then logged, batched into a short notice, or shown as a blocking dialog.
 */
package udk.android.reader;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;

import java.util.ArrayList;
import java.util.List;

import udk.android.jni.NativeLibraryService;
import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.form.FormService;
import com.draledex.commonlib.util.AssignChecker;
import udk.android.util.LogUtil;
import udk.android.util.StateObject;
import udk.android.util.ThreadUtil;
import udk.android.widget.Alerter;

public class ReaderAppContext
{
    /**
     * Volatile so that a thread which reads it as non-null in getInstance also sees the fully
     * built object.
     */
    private static volatile ReaderAppContext instance;
    
    private Context context;
    
    /**
     * Context for notices and dialogs; start sets it only when given an Activity. While it is
     * null, reports are logged instead of shown.
     */
    Context uiContext;
    
    /**
     * Handler that runOnUIThread posts to; null before start and after end.
     */
    private Handler uiHandler;
    
    private ReaderAppContext()
    {
        opened = new ArrayList<PDF>();
    }
    
    private JavaScriptService jss;
    
    /**
     * When set, it takes every report and bypasses both the level filter and all alerts.
     */
    private PDFErrorLisener pdfErrorListener;
    
    /**
     * Keeps at most three messages for the pending notice, and is also the lock for errMsgCount
     * and errAlertThread.
     */
    private List<String>      errMsgBuffer = new ArrayList<String>();
    
    /**
     * Counts every message since the last notice, including those the full buffer dropped.
     */
    private int               errMsgCount  = 0;
    
    private Thread            errAlertThread;
    
    /**
     * Batches messages that arrive within 500 ms into one notice. The first call starts a thread
     * that sleeps, then joins the buffered texts with blank lines and adds a count of the rest.
     * Five messages in the window show three texts plus "and 2 more exceptions". Later calls in
     * the same window reuse the first caller's context.
     */
    private void alertError(final Context context, final String newErrMsg)
    {
        synchronized (errMsgBuffer)
        {
            errMsgCount++;
            if (errMsgBuffer.size() < 3) errMsgBuffer.add(newErrMsg);
            if (errAlertThread == null)
            {
                errAlertThread = new Thread()
                {
                    @Override
                    public final void run()
                    {
                        ThreadUtil.sleepQuietly(500);
                        synchronized (errMsgBuffer)
                        {
                            String render = null;
                            if (errMsgBuffer.size() > 0) render = errMsgBuffer.get(0);
                            if (errMsgBuffer.size() > 1)
                            {
                                for (int i = 1; i < errMsgBuffer.size(); i++)
                                {
                                    render += "<br><br>" + errMsgBuffer.get(i);
                                }
                            }
                            if (errMsgBuffer.size() < errMsgCount) render += "<br><br>and <font color='yellow'>" + (errMsgCount - errMsgBuffer.size()) + "</font> more exceptions";
                            if (AssignChecker.isAssigned(render)) Alerter.shortNotice(context, Html.fromHtml(render));
                            // Reset inside the lock, so a message arriving after this point starts
                            // a fresh thread instead of joining a buffer that no thread will read.
                            errMsgCount = 0;
                            errMsgBuffer.clear();
                            errAlertThread = null;
                        }
                    }
                };
                errAlertThread.start();
            }
        }
        
    }
    
    private List<PDF> opened;
    
    /**
     * The second null check under the lock stops two threads that both saw null from building two
     * instances.
     */
    public static ReaderAppContext getInstance()
    {
        if (instance == null)
        {
            synchronized (ReaderAppContext.class)
            {
                if (instance == null)
                {
                    instance = new ReaderAppContext();
                }
            }
        }
        return instance;
    }
    
    /**
     * Dispatches before removing, so handlers can still find the document through getActiveDoc.
     */
    public void documentClose(PDF pdf)
    {
        if (jss != null)
        {
            jss.dispatchEventDocumentClosed(pdf);
        }
        
        synchronized (opened)
        {
            opened.remove(pdf);
        }
    }
    
    /**
     * Adds before dispatching, so the document is already listed when handlers run.
     */
    public void documentOpen(PDF pdf)
    {
        synchronized (opened)
        {
            opened.add(pdf);
        }
        
        if (jss != null)
        {
            jss.dispatchEventDocumentOpened(pdf);
        }
    }
    
    /**
     * Does nothing unless started. Blocks in join until the service finishes; a failed join is
     * only logged, and the field is cleared either way so the next start can create a new service.
     */
    public synchronized void end()
    {
        if (!started) return;
        
        started = false;
        
        uiHandler = null;
        context = null;
        uiContext = null;
        
        if (jss != null)
        {
            jss.dispatchEventAppDestroyed();
            jss.requestEnd();
            
            try
            {
                jss.join();
            }
            catch (Exception e)
            {
                LogUtil.e(e);
            }
            
            jss = null;
        }
    }
    
    /**
     * Returns the first open document, in open order, whose getUnsafeUidForOpenTime equals the id;
     * a null id or no match gives null.
     */
    public PDF getActiveDoc(String unsafeOpenId)
    {
        if (AssignChecker.isAssigned(opened))
        {
            synchronized (opened)
            {
                for (PDF doc : opened)
                {
                    if (unsafeOpenId != null && unsafeOpenId.equals(doc.getUnsafeUidForOpenTime())) return doc;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the live list, not a copy; this class changes and scans it only while holding its
     * lock.
     */
    public List<PDF> getActiveDocs()
    {
        return opened;
    }
    
    public Context getContext()
    {
        return context;
    }
    
    public FormService getFormService(PDF doc)
    {
        return doc.getFormService();
    }
    
    public JavaScriptService getJavaScriptService()
    {
        return jss;
    }
    
    public Context getUIContext()
    {
        return uiContext;
    }
    
    private boolean started;
    
    /**
     * Levels above 50 drop errors, while warnings are dropped above 40 and fatals above 60, so
     * level 45 mutes warnings but still shows errors and fatals. The text is HTML because
     * alertError renders it with Html.fromHtml.
     */
    public void reportError(final String category, final int id, final String message)
    {
        if (pdfErrorListener != null)
        {
            pdfErrorListener.onError(category, id, message);
            return;
        }
        
        if (LibConfiguration.USER_LOG_LEVEL > 50) return;
        
        StringBuffer buf = new StringBuffer();
        buf.append("Problem is reported on this PDF - Error<br><br>");
        buf.append("Category : " + category + "<br>");
        buf.append("Position : " + id + "<br>");
        buf.append("Message : " + "<font color='yellow'>" + message + "</font>");
        
        if (uiContext == null)
        {
            LogUtil.e(new Exception(buf.toString()));
        }
        else
        {
            alertError(uiContext, buf.toString());
        }
        
    }
    
    /**
     * Decodes the bytes with the platform default charset, then reports them as text.
     */
    public void reportError(String category, int id, byte[] message)
    {
        reportError(category, id, new String(message));
    }
    
    /**
     * Uses plain newlines rather than HTML tags, since the text goes to Alerter.current as a
     * string without Html.fromHtml.
     */
    public void reportFatal(final String category, final int id, final String message)
    {
        if (pdfErrorListener != null)
        {
            pdfErrorListener.onFatal(category, id, message);
            return;
        }
        
        if (LibConfiguration.USER_LOG_LEVEL > 60) return;
        
        final StringBuffer buf = new StringBuffer();
        buf.append("Problem is reported on this PDF - Fatal\n\n");
        buf.append("Category : " + category + "\n");
        buf.append("Position : " + id + "\n");
        buf.append("Message : " + message);
        
        if (uiContext == null)
        {
            LogUtil.e(new Exception(buf.toString()));
        }
        else
        {
            // A holder object is needed because the click listener can capture only final or
            // effectively final locals, yet it must change the flag.
            final StateObject<Boolean> alertDone = new StateObject<Boolean>(false);
            ThreadUtil.checkAndRunOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    OnClickListener done = new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            alertDone.value = true;
                        }
                    };
                    Alerter.current(uiContext, buf.toString(), "Fatal", "LibConstant.fatalIgnore", "LibConstant.fatalClose", done, done, null, null);
                }
            });
            // wait for the alert to be dismissed when called off the UI thread
            if (!ThreadUtil.isUiThread())
            {
                // Either button's listener sets alertDone, so this caller stays blocked until one
                // is pressed. On the UI thread there is no wait, because blocking there would stop
                // the dialog from being handled.
                while (!alertDone.value)
                {
                    ThreadUtil.sleepQuietly(100);
                }
            }
        }
    }
    
    public void reportFatal(String category, int id, byte[] message)
    {
        reportFatal(category, id, new String(message));
    }
    
    public void reportWarning(final String category, final int id, final String message)
    {
        if (pdfErrorListener != null)
        {
            pdfErrorListener.onWarning(category, id, message);
            return;
        }
        
        if (LibConfiguration.USER_LOG_LEVEL > 40) return;
        
        StringBuffer buf = new StringBuffer();
        buf.append("Problem is reported on this PDF - Warning<br><br>");
        buf.append("Category : " + category + "<br>");
        buf.append("Position : " + id + "<br>");
        buf.append("Message : " + "<font color='yellow'>" + message + "</font>");
        
        if (uiContext == null)
        {
            LogUtil.e(new Exception(buf.toString()));
        }
        else
        {
            alertError(uiContext, buf.toString());
        }
    }
    
    public void reportWarning(String category, int id, byte[] message)
    {
        reportWarning(category, id, new String(message));
    }
    
    /**
     * Requires start to have run; uiHandler is null otherwise.
     */
    public void runOnUIThread(Runnable runnable)
    {
        uiHandler.post(runnable);
    }
    
    public void setPdfErrorListener(PDFErrorLisener pdfErrorListener)
    {
        this.pdfErrorListener = pdfErrorListener;
    }
    
    public synchronized void setUIContext(Context context)
    {
        this.uiContext = context;
    }
    
    /**
     * Context and handler are replaced on every call, even when already started, and uiContext is
     * replaced only for an Activity. Settings load and service setup run once per start/end cycle.
     * A service is made only if none exists and the native init returns true, and it is started
     * before the app-inited event.
     */
    public synchronized void start(Context context, Handler handler)
    {
        this.context = context;
        if (context instanceof Activity)
        {
            this.uiContext = context;
        }
        
        this.uiHandler = handler;
        
        if (started) return;
        started = true;
        LibConfiguration.loadLocalSetting(context);
        
        if (LibConfiguration.USE_JAVASCRIPT)
        {
            if (jss == null && NativeLibraryService.initEzpdfJs())
            {
                jss = new JavaScriptService(this);
                jss.start();
                jss.dispatchEventAppInited();
            }
        }
    }
    
    public static interface PDFErrorLisener
    {
        public void onError(String category, int id, String message);
        
        public void onFatal(String category, int id, String message);
        
        public void onWarning(String category, int id, String message);
    }
}
