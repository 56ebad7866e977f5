/*
 * Static helpers for servlet code. They bind request parameters onto a new bean, read single
 * parameters with empty and "null" values treated as absent, rebuild the full request URL, and
 * write JSON text or file bytes to the response. The rest is pure string work: HTML escaping,
 * cropping, tag stripping, raw HTTP response text and HTML paging bars. The three paging builders
 * share one ceiling division for the page count. They differ in how they pick the first page of
 * the visible block, and in whether links are hrefs or calls to a generated pagelink script that
 * sets a form field and submits the form.
 */
package com.draledex.commonlib.util.web;

import com.draledex.commonlib.enc.AESUtil;
import com.draledex.commonlib.util.CloseUtil;
import com.draledex.commonlib.util.json.JSONResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;

public class WebUtil {
	@SuppressWarnings( { "rawtypes" , "unchecked" } )
	public static Object getRequestParameter(HttpServletRequest request , Class c ) throws Exception{
		// The class needs an accessible no-argument constructor, or newInstance throws before any
		// parameter is read.
		Object o = c.newInstance();
		Map params = new HashMap();
		for( Object e : request.getParameterMap().entrySet() ){
			Map.Entry entry = (Map.Entry) e;
			// Null keys and any name with a "class" segment are left out, so populate never
			// resolves a property path through the bean's class property; the values stay the
			// String arrays the servlet map holds, and BeanUtils converts them.
			if( entry.getKey() != null && !refersToClassProperty( String.valueOf( entry.getKey() ) ) ){
				params.put( entry.getKey() , entry.getValue() );
			}
		}
		BeanUtils.populate( o , params );
		return o;
	}
	
	/**
	 * The name is split on dots, brackets, parentheses and quotes, and each piece is compared
	 * whole, ignoring case. For example, "class.name" and "a['Class']" match, while
	 * "classification" does not.
	 */
	private static boolean refersToClassProperty( String name ){
		for( String part : name.split( "[.\\[\\]()'\"]" ) ){
			if( part.trim().equalsIgnoreCase( "class" ) ){
				return true;
			}
		}
		return false;
	}
	
	// ==================================================================================================
	// Parameter
	
	public static String getParam( HttpServletRequest request , String propertyName ){
		String val = request.getParameter( propertyName );
		// Missing, empty and the literal text null in any case (such as "Null") all count as
		// absent, so callers get null instead of the string.
		if( val == null || val.length() < 1 || val.toUpperCase().equals( "NULL" ) ){
			return null;
		}
		return val;
	}
	
	public static String getParam( HttpServletRequest request , String propertyName , String defaultVal ){
		String val = request.getParameter( propertyName );
		
		// The same absent rule as the one-argument form applies, but defaultVal is returned in
		// place of null.
		if( val == null || val.length() < 1 || val.toUpperCase().equals( "NULL" ) ){
			return defaultVal;
		}
		return val;
	}
	
	// ==================================================================================================

	public static String getRequestURLString(HttpServletRequest request){
		String url = request.getRequestURL().toString();
		String qs = request.getQueryString();
		// getRequestURL leaves out the query string, so it is appended only when the request has
		// one.
		if( qs != null ){
			url += "?"+qs;
		}
		return url;
	}
	
	// ==================================================================================================

	public static void finalizeJsonResponse( HttpServletResponse resp , JSONResponse jr ) throws Exception{
		String json = jr.toJSON();
		
		// The header is set before getWriter is called, because the writer's encoding is fixed
		// once it has been obtained.
		resp.setHeader("Content-Type", "text/html;charset=UTF-8");
		
		PrintWriter pw = null;
		try{
			pw = resp.getWriter();
			pw.print( json );
			pw.flush();
		}finally{
			CloseUtil.close( pw );
		}
	}
	
	// ==================================================================================================
	// Stream

	public static void finalizeStreamResponse( HttpServletResponse resp , File f , String contentType ) throws Exception{
		FileInputStream fis = null;
		ServletOutputStream sos = null;
		try{
			// Headers go first, since they cannot change once the body starts streaming; a missing
			// file reports a length of 0 and then FileInputStream throws.
			resp.setHeader("Content-Type", contentType );
			resp.setHeader("Content-Length", ""+f.length() );
			fis = new FileInputStream( f );
			sos = resp.getOutputStream();

			byte[] buf = new byte[1024 * 1024];
			
			int length;
			// Each read may fill only part of the 1 MB buffer, so only length bytes are written;
			// read returns -1 at end of file.
			while( ( length = fis.read( buf )) != -1 ){
				sos.write( buf , 0 , length );
			}
			sos.flush();
		}finally{
			CloseUtil.close( fis , sos );
		}
	}
	
