package com.draledex.commonlib.ezpdf.ezpdfworkflow;

import java.net.Socket;

/**
 * Builds PDF conversion requests for the queue named in m_strQueueName. Each call opens its own
 * connection through ConnectChatSocket and closes it before returning, and each call first clears
 * the last error message.
 */
public class GenPDF extends WorkflowObj
{
    
    private String  m_saJobInfo[];

    // option flags for GeneratePDF / BatchGeneratePDF / ExtBatchGeneratePDF
    private int     EMBED_SRC_DOC = 0x0001;
    /**
     * Each flag is a separate bit, so flags combine with OR. For example, 0x0001 | 0x0004 = 0x0005
     * adds EmbedDoc and then ExtractIndexText. The fields are private, so callers pass the bit
     * values themselves.
     */
    private int     PUT_HL_INDEX  = 0x0002;
    private int     EXTRACT_TEXT  = 0x0004;

    /** name of the work queue the conversion jobs are sent to
     */
    protected String	m_strQueueName = "CONVERT";

    /**
     * ctor of GenPDF
     */
    public GenPDF()
    {
        super();
    }
    /**
     *
     * construct GenPDF
     * @param strServerAddress String
     * @param nPort int
     */
    public GenPDF(String strServerAddress, int nPort)
    {
        // This only records the target through SetServerAddress. The request methods connect on
        // their own, one connection per call.
        SetServerAddress(strServerAddress, nPort);
    }
    /**
     * Method to create a PDF from input document.
     * The job is executed in foreground and this method returns the final job status.
     *
     * @param strInputDocPath String Source full path to input document
     * @param strOutputPDFPath String Output PDF full path
     * @param nOption int Option flags (EMBED_SRC_DOC, PUT_HL_INDEX, EXTRACT_TEXT)
     * @return int
     */
    public int GeneratePDF(String strInputDocPath, String strOutputPDFPath, int nOption)
    {
        String strQuery = "";
        String strResult = "";
        String strParam = "";

        // -1 is returned when there is no connection, the send fails, or the reply does not start
        // with "RESULT ". In those cases the last error message stays empty, because only an
        // engine ERROR value sets it.
        int nResult = -1;
        Socket s = null;
        SetLastErrorMessage("");

       
        // by default, job will execute in background.
        // in GeneratePDF method, we want to execute the job in foreground,
        // so current background mode need to save.
        boolean bOldBackgroundMode = SetBackgroundMode(false);


        //
        // prepare JOB request
        //
        String strJobRequest = GetJobRequestHeader();

        // build job request
        strParam = "/" + m_strQueueName + " DOC=" + EncodeParam(strInputDocPath);
        // Request layout is the header, then "/<queue> DOC=<in> PDF=<out>", then one "/PLUGIN ..."
        // segment per set flag. The plugin order is fixed: EmbedDoc, MakeHLIndex,
        // ExtractIndexText, whatever order the caller thinks of the flags in.
        strQuery = strJobRequest + strParam + " PDF=" + EncodeParam(strOutputPDFPath);

        // if EMBED option is specified,
        if ((EMBED_SRC_DOC & nOption) != 0)
        {
            // Plugin segments are appended directly after the previous text, each one opening with
            // "/".
            strParam = "/PLUGIN CMD=EmbedDoc PDF=" + EncodeParam(strOutputPDFPath) + " IN=" + EncodeParam(strInputDocPath);
            strQuery += strParam;
        }

        // if PUT_HL_INDEX option is specified,
        if ((PUT_HL_INDEX & nOption) != 0)
        {
            // request plugin command MakeHLIndex to put index into destination pdf
            strParam = "/PLUGIN CMD=MakeHLIndex PDF=" + EncodeParam(strOutputPDFPath);
            strQuery += strParam;
        }

        // if EXTRACT_TEXT option is specified,
        if ((EXTRACT_TEXT & nOption) != 0)
        {
            // request plugin command ExtractIndexText to extract text into .txt for Indexing search.
            String strTextPath = strOutputPDFPath + ".TXT";
            // The text path is the output path plus ".TXT", e.g. C:\DATA\A.PDF becomes
            // C:\DATA\A.PDF.TXT.
            strParam = "/PLUGIN CMD=ExtractIndexText PDF=" + EncodeParam(strOutputPDFPath) + " OUT=" + EncodeParam(strTextPath);
            strQuery += strParam;
        }


        // request PDF generation job to Job Queue Engine, with immediate result mode,
        // getting final job result in job request return.

        // connect EZWFLOWENGINE
        s = ConnectChatSocket();

        if (s != null)
        {
            if (SendString(s, strQuery) > 0)
            {
                strResult = RecvString(s);

                if (strResult.startsWith("RESULT "))
                {
                    String strRawResult = GetLeftString(strResult, " ");
                    // Parameters are read from the part right of the first space, past "RESULT".
                    // Because the job ran in foreground, STAT is the final job status, not a job
                    // ID.
                    strRawResult = GetRightString(strResult, " ");
                    nResult = GetIntParamValue(strRawResult, "STAT");

                    // ERROR is read only for a negative STAT; a zero or positive STAT is returned
                    // with no message.
                    if (nResult < 0)
                    {
                        // Command syntax error
                        String strErr = GetParamValue(strRawResult, "ERROR");
                        SetLastErrorMessage(strErr);
                    }
                }
            }

            // The socket is closed whether or not the send and the reply succeeded.
            CloseChatSocket(s);
        }

        // restore background mode of the job
        SetBackgroundMode( bOldBackgroundMode );

        // Every path reaches the mode restore above, since the method has no early return.
        return nResult;
    }


