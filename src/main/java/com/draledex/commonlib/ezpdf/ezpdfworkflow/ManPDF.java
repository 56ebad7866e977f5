/*
 * Builds text commands for a PDF-processing server and sends each one over a short-lived socket
 * connection provided by WorkflowObj. Each public command method clears the last error, starts
 * from GetJobRequestHeader, appends "/", the current queue name and CMD= with KEY=value pairs,
 * then hands the string to RequestJob. RequestJob reads the "RESULT " reply as either a job id
 * (asynchronous mode) or a status code, and records ERROR or OUTPUT text as side effects. The
 * queue name and last output are plain instance fields that every request reads or writes without
 * synchronization.
 */
package com.draledex.commonlib.ezpdf.ezpdfworkflow;

import java.net.Socket;
import java.util.StringTokenizer;

public class ManPDF extends WorkflowObj {
	//################################################################
	// Command Session
	//################################################################	
	protected String m_strQueueName = "PLUGIN";
	/**
	 * OUTPUT value from the most recent synchronous request whose STAT was zero or more;
	 * RequestJob resets it to an empty string first, so it never carries over from an earlier
	 * call.
	 */
	protected String m_strLastOutput;
	
	public ManPDF() {
	}
	
	/**
	 * Only stores the server address and port; no connection is made until a request runs.
	 */
	public ManPDF(java.lang.String strSvrAddr, int nPort) {
		SetServerAddress(strSvrAddr, nPort);
	}
	
	/**
	 * Returns -1 when no socket opens, the send reports zero or less, or the reply does not begin
	 * with "RESULT ". Otherwise, with m_bAsyncJob set it returns the JOBID parameter; without it,
	 * it returns STAT, copying ERROR into the last error message when STAT is negative and OUTPUT
	 * into m_strLastOutput when it is zero or more.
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
					
					// In asynchronous mode only a job id comes back, so neither the error message
					// nor m_strLastOutput is touched here.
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
			
			// Reached whether or not the send succeeded or the reply was recognized, so every
			// socket opened above is closed before returning.
			CloseChatSocket(chatSocket);
		}
		return nResult;
	}

    /**
     * Reports the length of whichever queue is configured now, so it follows SetQueueName.
     */
    public int GetQueueLength() {
        return GetQueueLengthByName(m_strQueueName);
    }

    /**
     * Affects only requests built after this call; always returns 0.
     */
    public int SetQueueName(String strName) {
        m_strQueueName = strName;
        return (0);
    }

    public String GetQueueName() {
        return m_strQueueName;
    }

	// With setting queue name
    public int ExtractIndexText(String strPDF, String strOut) {
    	SetLastErrorMessage("");
    	
    	String strSend = GetJobRequestHeader();    	
		// Paths go through EncodeParam so they can sit in the space-separated KEY=value list;
		// every command below follows the same rule, while int values are appended as plain
		// decimal text.
		strSend += "/" + m_strQueueName + " CMD=ExtractIndexText PDF=" + EncodeParam(strPDF) + " OUT=" + EncodeParam(strOut);
				
		return RequestJob(strSend);    	
    }

	// With setting queue name
	public int MakeHLIndex(String strPDF) {
		SetLastErrorMessage("");

		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=MakeHLIndex PDF=" + EncodeParam(strPDF);

		return RequestJob(strSend);
	}

	// With setting queue name
    public int EmbedIndex(String strPDF, String strIn) {
    	SetLastErrorMessage("");
    	
    	String strSend = GetJobRequestHeader();    	
		strSend += "/" + m_strQueueName + " CMD=EmbedIndex PDF=" + EncodeParam(strPDF) + " IN=" + EncodeParam(strIn);
				
		return RequestJob(strSend);    	
    }

	// With setting queue name
	public int GetEmbeddedIndex(String strPDF, String strOut) {
		SetLastErrorMessage("");

		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=GetEmbeddedIndex PDF=" + EncodeParam(strPDF) + " OUT=" + EncodeParam(strOut);

		return RequestJob(strSend);
	}