	private void finalizeAESEncStreamResponse( HttpServletResponse resp , byte[] key , File f , int mode ) throws Exception{
		FileInputStream fis = null;
		ServletOutputStream sos = null;
		try{
			// encrypted output is padded up to the next 16-byte block
			long len = f.length();
			if( len % 16 != 0 ){
				// For example, a 20-byte file gives 32, while an exact 32-byte file still gains a
				// full block and gives 48.
				len += 16 - ( len % 16 );
			}else{
				len += 16;
			}
			resp.setHeader("Content-Length", ""+len );
			fis = new FileInputStream( f );
			sos = resp.getOutputStream();
			
			AESUtil.encryptWrite( fis , sos , key , mode );
		}finally{
			CloseUtil.close( fis , sos );
		}
	}
	
	public static String toHttpResponse( String message , String server, String charset ) throws UnsupportedEncodingException{

		StringBuffer resp = new StringBuffer();
		resp.append( new StringBuffer( "HTTP/1.1 200 OK" ).append( "\r\n" ).toString() );
		resp.append( new StringBuffer( "Server: " ).append( server ).append( "\r\n" ).toString() );
		resp.append( new StringBuffer( "Content-Type: text/html;charset=" ).append( charset ).append( "\r\n" ).toString() );
		// The length counts bytes in the given charset, not characters, so "é" counts as 2 in
		// UTF-8; an unknown charset throws UnsupportedEncodingException.
		resp.append( new StringBuffer( "Content-Length: " ).append( message.getBytes( charset ).length ).append( "\r\n" ).toString() );
		// The empty CRLF line separates the headers from the body.
		resp.append( "\r\n" );
		resp.append( message );
		
		return resp.toString();
	}
	
	// ==================================================================================================
	// etc...
	
	public static final int TEXT_VIEW		= 0;
	public static final int HTML_BR_VIEW	= 1;
	
	/**
	 * TEXT_VIEW escapes the markup characters and turns newlines into br tags, and HTML_BR_VIEW
	 * only converts newlines. Any other format returns the content unchanged.
	 */
	public static String encodeContent( String content , int format ){
		switch( format ){
			case WebUtil.TEXT_VIEW:
				// The ampersand is replaced first so the entities added afterwards are not escaped
				// again; newlines become br after escaping, so the tag itself survives.
				return content.replaceAll( "&" , "&amp;" ).replaceAll( "<" , "&lt;" ).replaceAll( ">" , "&gt;" ).replaceAll( "'" , "&apos;" ).replaceAll( "\"" , "&quot;" ).replaceAll( "\n" , "<br>" );
			case WebUtil.HTML_BR_VIEW:
				return content.replaceAll( "\n" , "<br>" );
		}
		return content;
	}
	
	public static String crop( String content , int maxLength ) {
		if( content == null ) {
			return "";
		}
		// For example, "abcdef" with maxLength 3 gives "abc...". A negative maxLength makes
		// substring throw.
		return ( content.length() > maxLength ) ? new StringBuffer( content.substring(0, maxLength ) ).append( "..." ).toString() : content;
	}
	
	public static String removeTag( String content ) {

		// Each '<'...'>' pair is removed in turn, scanning from left to right. A '<' with no
		// later '>' stops removal and is kept. Null content throws.
		StringBuffer result = new StringBuffer();
		int pos = 0;
		// For example, "a<b>c<d" keeps "a", skips "<b>", then finds no '>' after the second '<'
		// and appends the tail, giving "ac<d".
		int tagStart = content.indexOf( "<" );
		while( tagStart != -1 ){
			int tagEnd = content.indexOf( ">" , tagStart );
			if( tagEnd == -1 ){
				break;
			}
			result.append( content.substring( pos , tagStart ) );
			pos = tagEnd + 1;
			tagStart = content.indexOf( "<" , pos );
		}
		result.append( content.substring( pos ) );
		
		return result.toString();
	}
	
	// ==================================================================================================
	// Paging
	