    /**
     * Method to create PDF from input document.
     * The destination PDF full path is the source document full path,
     * appended by ".PDF"
     * e.g.
     *      source document path     :  C:\DATA\SAMPLE.TIF
     *      destination PDF full path:  C:\DATA\SAMPLE.TIF.PDF
     *
     * This method submits a background job and returns immediately with its job ID.
     * To get status of job, call GetJobStatus method.
     *
     *
     * @param strInputDocPath String Source full path to input document
     * @param nOption int Option flags (EMBED_SRC_DOC, PUT_HL_INDEX, EXTRACT_TEXT)
     * @return int
     */
    public int BatchGeneratePDF(String strInputDocPath, int nOption)
    {
        // The output path is always the input path plus ".PDF", even if the input already ends in
        // ".PDF": A.PDF becomes A.PDF.PDF. With EXTRACT_TEXT, SAMPLE.TIF also yields
        // SAMPLE.TIF.PDF.TXT.
        String strOutPDFPath = strInputDocPath + ".PDF";

        return ExtBatchGeneratePDF(strInputDocPath, strOutPDFPath, nOption);
    }


    /**
     * Method to create PDF from input document into the given destination path.
     *
     * This method submits a background job and returns immediately with its job ID.
     * To get status of job, call GetJobStatus method.
     *
     * @param strInputDocPath String Source full path to input document
     * @param strOutputPDFPath String Output PDF full path
     * @param nOption int Option flags (EMBED_SRC_DOC, PUT_HL_INDEX, EXTRACT_TEXT)
     * @return int
     */
    public int ExtBatchGeneratePDF(String strInputDocPath, String strOutputPDFPath, int nOption)
    {
        String strQuery = "";
        String strResult = "";
        String strParam = "";

        int nResult = -1;
        Socket s = null;


        SetLastErrorMessage("");

        //
        // prepare JOB request
        //

        // the job is executed in background here,
        // so current background mode need to save.
        boolean bOldBackgroundMode = SetBackgroundMode(true);

        // Background mode is set just above, before the header is fetched, so the reply carries a
        // JOBID instead of a final STAT.
        String strJobRequest = GetJobRequestHeader();


        // build job request
        strParam = "/" + m_strQueueName +" DOC=" + EncodeParam(strInputDocPath);
        // Same layout and plugin order as GeneratePDF; only the mode and the reply field read
        // differ.
        strQuery = strJobRequest + strParam + " PDF=" + EncodeParam(strOutputPDFPath);

        // if EMBED option is specified,
        if ((EMBED_SRC_DOC & nOption) != 0)
        {
            strParam = "/PLUGIN CMD=EmbedDoc PDF=" + EncodeParam(strOutputPDFPath) + " IN=" + EncodeParam(strInputDocPath);
            strQuery += strParam;
        }

        // if PUT_HL_INDEX option is specified,
        if ((PUT_HL_INDEX & nOption) != 0)
        {
            // request plugin command MakeHLIndex to put index into destination pdf
            strParam = "/PLUGIN CMD=MakeHLIndex PDF=" + EncodeParam(strOutputPDFPath);
            strQuery += strParam;
        }


        // if EXTRACT_TEXT option is specified,
        if ((EXTRACT_TEXT & nOption) != 0)
        {
            // request plugin command ExtractIndexText to extract text into .txt for Indexing search.
            String strTextPath = strOutputPDFPath + ".TXT";
            strParam = "/PLUGIN CMD=ExtractIndexText PDF=" + EncodeParam(strOutputPDFPath) + " OUT=" + EncodeParam(strTextPath);
            strQuery += strParam;
        }


        // request PDF generation job to Job Queue Engine in background mode,
        // getting job ID in job request return.

        // connect EZWFLOWENGINE
        s = ConnectChatSocket();

        if (s != null)
        {
            if (SendString(s, strQuery) > 0)
            {
                strResult = RecvString(s);

                if (strResult.startsWith("RESULT "))
                {
                    String strRawResult = GetRightString(strResult, " ");
                    // A non-negative JOBID is the value to pass to GetJobStatus.
                    nResult = GetIntParamValue(strRawResult, "JOBID");

                    if (nResult < 0)
                    {
                        // Command syntax error
                        String strErr = GetParamValue(strRawResult, "ERROR");
                        SetLastErrorMessage(strErr);
                    }
                }
            }

            CloseChatSocket(s);
        }

        // restore background mode of the job
        SetBackgroundMode( bOldBackgroundMode );

        return nResult;
    }

