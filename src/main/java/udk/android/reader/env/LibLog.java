/*
 * Writes info-level lines through LogUtil.i, each tagged with a bracketed category prefix, but
 * only while INFOLOG is true. Native messages also need INFONATIVELOG. The open and close
 * overloads can place document and view ids between the prefix and the message, and they drop the
 * ids when plainLog is set.
 */
package udk.android.reader.env;

import udk.android.util.LogUtil;

public class LibLog
{
    /**
     * Defaults to false, so nothing is logged until some code sets it.
     */
    public static boolean         INFOLOG;
    
    public static boolean         INFONATIVELOG                = false;
    
    private static boolean        plainLog                     = true;
    
    private static String         closePrefix                  = "[PDFView LC Close] ";
    
    private static String         openPrefix                   = "[PDFView LC Open] ";
    
    private static String         savePrefix                   = "[PDFView LC Save] ";
    
    private static String renderPrefix = "[PDFView Render] ";
    
    private static String formXmlPrefix = "[PDFView FormXML] ";
    
    private static String userDataPrefix = "[PDFView UserData] ";
    
    private static String updateFieldPrefix = "[PDFView UpdateField] ";
    
    private static String signaturePrefix = "[PDFView Signature] ";
    
    private static String nativePrefix = "[PDFView Native] ";
    
    private static void logInfo(Object msg)
    {
        if (!INFOLOG) return;
        
        LogUtil.i(msg);
    }
    
    public static void infoClose(Object msg)
    {
        logInfo(closePrefix + msg);
    }
    
    /**
     * With plainLog false, the document id is bracketed in front of the message before the
     * category prefix is added.
     */
    public static void infoClose(String docUid, Object msg)
    {
        if (plainLog)
        {
            infoClose(msg);
            return;
        }
        infoClose("[P_" + docUid + "] " + msg);
    }
    
    /**
     * Builds from the inside out: the view id is added first, then the document overload adds its
     * id, and the prefix goes on last. For view v1 and document d1 this gives "[PDFView LC Close]
     * [P_d1] [V_v1] msg".
     */
    public static void infoClose(String viewUid, String docUid, Object msg)
    {
        if (plainLog)
        {
            infoClose(msg);
            return;
        }
        
        infoClose(docUid, "[V_" + viewUid + "] " + msg);
    }
    
    public static void infoFormUpdateField(Object msg)
    {
        logInfo(updateFieldPrefix + msg);
    }
    
    public static void infoFormUserData(Object msg)
    {
        logInfo(userDataPrefix + msg);
    }
    
    public static void infoFormXML(Object msg)
    {
        logInfo(formXmlPrefix + msg);
    }
    
    /**
     * Checks INFONATIVELOG here and INFOLOG in logInfo, so both must be true.
     */
    public static void infoNative(Object msg)
    {
        if (!INFONATIVELOG) return;
        
        logInfo(nativePrefix + msg);
    }
    
    public static void infoOpen(Object msg)
    {
        logInfo(openPrefix + msg);
    }
    
    public static void infoOpen(String docUid, Object msg)
    {
        if (plainLog)
        {
            infoOpen(msg);
            return;
        }
        
        infoOpen("[P_" + docUid + "] " + msg);
    }
    
    /**
     * Same inside-out layering as the three-argument close form.
     */
    public static void infoOpen(String viewUid, String docUid, Object msg)
    {
        if (plainLog)
        {
            infoOpen(msg);
            return;
        }
        
        infoOpen(docUid, "[V_" + viewUid + "] " + msg);
    }
    
    public static void infoRender(Object msg)
    {
        logInfo(renderPrefix + msg);
    }
    
    public static void infoSave(Object msg)
    {
        logInfo(savePrefix + msg);
    }
    
    public static void infoSignature(Object msg)
    {
        logInfo(signaturePrefix + msg);
    }
}
