package com.draledex.commonlib.ezpdf.ezpdfworkflow;

import java.net.Socket;
import java.util.StringTokenizer;

/**
 * Queue, worker and message commands for the engine, each sent over its own connection. Replies
 * are accepted by prefix: "JOBINFO " for list and cancel, "RESULT " for status, clear, submit and
 * PUT, and "WORKER <verb> " for workers.
 */
public class Job extends WorkflowObj
{
    
    private String  m_saJobInfo[];

    public Job()
    {
        super();
    }
    /**
     *
     * @param strServerAddress String
     * @param nPort int
     */
    public Job(String strServerAddress, int nPort)
    {
        // This only records the target; each request method connects separately.
        SetServerAddress(strServerAddress, nPort);
    }

    /**
     * Method to get length of job queue.
     * @return int
     */
    public int GetJobListLength()
    {
        String strResult = "";
        String strIdentifier = "JOBINFO ";
        // Stays -1 if there is no connection, the send fails, or the reply does not start with
        // "JOBINFO ". No error message is set in that case.
        int nResult = -1;

        Socket s = null;
        SetLastErrorMessage("");


        //
        // request job queue info to Job Queue Engine,
        // get latest job queue info at that time.
        //

        // connect EZWFLOWENGINE
        s = ConnectChatSocket();

        if (s != null)
        {
            if (SendString(s, "JOBINFO LENGTH") > 0)
            {
                strResult = RecvString(s);

                if (strResult.startsWith(strIdentifier))
                {
                    String strRawResult = GetRightString(strResult, " ");
                    nResult = GetIntParamValue(strRawResult, "LENGTH");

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

        return nResult;
    }
    /**
     * Method to enumerate job queue.
     * Without parameter.
     * @return int Count of enumerated job
     */
    public int EnumJobInfo()
    {
        String strResult = "";
        String strIdentifier = "JOBINFO ";
        int nResult = -1;

        Socket s = null;

        SetLastErrorMessage("");


        //
        // request job queue info to Job Queue Engine,
        // get latest job queue info at that time.
        //

        // connect EZWFLOWENGINE
        s = ConnectChatSocket();

        if (s != null)
        {
            if (SendString(s, "JOBINFO ENUM") > 0)
            {
                strResult = RecvString(s);

                if (strResult.startsWith(strIdentifier))
                {
                    // The reply is split on "/" and each segment after the first is one job. The job
                    // count comes from the LENGTH value in the first segment, right of its first space.
                    StringTokenizer st = new StringTokenizer(strResult, "/");

                    String strRawResult = "";

                    if (st.hasMoreTokens())
                        strRawResult = st.nextToken();

                    strRawResult = GetRightString(strRawResult, " ");
                    nResult = GetIntParamValue(strRawResult, "LENGTH");

                    if (nResult < 0)
                    {
                        // Command syntax error
                        String strErr = GetParamValue(strRawResult, "ERROR");
                        SetLastErrorMessage(strErr);
                    }
                    else
                    {
                        m_saJobInfo = new String[nResult];

                        for (int i = 0; i < nResult; i++)
                            m_saJobInfo[i] = st.hasMoreTokens() ? st.nextToken() : "";
                    }
                }
            }

            CloseChatSocket(s);
        }

        return nResult;
    }

    /**
     * Method to get job info.
     * @param nIdx int Queue position (start from zero)
     * @return String
     */
    public String GetJobInfo(int nIdx)
    {
        // With no array, or an index outside 0..length-1, this returns an empty string instead of
        // throwing.
        String strJobInfo = "";

        if (( m_saJobInfo != null) &&
            (nIdx >= 0) &&
            (nIdx < m_saJobInfo.length))
        {
            strJobInfo = m_saJobInfo[nIdx];
        }

        return strJobInfo;
    }

    /**
     * Method to cancel specified job.
     * @param nJobID int
     * @return int STAT value returned by the engine, negative for error.
     */
    public int CancelJob(int nJobID)
    {
        String strResult = "";
        String strErr = "";
        int nResult = -1;

        Socket s = null;

        SetLastErrorMessage("");


        //
        // request job cancel to Job Queue Engine.
        //

        // connect EZWFLOWENGINE
        s = ConnectChatSocket();

        if (s != null)
        {
            String strCmd = "JOBINFO CANCEL JOBID=" + nJobID;

            if (SendString(s, strCmd) > 0)
            {
                strResult = RecvString(s);

                // Cancel replies start with "JOBINFO ", not "RESULT ", so the prefix check differs
                // from GetJobStatus.
                if (strResult.startsWith("JOBINFO "))
                {
                    String strRawResult = GetRightString(strResult, " ");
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

        return nResult;
    }

    /**
     * Method to cancel all jobs.
     * Sends a cancel request with job ID -1.
     * @return int STAT value returned by the engine, negative for error.
     */
    public int CancelAll()
    {
        String strResult = "";
        String strErr = "";
        int nResult = -1;

        Socket s = null;

        SetLastErrorMessage("");


        //
        // request cancel of all jobs to Job Queue Engine.
        //

        // connect EZWFLOWENGINE
        s = ConnectChatSocket();

        if (s != null)
        {
            // Job ID -1 asks for all jobs, so CancelJob(-1) sends exactly the same command.
            if (SendString(s, "JOBINFO CANCEL JOBID=-1") > 0)
            {
                strResult = RecvString(s);

                if (strResult.startsWith("JOBINFO "))
                {
                    String strRawResult = GetRightString(strResult, " ");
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

        return nResult;
    }

    /**
     * Method to get job status for specified job ID.
     * Returns a negative value on error, the command being processed (CURCMD)
     * when the job is still hanging on that command.
     * When return value is 100, this mean that the job finished completely.
     *
     * @param nJobID int
     * @return int
     */
    public int GetJobStatus(int nJobID)
    {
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
                    // Same mapping as GenPDF.GetJobStatus: a negative STAT is returned as is, STAT
                    // 0 returns CURCMD, and a positive STAT returns 100.
                    String strRawResult = GetRightString(strResult, " ");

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
     * Method to clear all job results kept by the engine.
     * @return int
     */
    public int ClearJobResults()
    {
        String strResult = "";
        String strErr = "";
        int nResult = -1;

        Socket s = null;

        SetLastErrorMessage("");


        //
        // request clearing of job results to Job Queue Engine.
        //

        s = ConnectChatSocket();

        if (s != null)
        {
            if (SendString(s, "CLEAR RESULT") > 0)
            {
                strResult = RecvString(s);

                // Clearing results uses the "RESULT " reply prefix, unlike the JOBINFO commands.
                if (strResult.startsWith("RESULT "))
                {
                    String strRawResult = GetRightString(strResult, " ");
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

        return nResult;
    }

    /**
     * Method to submit job.
     * @param strRequest String
     * @param bForeground boolean
     * @return int
     */
    public int SubmitJob(String strRequest, boolean bForeground)
    {
        String strResult = "";
        String strErr = "";
        int nResult = -1;
        Socket s = null;

        SetLastErrorMessage("");

        //
        // prepare JOB request
        //

        // background mode is set according to bForeground and is left as set.
        SetBackgroundMode(!bForeground);
        // strRequest is appended to the header unchanged, with no EncodeParam. The caller supplies
        // the whole request text, e.g. "/CONVERT DOC=... PDF=...", and any encoding it needs.
        String strJobRequest = GetJobRequestHeader();

        // build job request
        String strRealRequest = strJobRequest + strRequest;

        //
        // request job to Job Queue Engine,
        // getting final job result in foreground mode,
        // getting job ID in background mode.
        //

        // connect EZWFLOWENGINE
        s = ConnectChatSocket();

        if (s != null)
        {
            if (SendString(s, strRealRequest) > 0)
            {
                strResult = RecvString(s);

                if (strResult.startsWith("RESULT "))
                {
                    String strRawResult = GetRightString(strResult, " ");

                    // Foreground replies carry the final STAT and background replies carry a
                    // JOBID. The field read must match the mode set above from the same flag.
                    if (bForeground == true)
                        nResult = GetIntParamValue(strRawResult, "STAT");
                    else
                        nResult = GetIntParamValue(strRawResult, "JOBID");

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

        return nResult;
    }

    /**
     * Method to store string data on the engine under the given message ID.
     *
     * @param strMsgID String
     * @param strValue String
     * @return int
     */
    public int PutMessage(String strMsgID, String strValue)
    {
        String strResult = "";
        String strErr = "";
        int nResult = -1;

        SetLastErrorMessage("");

        // The value follows one space after the ID and is not encoded, e.g. "PUT A1 hello world".
        String strCmd = "PUT " + strMsgID;
        strCmd += " ";
        strCmd += strValue;

        Socket s = ConnectChatSocket();

        if (s != null)
        {
            if (SendString(s, strCmd) > 0)
            {
                strResult = RecvString(s);

                if (strResult.startsWith("RESULT "))
                {
                    String strRawResult = GetRightString(strResult, " ");
                    nResult = GetIntParamValue(strRawResult, "STAT");

                    if (nResult < 0)
                    {
                        strErr = GetParamValue(strRawResult, "ERROR");
                        SetLastErrorMessage(strErr);
                    }
                }
            }

            CloseChatSocket(s);
        }

        return nResult;
    }

    /**
     * Method to get string data stored on the engine.
     * Returns "ERROR" when the request could not be sent.
     *
     * @param strMsgID String
     * @return String
     */
    public String GetMessage(String strMsgID)
    {
        // The raw reply is returned unparsed, prefix included. "ERROR" remains only when there is
        // no connection or the send fails, and the last error message is never set here.
        String strErr = "ERROR";

        SetLastErrorMessage("");

        String strCmd = "GET " + strMsgID;
        Socket s = ConnectChatSocket();

        if (s != null)
        {
            if (SendString(s, strCmd) > 0)
            {
                strErr = RecvString(s);
            }

            CloseChatSocket(s);
        }

        return strErr;
    }

    /**
     * Method to get the specified block of string data stored on the engine.
     * Returns "ERROR" when the request could not be sent.
     *
     * @param strMsgID String
     * @param nBlock int
     * @return String
     */
    public String GetMessageEx(String strMsgID, int nBlock)
    {
        String m_strErrMsg = "ERROR";

        SetLastErrorMessage("");

        String strCmd = "GET " + strMsgID;
        // The block number is sent as "BLOCK=<n>", e.g. "GET A1 BLOCK=2". As in GetMessage, the
        // reply is returned raw.
        strCmd += " BLOCK=" + String.valueOf(nBlock);

        Socket s = ConnectChatSocket();

        if (s != null)
        {
            if (SendString(s, strCmd) > 0)
            {
                m_strErrMsg = RecvString(s);
            }

            CloseChatSocket(s);
        }

        return m_strErrMsg;
    }


    /**
     * Method to get status of worker
     * @param strWorker String
     * @return int
     *    0         suspend
     *    1         running
     *    negative  error
     */
    public int GetWorkerStatus(String strWorker)
    {
        String strResult = ""; // Status information string from server socket
        int nStatus = -1; // 0 when worker is suspended, 1 when it is running, negative when it is error
        boolean bValidReply = false; // whether received response string is valid one, or not.

        SetLastErrorMessage("");

        String strCmd = "WORKER STATE NAME=" + strWorker;

        Socket s = ConnectChatSocket();

        if (s != null)
        {
            if (SendString(s, strCmd) > 0)
            {
                strResult = RecvString(s);

                // if result sting starts with "WORKER STATE ", it is valid reply
                if (strResult.startsWith("WORKER STATE "))
                {
                    bValidReply = true;
                }

                if (bValidReply)
                {
                    // 13 is the length of "WORKER STATE ", so parsing starts right after that
                    // prefix. GetRightString then takes the part right of the next space.
                    String strRawResult = strResult.substring(13);
                    strRawResult = GetRightString(strRawResult, " ");

                    // For a non-negative STAT, the value returned is START (1 running, 0
                    // suspended), not STAT. A negative STAT is returned as the error.
                    nStatus = GetIntParamValue(strRawResult, "STAT");

                    if (nStatus < 0)
                    {
                        // Command syntax error
                        String strErr = GetParamValue(strRawResult, "ERROR");
                        SetLastErrorMessage(strErr);
                    }
                    else if (nStatus >= 0)
                    {
                        // return value of GetIntParamValue
                        // 1        TRUE
                        // 0        FALSE
                        nStatus = GetIntParamValue(strRawResult, "START");
                    }
                }
            }

            CloseChatSocket(s);
        }

        return nStatus;
    }


    /**
     * Method to start worker
     * @param strWorker String
     * @return int
     */
    public int StartWorker(String strWorker)
    {
        String strResult = ""; // Status information string from server socket
        int nResult = -1; // STAT value of the reply, -1 when no valid reply is received
        boolean bValidReply = false; // whether received response string is valid one, or not.

        SetLastErrorMessage("");

        String strCmd = "WORKER START NAME=" + strWorker;

        Socket s = ConnectChatSocket();

        if (s != null)
        {
            if (SendString(s, strCmd) > 0)
            {
                strResult = RecvString(s);

                // if result sting starts with "WORKER START ", it is valid reply
                if (strResult.startsWith("WORKER START "))
                {
                    bValidReply = true;
                }

                if (bValidReply)
                {
                    // 13 is the length of "WORKER START ".
                    String strRawResult = strResult.substring(13);
                    strRawResult = GetRightString(strRawResult, " ");

                    nResult = GetIntParamValue(strRawResult, "STAT");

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

        return nResult;
    }


    /**
     * Method to stop worker
     * @param strWorker String
     * @param nForce 이 값이 0이면 안전 종료, 0이 아닌 값이면 강제 종료
     * @return int
     */
    public int StopWorker(String strWorker, int nForce)
    {
        String strResult = ""; // Status information string from server socket
        int nResult = -1; // STAT value of the reply, -1 when no valid reply is received
        boolean bValidReply = false; // whether received response string is valid one, or not.

        SetLastErrorMessage("");

        String strCmd = "WORKER STOP NAME=" + strWorker;

        if (nForce != 0)
        {
            // FORCE is sent only when non-zero, carrying the given number, e.g. FORCE=2. Zero
            // omits it, which asks for the safe stop.
            strCmd += " FORCE=" + nForce;
        }

        Socket s = ConnectChatSocket();

        if (s != null)
        {
            if (SendString(s, strCmd) > 0)
            {
                strResult = RecvString(s);

                // if result sting starts with "WORKER STOP ", it is valid reply
                if (strResult.startsWith("WORKER STOP "))
                {
                    bValidReply = true;
                }

                if (bValidReply)
                {
                    // 12 is the length of "WORKER STOP ", one less than the other worker prefixes.
                    String strRawResult = strResult.substring(12);
                    strRawResult = GetRightString(strRawResult, " ");

                    nResult = GetIntParamValue(strRawResult, "STAT");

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

        return nResult;
    }




}