    /**
     * Method to convert HTML file into PDF
     * @param strInputDocPath String Source full path to input document
     * @param strOutputPDFPath String
     * @param strPaperSize String
     * @param nOrientation int
     * @param strMargins String
     * @param strHeaderTemplate String
     * @param strFooterTemplate String
     * @return int
     */
    public int ConvertHTML2PDF(
        String strInputDocPath,
        String strOutputPDFPath,
        String strPaperSize,
        int nOrientation,
        String strMargins,
        String strHeaderTemplate,
        String strFooterTemplate
        )
    {
        // strPaperSize, strMargins, strHeaderTemplate and strFooterTemplate must not be null,
        // since length() is called on each. An empty string leaves that option out.
        String strQuery = "";
        String strResult = "";
        String strParam = "";
        String strErr = "";

        int nResult = -1;
        Socket s = null;

        SetLastErrorMessage("");

        //
        // prepare JOB request
        //

        // by default, job will execute in background.
        // here we want to execute the job in foreground,
        // so current background mode need to save.
        boolean bOldBackgroundMode = SetBackgroundMode(false);

        String strJobRequest = GetJobRequestHeader();

        // build job request
        strParam = "/" + m_strQueueName +" DOC=" + EncodeParam(strInputDocPath);
        strQuery = strJobRequest + strParam + " PDF=" + EncodeParam(strOutputPDFPath);

        // if paper size option is specified,
        if (strPaperSize.length() > 0)
        {
            // Page options are appended to the queue segment with a space and "-", not as separate
            // "/" segments.
            strParam = " -PAGE_PAPER=" + EncodeParam(strPaperSize);
            strQuery += strParam;
        }

        // if page orientation is specified,
        if (nOrientation > 0)
        {
            // Only a positive orientation is sent, as a plain number without EncodeParam. Zero or
            // a negative value leaves PAGE_ORIENT out.
            strParam = " -PAGE_ORIENT=" + nOrientation;
            strQuery += strParam;
        }

        // if Margins option is specified,
        if (strMargins.length() > 0)
        {
            strParam = " -PAGE_MARGINS=" + EncodeParam(strMargins);
            strQuery += strParam;
        }

        // Header HTML template is active when strHeaderTemplate argument is set.
        if (strHeaderTemplate.length() > 0)
        {
            strParam = " -PAGE_HEADER=" + EncodeParam(strHeaderTemplate);
            strQuery += strParam;
        }

        //
        // Footer HTML template is active when strFooterTemplate argument is set.
        if (strFooterTemplate.length() > 0)
        {
            strParam = " -PAGE_FOOTER=" + EncodeParam(strFooterTemplate);
            strQuery += strParam;
        }
   	

        //
        // request PDF generation job to Job Queue Engine, with immediate result mode,
        // getting final job result in job request return.
        //

        // connect EZWFLOWENGINE

        s = ConnectChatSocket();

        if (s != null)
        {
        	
            if (SendString(s, strQuery) > 0)
            {
                strResult = RecvString(s);

                if (strResult.startsWith("RESULT "))
                {
                    String strRawResult = GetLeftString(strResult, " ");
                    strRawResult = GetRightString(strResult, " ");
                    // The job ran in foreground, so STAT here is the final conversion status.
                    nResult = GetIntParamValue(strRawResult, "STAT");

                    if (nResult < 0)
                    {
                        // Command syntax error
                        strErr = GetParamValue(strRawResult, "ERROR");
                        SetLastErrorMessage(strErr);
                    }
                }
            }

            CloseChatSocket(s);
        }

        // restore background mode of the job
        SetBackgroundMode( bOldBackgroundMode );

        return nResult;
    }