	public static String createPaging( int totalCount , int currentPage, int pageSize , int pagingSize , String link , String pageVal ) {
		String paging = "";
		if( totalCount < 1 ) {
			return "";
		}
		// The page parameter joins with '&' if the link already carries a query string, otherwise
		// with '?'.
		String separator = ( link.indexOf( '?' ) > -1 ) ? "&" : "?";
		
		int crtPageS = 0;
		
		// The division is rounded up, so 95 rows at 10 per page gives 10 pages; a pageSize of 0
		// throws ArithmeticException.
		int totalPage 	= totalCount / pageSize;
		
		if( ( totalCount % pageSize ) != 0 ){
			totalPage++;
		}
		
		// This is the first page of the block holding currentPage. With pagingSize 5, page 7 gives
		// 1*5+1=6 and page 10 gives (2-1)*5+1=6.
		crtPageS = ( ( ( currentPage / pagingSize ) - ( ( currentPage % pagingSize == 0 ) ? 1 : 0 ) ) * pagingSize ) + 1;
		
		// The first-page and PREV links appear only after the first block; PREV points to the last
		// page of the previous block.
		if( crtPageS != 1 ) {
			paging += new StringBuffer( "" ).append( "<a href='" ).append( link ).append( separator ).append( pageVal ).append( "=1" ).append( "' target=_self>[1]</a>.." ).toString();
			paging += new StringBuffer( "<a href='" ).append( link ).append( separator ).append( pageVal ).append( "=" ).append( crtPageS - 1 ).append( "' target=_self>PREV</a> ").toString();
		}
		
		for( int i = 0; i < pagingSize; i++ ) {
			int pageNum = ( crtPageS + i );
			if( pageNum <= totalPage ) {
				if( pageNum == currentPage ) {
					paging += new StringBuffer( "<b>[" ).append( pageNum ).append( "]</b>" ).toString();
				}else{
					paging += new StringBuffer( "<a href='" ).append( link ).append( separator ).append( pageVal ).append( "=" ).append( pageNum ).append( "' target=_self>[" ).append( pageNum ).append( "]</a>" ).toString();
				}
			}
		}
		
		// NEXT and the last-page link appear only when pages exist beyond this block; with 10
		// pages and a block of 6 to 10 they are omitted.
		if( ( ( crtPageS + pagingSize ) - 1 ) < totalPage ) {
			paging += new StringBuffer( " <a href='" ).append( link ).append( separator ).append( pageVal ).append( "=" ).append( ( crtPageS + pagingSize ) ).append( "' target=_self>NEXT</a>" ).toString();
			paging += new StringBuffer( "..<a href='" ).append( link ).append( separator ).append( pageVal ).append( "=" ).append( totalPage ).append( "' target=_self>[" ).append( totalPage ).append( "]</a>" ).toString();
		}
		
		return paging;
	}
	
	public static String createPagingByForm( int totalCount , int currentPage, int pageSize , int pagingSize , String formId , String pageVal ) {
		StringBuffer paging = new StringBuffer();
		
		if( totalCount < 1 ) {
			return "";
		}
		
		int crtPageS = 0;
		
		int totalPage 	= totalCount / pageSize;
		
		if( ( totalCount % pageSize ) != 0 ){
			totalPage++;
		}
		
		crtPageS = ( ( ( currentPage / pagingSize ) - ( ( currentPage % pagingSize == 0 ) ? 1 : 0 ) ) * pagingSize ) + 1;
		
		// The script defines pagelink, which writes the page into the form field named by pageVal
		// and submits the form found by formId; both strings are inserted into the script
		// unchanged.
		paging.append( "<script language='javascript'>" );
		paging.append( "var pagelink = function( page ){" );
		paging.append( new StringBuffer( "\tvar f = document.getElementById( '" ).append( formId ).append( "' );" ).toString() );
		paging.append( new StringBuffer( "\tf." ).append( pageVal ).append( ".value = page;" ).toString() );
		paging.append( "\tf.submit();" );
		paging.append( "};" );
		paging.append( "</script>" );
		
		if( crtPageS != 1 ) {
			paging.append( new StringBuffer( "<span style='cursor:pointer;' onclick='pagelink( " ).append( 1 ).append( " );'>[1]</span>" ).toString() );
			paging.append( ".." );
			paging.append( new StringBuffer( "<span style='cursor:pointer;' onclick='pagelink( " ).append( crtPageS - 1 ).append( " );'>PREV</span> " ).toString() );
		}
		
		for( int i = 0; i < pagingSize; i++ ) {
			int pageNum = ( crtPageS + i );
			if( pageNum <= totalPage ) {
				if( pageNum == currentPage ) {
					paging.append( new StringBuffer( "<b>[" ).append( pageNum ).append( "]</b>" ).toString() );
				}else{
					paging.append( new StringBuffer( "<span style='cursor:pointer;' onclick='pagelink( " ).append( pageNum ).append( " );'>[" ).append( pageNum ).append( "]</span>" ).toString() );
				}
			}
		}
		
		if( ( ( crtPageS + pagingSize ) - 1 ) < totalPage ) {
			paging.append( new StringBuffer( " <span style='cursor:pointer;' onclick='pagelink( " ).append( ( crtPageS + pagingSize ) ).append( " );'>NEXT</span>" ).toString() );
			paging.append( new StringBuffer( "..<span style='cursor:pointer;' onclick='pagelink( " ).append( totalPage ).append( " );'>[" ).append( totalPage ).append( "]</span>" ).toString() );
		}
		
		return paging.toString();
	}
	