	// With setting queue name
	public int EmbedDoc(String strPDF, String strIn) {
		SetLastErrorMessage("");

		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=EmbedDoc PDF=" + EncodeParam(strPDF) + " IN=" + EncodeParam(strIn);

		return RequestJob(strSend);
	}

	// With setting queue name
	public int GetEmbeddedDoc(String strPDF, String strOut) {
		SetLastErrorMessage("");

		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=GetEmbeddedDoc PDF=" + EncodeParam(strPDF) + " OUT=" + EncodeParam(strOut);

		return RequestJob(strSend);
	}

	// With setting queue name
    public int MakeBMFromTOC(String strPDF, String strIn) {
        SetLastErrorMessage("");

        String strSend = GetJobRequestHeader();
        strSend += "/" + m_strQueueName + " CMD=MakeBMFromTOC PDF=" + EncodeParam(strPDF) + " IN=" + EncodeParam(strIn);

        return RequestJob(strSend);
    }

	// With setting queue name
	// 1: Add to existing bookmarks
	// 0: Replace existing bookmarks
    public int MakeBMFromTOCEx(String strPDF, String strIn, int nAppend) {
        SetLastErrorMessage("");

        String strSend = GetJobRequestHeader();
        // nAppend is sent unchanged as APPEND, so any int reaches the server, not only 1 or 0.
        strSend += "/" + m_strQueueName + " CMD=MakeBMFromTOCEx PDF=" + EncodeParam(strPDF) + " IN=" + EncodeParam(strIn) + " APPEND=" + nAppend;

        return RequestJob(strSend);
    }

	// Always APPEND=0; true sends NOEMBEDDING=0, false sends NOEMBEDDING=1
	public int MakeBMFromTOCEx2(String strPDF, String strIn, boolean nNoembedding) {
		SetLastErrorMessage("");

		String strSend = GetJobRequestHeader();
		// Sends the same MakeBMFromTOCEx command as the method above, with APPEND fixed to 0, the
		// replace mode.
		strSend += "/" + m_strQueueName + " CMD=MakeBMFromTOCEx PDF=" + EncodeParam(strPDF) + " IN=" + EncodeParam(strIn) + " APPEND=0 ";
		if (nNoembedding)
			strSend += " NOEMBEDDING=0";
		else
			strSend += " NOEMBEDDING=1";

		return RequestJob(strSend);
	}

	// With setting queue name
    public int MakeBookmarkByFontInfo(String strPDF, String strRoot, String strLevel1, String strLevel2, String strLevel3) {
        SetLastErrorMessage("");

        String strSend = GetJobRequestHeader();
        // Each bookmark level is a separate encoded parameter; all four are always sent, even when
        // a value is empty.
        strSend += "/" + m_strQueueName + " CMD=MakeBookmarkByFontInfo PDF=" + EncodeParam(strPDF);
		strSend += " ROOT=" + EncodeParam(strRoot);
		strSend += " LEVEL1=" + EncodeParam(strLevel1);
		strSend += " LEVEL2=" + EncodeParam(strLevel2);
		strSend += " LEVEL3=" + EncodeParam(strLevel3);

        return RequestJob(strSend);
    }

	// With setting queue name
	public int ExtractPBM(String strPDF, String strOut) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=ExtractPBM PDF=" + EncodeParam(strPDF) + " OUT=" + EncodeParam(strOut);
		