    /**
     * Method to get job status for specified job ID.
     * Returns a negative value on error, the command being processed (CURCMD)
     * when the job is still hanging on that command, or 100 when the job finished.
     *
     * @param nJobID int
     * @return int
     */
    public int GetJobStatus(int nJobID)
    {
        // Return mapping: a negative STAT is returned as is, with ERROR stored; STAT 0 returns the
        // CURCMD value; a positive STAT returns 100. -1 comes back when there is no valid reply.
        SetLastErrorMessage("");

        int nResult = -1;
        int nStatus = -1;
        String strQuery = "STAT JOBID=" + nJobID;

        Socket s = ConnectChatSocket();

        if (s != null)
        {
            if (SendString(s, strQuery) > 0)
            {
                String strResult = RecvString(s);

                if (strResult.startsWith("RESULT "))
                {
                    String strRawResult = GetLeftString(strResult, " ");
                    strRawResult = GetRightString(strResult, " ");

                    nResult = GetIntParamValue(strRawResult, "STAT");

                    if (nResult < 0)
                    {
                        // Command syntax error
                        String strErr = GetParamValue(strRawResult, "ERROR");
                        SetLastErrorMessage(strErr);
                        nStatus = nResult;
                    }
                    else if (nResult == 0)
                    {
                        // hang up error state is active. this mean that during last job execution,
                        // engine may hang up while processing,
                        nStatus = GetIntParamValue(strRawResult, "CURCMD");
                    }
                    else if (nResult > 0)
                    {
                        // no hang up error state, the job finished without error.
                        nStatus = 100; // do mean that the job finished without error
                    }
                }
            }

            CloseChatSocket(s);
        }

        return nStatus;
    }

    /**
     * Method to get queue length (job count to be processed in the queue)
     * @return int
     */
    public int GetQueueLength()
    {
        // This uses whatever SetQueueName last stored, "CONVERT" by default.
        return GetQueueLengthByName(m_strQueueName);
    }

    /**
     * Method to set name of queue.
     * @param strName String Work queue name
     * @return int
     */
    public int SetQueueName(String strName)
    {
    		
        // Always returns 0, and the name is not checked. A null name would appear as the text
        // "null" in later requests.
        m_strQueueName = strName;
        return 0;
    }
    
    public String GetQueueName()
    {
    	return m_strQueueName;
    }
}
