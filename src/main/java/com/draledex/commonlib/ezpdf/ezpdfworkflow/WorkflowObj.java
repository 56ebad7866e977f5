package com.draledex.commonlib.ezpdf.ezpdfworkflow;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Base of the workflow engine clients. Each request is one text line (UTF-8, ended by CR LF) on a
 * new connection, answered by one line. Values in KEY=value fields are escaped by EncodeParam
 * ('%', space, '/', '=' and control characters as %XX) and unescaped by GetParamValue.
 */
public class WorkflowObj
{
    protected String m_strServerAddress = "127.0.0.1";
    protected int m_nPort = 715;

    /** true: jobs run in background and requests are answered with a JOBID */
    protected boolean m_bAsyncJob = true;

    protected String m_strLastErrorMessage = "";

    public WorkflowObj()
    {
    }

    public void SetServerAddress(String strServerAddress, int nPort)
    {
        m_strServerAddress = strServerAddress;
        m_nPort = nPort;
    }

    public void SetLastErrorMessage(String strMessage)
    {
        m_strLastErrorMessage = strMessage;
    }

    public String GetLastErrorMessage()
    {
        return m_strLastErrorMessage;
    }

    /**
     * @return the previous mode
     */
    public boolean SetBackgroundMode(boolean bBackground)
    {
        boolean bOld = m_bAsyncJob;
        m_bAsyncJob = bBackground;
        return bOld;
    }

    public String GetJobRequestHeader()
    {
        return "JOB SYNC=" + (m_bAsyncJob ? "0" : "1") + " ";
    }

    /**
     * @return the connected socket, or null when the engine can't be reached
     */
    protected Socket ConnectChatSocket()
    {
        try
        {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(m_strServerAddress, m_nPort), 10000);
            return s;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    protected void CloseChatSocket(Socket s)
    {
        try
        {
            s.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * @return count of bytes sent, -1 on failure
     */
    protected int SendString(Socket s, String strText)
    {
        try
        {
            byte[] data = (strText + "\r\n").getBytes("UTF-8");
            OutputStream os = s.getOutputStream();
            os.write(data);
            os.flush();
            return data.length;
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * @return the reply line without its end, "" on failure
     */
    protected String RecvString(Socket s)
    {
        try
        {
            String strLine = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
            return strLine == null ? "" : strLine;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /** the part before the first strDelim, or the whole text when there is none */
    protected String GetLeftString(String strText, String strDelim)
    {
        int nPos = strText.indexOf(strDelim);
        return nPos < 0 ? strText : strText.substring(0, nPos);
    }

    /** the part after the first strDelim, or "" when there is none */
    protected String GetRightString(String strText, String strDelim)
    {
        int nPos = strText.indexOf(strDelim);
        return nPos < 0 ? "" : strText.substring(nPos + strDelim.length());
    }

    /**
     * @return the unescaped value of KEY=value among the space-separated fields, "" when absent
     */
    protected String GetParamValue(String strText, String strKey)
    {
        String[] fields = strText.split(" ");
        for (int i = 0; i < fields.length; i++)
        {
            if (fields[i].startsWith(strKey + "="))
                return DecodeParam(fields[i].substring(strKey.length() + 1));
        }
        return "";
    }

    /**
     * @return the value of KEY=value as a number, -1 when absent or not a number
     */
    protected int GetIntParamValue(String strText, String strKey)
    {
        try
        {
            return Integer.parseInt(GetParamValue(strText, strKey));
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    public static String EncodeParam(String strValue)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < strValue.length(); i++)
        {
            char c = strValue.charAt(i);
            if (c == '%' || c == ' ' || c == '/' || c == '=' || c < 0x20 || c == 0x7f)
                sb.append(String.format("%%%02X", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    public static String DecodeParam(String strValue)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < strValue.length(); i++)
        {
            char c = strValue.charAt(i);
            if (c == '%' && i + 2 < strValue.length())
            {
                c = (char) Integer.parseInt(strValue.substring(i + 1, i + 3), 16);
                i += 2;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * @return count of jobs waiting in the named queue, -1 on failure
     */
    public int GetQueueLengthByName(String strQueueName)
    {
        int nResult = -1;
        SetLastErrorMessage("");

        Socket s = ConnectChatSocket();

        if (s != null)
        {
            if (SendString(s, "JOBINFO LENGTH QUEUE=" + EncodeParam(strQueueName)) > 0)
            {
                String strResult = RecvString(s);

                if (strResult.startsWith("JOBINFO "))
                {
                    String strRawResult = GetRightString(strResult, " ");
                    nResult = GetIntParamValue(strRawResult, "LENGTH");

                    if (nResult < 0)
                        SetLastErrorMessage(GetParamValue(strRawResult, "ERROR"));
                }
            }

            CloseChatSocket(s);
        }

        return nResult;
    }
}