		return RequestJob(strSend);
	}

	// With setting queue name    
    public int GetEmbeddedTOC(String strPDF, String strOut) {
    	SetLastErrorMessage("");
    	
    	String strSend = GetJobRequestHeader();    	
		strSend += "/" + m_strQueueName + " CMD=GetEmbeddedTOC PDF=" + EncodeParam(strPDF) + " OUT=" + EncodeParam(strOut);
				
		return RequestJob(strSend);    	
    }

	// With setting queue name
	public int MergePDFFile(String strPDF, String strMerge) {
		SetLastErrorMessage("");		
		
		String strSend = GetJobRequestHeader();    	
		strSend += "/" + m_strQueueName + " CMD=MergePDFFile PDF=" + EncodeParam(strPDF);
		
		// Inputs are numbered from 1, so the server receives IN1, IN2 and so on, followed by
		// COUNT.
		int nCount = 0;
		// Splits the merge list on "|": "a.pdf|b.pdf||c.pdf" adds IN1=a.pdf, IN2=b.pdf, IN3=c.pdf
		// and COUNT=3, since empty pieces are never counted.
		StringTokenizer tokens = new StringTokenizer(strMerge, "|");
		while (tokens.hasMoreTokens()) {
			String strIn = tokens.nextToken();
			if (strIn.length() > 0) {								
				nCount += 1;
				strSend += " IN" + nCount + "=" + EncodeParam(strIn);				
			}
		}
		
		strSend += " COUNT=" + nCount;
		
		// With fewer than two inputs nothing is sent: the method returns 0 without opening a
		// socket or setting an error message.
		if (nCount >= 2)
			return RequestJob(strSend);
		
		return (0);
	}

	// With setting queue name
	public int SplitPDFFile(String strPDF, String strOutFolder, int nLevel, String strDocName, String strLog) {
		SetLastErrorMessage("");

		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=SplitPDFFile PDF=" + EncodeParam(strPDF);
		strSend += " OUTFOLDER=" + EncodeParam(strOutFolder);
		strSend += " PREFIX=" + EncodeParam(strDocName);
		// The split level is appended as a plain number; the folder, prefix and log values are
		// encoded.
		strSend += " LEVEL=" + nLevel;
		strSend += " LOG=" + EncodeParam(strLog);

		return RequestJob(strSend);
	}

	// With setting queue name
	public int ExtractTOC(String strPDF, String strOut) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=ExtractTOC PDF=" + EncodeParam(strPDF) + " OUT=" + EncodeParam(strOut);
		
		return RequestJob(strSend);
	}

	// With setting queue name
	public int HTMLFilter(String strPDF, String strOut) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=HTMLFilter PDF=" + EncodeParam(strPDF) + " OUT=" + EncodeParam(strOut);
		
		return RequestJob(strSend);
	}

	// With setting queue name
	public int GetEmbeddedFile(String strPDF, String strOut) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=GetEmbeddedFile PDF=" + EncodeParam(strPDF) + " OUT=" + EncodeParam(strOut);
		
		return RequestJob(strSend);
	}

	// With setting queue name
	public int ExtractIndexTextEx(String strPDF, String strPage, String strOut) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=ExtractIndexTextEx PDF=" + EncodeParam(strPDF) + " PGINFO=" + EncodeParam(strPage) + " OUT=" + EncodeParam(strOut);
		
		return RequestJob(strSend);
	}

	// With setting queue name
	public int SetWaterMark(String strPDF, String strOut, String strText, int nTextPos, int nTextSize, int nTextPar, String strImage, int nImagePos, int nPermission) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=SetWaterMark PDF=" + EncodeParam(strPDF) + " OUT=" + EncodeParam(strOut);
		strSend += " TXT=" + EncodeParam(strText) + " TXTPOS=" + nTextPos + " TXTSIZE=" + nTextSize + " TXTXPAR=" + nTextPar;
		strSend += " IMG=" + EncodeParam(strImage) + " IMGPOS=" + nImagePos + " SECURITY=" + nPermission;
		
		return RequestJob(strSend);
	}

    // With setting queue name
    public int ConvertIMG2PDF(String strImg, String strPDF) {
        SetLastErrorMessage("");

        String strSend = GetJobRequestHeader();
        // The server command is Convert2PDF; the target goes in PDF and the source image in IMG.
        strSend += "/" + m_strQueueName + " CMD=Convert2PDF PDF=" + EncodeParam(strPDF) + " IMG=" + EncodeParam(strImg);

        return RequestJob(strSend);
    }

	// With setting queue name
	public int EncryptPDF(String strPDF, String strOut, String strPW, String strNewPW, int nMode) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		// The output path is sent under NEWPDF and nMode as SEC.
		strSend += "/" + m_strQueueName + " CMD=EncryptPDF PDF=" + EncodeParam(strPDF) + " NEWPDF=" + EncodeParam(strOut);
		strSend += " OLDPW=" + EncodeParam(strPW) + " NEWPW=" + EncodeParam(strNewPW) + " SEC=" + nMode;
		
		return RequestJob(strSend);
	}

	// With setting queue name
	public int EncryptPDFEx(String strPDF, String strOut, String strOwnerPW, String strNewOwnerPW, String strUserPW, String strNewUserPW, int nMode) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=EncryptPDFEx PDF=" + EncodeParam(strPDF) + " NEWPDF=" + EncodeParam(strOut);
		strSend += " OLDPW=" + EncodeParam(strOwnerPW) + " NEWPW=" + EncodeParam(strNewOwnerPW);
		// Owner passwords go in OLDPW and NEWPW, user passwords in OLDUSRPW and NEWUSRPW, each
		// encoded separately.
		strSend += " OLDUSRPW=" + EncodeParam(strUserPW) + " NEWUSRPW=" + EncodeParam(strNewUserPW) + " SEC=" + nMode;
		
		return RequestJob(strSend);
	}

	// With setting queue name
	public int DecryptPDFEx(String strPDF, String strOut, String strOwnerPW, String strUserPW) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=DecryptPDFEx PDF=" + EncodeParam(strPDF) + " NEWPDF=" + EncodeParam(strOut);
		strSend += " OLDPW=" + EncodeParam(strOwnerPW) + " OLDUSRPW=" + EncodeParam(strUserPW);
		
		return RequestJob(strSend);
	}

	// With setting queue name
	public int ImportXMP(String strPDF, String strXML) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=ImportXMP PDF=" + EncodeParam(strPDF) + " XML=" + EncodeParam(strXML);
		
		return RequestJob(strSend);
	}

	// With setting queue name
	public int ExportXMP(String strPDF, String strXML) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=ExportXMP PDF=" + EncodeParam(strPDF) + " XML=" + EncodeParam(strXML);
		
		return RequestJob(strSend);
	}

	// With setting queue name
	public int MakeHLIndexFile(String strPDF, String strOut) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=MakeHLIndexFile PDF=" + EncodeParam(strPDF) + " OUT=" + EncodeParam(strOut);
		
		return RequestJob(strSend);
	}

	// With setting queue name
	public int MergePDFFileWithXTOC(String strPDF, String strXTOC) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=MergePDFFileWithXTOC PDF=" + EncodeParam(strPDF) + " XTOC=" + EncodeParam(strXTOC);
		
		return RequestJob(strSend);
	}

	// With setting queue name
	public String GetPDFInfo(String strPDF, String strInfo) {
		SetLastErrorMessage("");
		m_strLastOutput = "";
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=GetPDFInfo PDF=" + EncodeParam(strPDF) + " INFO=" + EncodeParam(strInfo);
		
		// In synchronous mode this is the server's OUTPUT text; in asynchronous mode RequestJob
		// never sets m_strLastOutput, so a valid job id yields an empty string. Any negative
		// result returns the literal "NONE".
		if (RequestJob(strSend) >= 0)
			return m_strLastOutput;
		
		return "NONE";
	}

	// With setting queue name
	// Process from startPage & endPage
	public int ExtractText(String strPDF, String strOut, int startPage, int endPage) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=ExtractText PDF=" + EncodeParam(strPDF) + " OUT=" + EncodeParam(strOut);
		
		// A start page of zero or less leaves STARTPAGE out entirely.
		if (startPage > 0)
			strSend += " STARTPAGE=" + startPage ;
		
		// ENDPAGE is sent only when positive and not before the start page: start 3, end 1 sends
		// only STARTPAGE=3; start 0, end 5 sends only ENDPAGE=5; start 0, end 0 sends neither.
		if (endPage > 0 && endPage >= startPage)
			strSend += " ENDPAGE=" + endPage ;
		
		return RequestJob(strSend);
	}

	// With setting queue name
	// Process from startPage & endPage
	public int ExtractTOCFromText(String strPDF, String strOut, int startPage, int endPage) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=ExtractTOCFromText PDF=" + EncodeParam(strPDF) + " OUT=" + EncodeParam(strOut);
		
		// Same page rules as ExtractText.
		if (startPage > 0)
			strSend += " STARTPAGE=" + startPage ;
		
		if (endPage > 0 && endPage >= startPage)
			strSend += " ENDPAGE=" + endPage ;
		
		return RequestJob(strSend);
	}

	// With setting queue name
	public int EmbedNamedFile(String strPDF, String strIn, String strName, int nCompress) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=EmbedNamedFile PDF=" + EncodeParam(strPDF) + " IN=" + EncodeParam(strIn);
		
		// strName must not be null; an empty name leaves NAME out.
		if (strName.length() > 0)
			strSend += " NAME=" + EncodeParam(strName);
		
		// An nCompress of 0 or less sends NOCOMPRESS=1; 1 or more sends nothing for compression.
		if (nCompress < 1)
			strSend += " NOCOMPRESS=1";
		
		return RequestJob(strSend);
	}

	// With setting queue name
	public int AppendImage(String strPDF, String strImage, String strOut, int px, int py, int nAlpha, int nStartPage, int nEndPage, int nBlend) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=AppendImage PDF=" + EncodeParam(strPDF) + " IMG=" + EncodeParam(strImage) + " ORG=" + EncodeParam(strOut);
		// Position, alpha, page range and blend value are sent as given, with no range check on SP
		// or EP.
		strSend += " X=" + px + " Y=" + py + " ALPHA=" + nAlpha + " SP=" + nStartPage + " EP=" + nEndPage + " BG=" + nBlend;
		
		return RequestJob(strSend);
	}

	// With setting queue name
    public int AppendHeaderFooter(String strPDF, String strHeader, String strHdrAlign, String strFooter, String strFtrAlign, int nMgnTop, int nMgnBottom, int nMgnLeft, int nMgnRight, String strFont, String strFColor, int nStartPage, int nEndPage, int nBlend) {
		SetLastErrorMessage("");
		
		String strSend = GetJobRequestHeader();
		strSend += "/" + m_strQueueName + " CMD=AppendHeaderFooter PDF=" + EncodeParam(strPDF) + " HDR=" + EncodeParam(strHeader);
		strSend += " HP=" + EncodeParam(strHdrAlign) + " FTR=" + EncodeParam(strFooter) + " FP=" + EncodeParam(strFtrAlign);
		// The four margins travel as one comma-separated value: top 10, bottom 20, left 5, right 5
		// becomes MGN=10,20,5,5.
		strSend += " MGN=" + nMgnTop + "," + nMgnBottom + "," + nMgnLeft + "," + nMgnRight;
		strSend += " FONT=" + EncodeParam(strFont) + " COLOR=" + EncodeParam(strFColor);
		// Page range and blend value use the same SP, EP and BG keys as AppendImage.
		strSend += " SP=" + nStartPage + " EP=" + nEndPage + " BG=" + nBlend;
		
		return RequestJob(strSend);
	}

    // With setting queue name
    public int MultiPDF2Split(String strPDF, String strFolder) {
        SetLastErrorMessage("");

        String strSend = GetJobRequestHeader();
        strSend += "/" + m_strQueueName + " CMD=MultiPDF2Split PDF=" + EncodeParam(strPDF) + " FOLDER=" + EncodeParam(strFolder);

        return RequestJob(strSend);
    }
}