	public static String createReversePagingByForm( int totalCount , int currentPage, int pageSize , int pagingSize , String formId , String pageVal ) {
		StringBuffer paging = new StringBuffer();
		
		if( totalCount < 1 ) {
			return "";
		}
		
		int crtPageS = 0;
		
		int totalPage 	= totalCount / pageSize;
		if( ( totalCount % pageSize ) != 0 ){
			totalPage++;
		}
		
		// The blocks are counted down from the last page. remainPage is the number of pages from
		// currentPage up to totalPage, and pagePart is that count divided by pagingSize, rounded
		// up.
		int remainPage = totalPage - currentPage + 1;
		int pagePart = remainPage / pagingSize;
		if( ( remainPage % pagingSize ) != 0 ){
			pagePart++;
		}
		
		int currentIndex = currentPage % pagingSize;
		// With 13 pages, a block size of 5 and page 10, remainPage is 4 and pagePart is 1, so
		// crtPageS is 9 and the block lists 13 down to 9.
		crtPageS = totalPage - ( ( ( pagePart * pagingSize ) - 1 ) );
		
		paging.append( "<script language='javascript'>" );
		paging.append( "var pagelink = function( page ){" );
		paging.append( new StringBuffer( "\tvar f = document.getElementById( '" ).append( formId ).append( "' );" ).toString() );
		paging.append( new StringBuffer( "\tf." ).append( pageVal ).append( ".value = page;" ).toString() );
		paging.append( "\tf.submit();" );
		paging.append( "};" );
		paging.append( "</script>" );
		
		// The labels run in reverse: PREV jumps to higher page numbers and NEXT, further down, to
		// lower ones.
		if( (crtPageS+pagingSize) - 1 < totalPage ) {
			paging.append( new StringBuffer( "<span style='cursor:pointer;' onclick='pagelink( " ).append( totalPage ).append( " );'>[" ).append( totalPage ).append( "]</span>" ).append(".. ").toString() );
			paging.append( new StringBuffer( "<span style='cursor:pointer;' onclick='pagelink( " ).append( crtPageS+pagingSize ).append( " );'>PREV</span>" ).toString() );
		}
		
		// 페이징 처리
		System.out.println("START PAGE : "+crtPageS);
		System.out.println(pagingSize);
		for( int i = pagingSize -1; i >= 0; i-- ) {
			int pageNum = ( crtPageS + i );
			// crtPageS can fall below 1 in the lowest block, so page numbers under 1 are skipped.
			if( pageNum <= totalPage && pageNum >= 1 ) {
				if( pageNum == currentPage ) {
					paging.append( new StringBuffer( "<b>[" ).append( pageNum ).append( "]</b>" ).toString() );
				}else{
					paging.append( new StringBuffer( "<span style='cursor:pointer;' onclick='pagelink( " ).append( pageNum ).append( " );'>[" ).append( pageNum ).append( "]</span>" ).toString() );
				}
			}
		}
		
		if( crtPageS > 1 ) {
			paging.append( new StringBuffer( "<span style='cursor:pointer;' onclick='pagelink( " ).append( ( crtPageS - 1 ) ).append( " );'>NEXT</span>" ).toString() );
			paging.append( ".. " );
			paging.append( new StringBuffer( "<span style='cursor:pointer;' onclick='pagelink( " ).append( 1 ).append( " );'>[1]</span>" ).toString() );
		}
		
		return paging.toString();
	}
	
	public static int getLastPage( int totalCount , int pageSize ){
		// This is the same rounded-up division the paging builders use: 95 or 100 rows at 10 per
		// page both give 10, and 0 rows gives 0.
		int lastPage = totalCount / pageSize;
		if( totalCount % pageSize != 0 ){
			lastPage++;
		}
		return lastPage;
	}
	
	public static void main(String[] args) throws Exception {

		// Here crtPageS is 13-(15-1) = -1, so the output is [13].. and PREV to page 4, then links
		// 3 and 2, a bold 1, and no NEXT.
		System.out.println(createReversePagingByForm(13, 1, 1, 5, "aa", "page"));
	}
}
