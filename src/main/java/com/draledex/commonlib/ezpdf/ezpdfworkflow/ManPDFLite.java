/*
 * Client for the same server command protocol as ManPDF, limited to a few commands that always go
 * to the fixed L_PLUGIN queue, with no way to change it. Each command method clears the last
 * error, builds the header plus "/L_PLUGIN CMD=..." with encoded path parameters, and passes it to
 * its own RequestJob. That method returns a job id in asynchronous mode or a status code
 * otherwise, and records ERROR or OUTPUT text.
 */
package com.draledex.commonlib.ezpdf.ezpdfworkflow;

import java.net.Socket;

public class ManPDFLite extends WorkflowObj {

	//################################################################
	// Command Session
	//################################################################	
	protected String m_strLastOutput;
	
	public ManPDFLite() {
	}
	
	public ManPDFLite(java.lang.String strSvrAddr, int nPort) {
		SetServerAddress(strSvrAddr, nPort);
	}
	
	/**
	 * Returns -1 unless a socket opens, the send reports more than zero and the reply starts with
	 * "RESULT "; once a socket is opened it is closed before returning, whatever the reply.
	 */
	protected int RequestJob(String strCmd) {
    	int nResult = -1;    	
    	m_strLastOutput = "";
    	
    	Socket chatSocket = ConnectChatSocket();    	    	
    	
		if (chatSocket != null) {
			if (SendString(chatSocket, strCmd) > 0) {
				String strResult = RecvString(chatSocket);
				
				if (strResult.startsWith("RESULT ")) {
					GetLeftString(strResult, " ");					
					strResult = GetRightString(strResult, " ");
					
					if (m_bAsyncJob) {
						nResult = GetIntParamValue(strResult, "JOBID");
					}
					else {
						nResult = GetIntParamValue(strResult, "STAT");
						if (nResult < 0)
							SetLastErrorMessage(GetParamValue(strResult, "ERROR"));
						if (nResult >= 0)
							m_strLastOutput = GetParamValue(strResult, "OUTPUT");
					}
				}
			}			
			
			CloseChatSocket(chatSocket);
		}
		return nResult;
	}

	// Always uses the fixed L_PLUGIN queue
	public int GetQueueLength() {	    
		return GetQueueLengthByName("L_PLUGIN");
	}

    public int ConvertIMG2PDF(String strImg, String strPDF) {
        SetLastErrorMessage("");

        String strSend = GetJobRequestHeader();
        // The server command is Convert2PDF, with the target in PDF and the source image in IMG.
        strSend += "/L_PLUGIN CMD=Convert2PDF PDF=" + EncodeParam(strPDF) + " IMG=" + EncodeParam(strImg);

        return RequestJob(strSend);
    }

	public int EncryptPDF(String strPDF, String strOut, String strPW, String strNewPW, int nMode) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/L_PLUGIN CMD=EncryptPDF PDF=" + EncodeParam(strPDF) + " NEWPDF=" + EncodeParam(strOut);
		strSend += " OLDPW=" + EncodeParam(strPW) + " NEWPW=" + EncodeParam(strNewPW) + " SEC=" + nMode;
		
		return RequestJob(strSend);
	}

	public int EncryptPDFEx(String strPDF, String strOut, String strOwnerPW, String strNewOwnerPW, String strUserPW, String strNewUserPW, int nMode) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/L_PLUGIN CMD=EncryptPDFEx PDF=" + EncodeParam(strPDF) + " NEWPDF=" + EncodeParam(strOut);
		strSend += " OLDPW=" + EncodeParam(strOwnerPW) + " NEWPW=" + EncodeParam(strNewOwnerPW);
		strSend += " OLDUSRPW=" + EncodeParam(strUserPW) + " NEWUSRPW=" + EncodeParam(strNewUserPW) + " SEC=" + nMode;
		
		return RequestJob(strSend);
	}

	public int ImportXMP(String strPDF, String strXML) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/L_PLUGIN CMD=ImportXMP PDF=" + EncodeParam(strPDF) + " XML=" + EncodeParam(strXML);
		
		return RequestJob(strSend);
	}

	public String GetPDFInfo(String strPDF, String strInfo) {
		SetLastErrorMessage("");
		m_strLastOutput = "";
		
		String strSend = GetJobRequestHeader();
		strSend += "/L_PLUGIN CMD=GetPDFInfo PDF=" + EncodeParam(strPDF) + " INFO=" + EncodeParam(strInfo);
		
		// Returns "NONE" on a negative result; in asynchronous mode a successful call returns the
		// empty string, since only synchronous replies fill m_strLastOutput.
		if (RequestJob(strSend) >= 0)
			return m_strLastOutput;
		
		return "NONE";
	}

}
