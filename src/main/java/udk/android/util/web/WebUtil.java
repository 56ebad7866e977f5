package udk.android.util.web;

import java.io.UnsupportedEncodingException;

/**
 * Builds paging link HTML and holds small text and HTTP helpers. The paging methods return HTML
 * strings and never escape link_url, form names or parameter names.
 */
public class WebUtil {
	public static final int TEXT_VIEW = 0;
	public static final int HTML_BR_VIEW = 1;

	/**
	 * @param total_count 총 컬럼 수
	 * @param curr_page 현재 페이지 번호
	 * @param part_row_count 페이지 컬럼 수
	 * @param page_block 출력되는 페이지 개수 수
	 * @param link_url 링크 주소
	 * @param qs_page_param URL 페이지 연결 파라미터
	 * @return
	 */
	public static String createPaging(int total_count, int curr_page, int part_row_count, int page_block, String link_url, String qs_page_param) {
		//페이지 기본 구조는 다음과 같다. 기본적으로 첫페이지 링크로 이동하는 "[1]", 이전 블럭으로 이동하는 "PREV" 링크를 제외하면 현재 페이지의 그 다음 페이지들을 출력하고,
		//넥스트 블럭환으로 이동하는 "NEXT" 링크와 마지막 페이지 링크로 이동하는 "[마지막페이지번호]" 링크를 부여한다.
		//PREV [그다음페이지] ...[끝페이지] NEXT

		String output = "";

		// Zero or negative totals give an empty string. part_row_count must be positive, because a
		// zero divisor below throws ArithmeticException.
		if( total_count <= 0 ) return "";

		String url_queryString = "";
		// The page parameter is added to any query string already in link_url. Otherwise it starts
		// a new one.
		if( link_url.indexOf('?') >= 0 ) url_queryString = "&";
		else url_queryString = "?";

		int end_page = 0;		//해당 페이지 그룹핑에 접해있는 그룹핑중 가장 큰 값, 즉 그 다음 페이지그룹핑 스레드에서 가장 작게 시작되는 페이지번호는 end_page + 1이다.

		//마지막 페이지
		end_page = total_count / part_row_count;
		// Ceiling division gives the page count. For example, 95 rows at 10 per page gives 10
		// pages.
		if( total_count % part_row_count != 0 ) end_page++;

		//시작 페이지
		int start_page = ((curr_page / page_block) - ((curr_page % page_block == 0)?1:0)) * page_block + 1;

		//하단 페이지 그룹핑 출력

		String prevPage = "";
		// start_page is the first page of the block that holds curr_page. With page_block 10,
		// curr_page 10 gives (1-1)*10+1 = 1 and curr_page 11 gives 11. When start_page is not 1, a
		// jump to page 1 and a PREV link to the previous block's last page are added.
		if( start_page != 1 )
		{
			prevPage += "<a href='"+link_url+url_queryString+qs_page_param+"=1' target=_self>[1]</a>..";
			prevPage += "<a href='"+link_url+url_queryString+qs_page_param+"="+(start_page-1)+"' target=_self>PREV</a> ";
		}

		for( int i=0; i< page_block; i++ )
		{
			int page = start_page + i;
			// The last block can be shorter than page_block, so numbering stops at end_page.
			if( page > end_page ) break;
			// The current page is shown in bold with no link.
			prevPage += ((page==curr_page)?"<b>[":("<a href='"+link_url+url_queryString+qs_page_param+"="+page+"' target=_self>[")) + page + ((page==curr_page)?"]</b>":"]</a>");
		}

		// NEXT appears only when pages remain past this block. For 10 pages with page_block 10,
		// block 1..10 gets no NEXT.
		if( (start_page + page_block)- 1 < end_page) {
			prevPage += " <a href='"+link_url+url_queryString+qs_page_param+"="+(start_page + page_block)+"' target=_self>NEXT</a>";
			prevPage += "..<a href='"+link_url+url_queryString+qs_page_param+"="+end_page+"' target=_self>["+end_page+"]</a>";
		}


		output = prevPage;
		return output;
	}
	/**
	 * @param total_count 총 컬럼 수
	 * @param curr_page 현재 페이지 번호
	 * @param part_row_count 페이지 컬럼 수
	 * @param page_block 출력되는 페이지 개수 수
	 * @param form_name 폼네임
	 * @param qs_page_param 페이지 연결 파라미터명
	 * @return
	 */
	public static String createPagingByForm(int total_count, int curr_page, int part_row_count, int page_block, String form_name, String qs_page_param) {
		//페이지 기본 구조는 다음과 같다. 기본적으로 첫페이지 링크로 이동하는 "[1]", 이전 블럭으로 이동하는 "PREV" 링크를 제외하면 현재 페이지의 그 다음 페이지들을 출력하고,
		//넥스트 블럭환으로 이동하는 "NEXT" 링크와 마지막 페이지 링크로 이동하는 "[마지막페이지번호]" 링크를 부여한다.
		//PREV [그다음페이지] ...[끝페이지] NEXT

		if( total_count <= 0 ) return "";

		int end_page = 0;		//해당 페이지 그룹핑에 접해있는 그룹핑중 가장 큰 값, 즉 그 다음 페이지그룹핑 스레드에서 가장 작게 시작되는 페이지번호는 end_page + 1이다.

		//마지막 페이지
		end_page = total_count / part_row_count;
		if( total_count % part_row_count != 0 ) end_page++;

		//시작 페이지
		int start_page = ((curr_page / page_block) - ((curr_page % page_block == 0)?1:0)) * page_block + 1;

		//하단 페이지 그룹핑 출력

		StringBuffer prevPage = new StringBuffer();

		// The script defines pagelink(page). It finds the form whose element id is form_name, sets
		// its field named qs_page_param to page, and submits. The script is emitted again on every
		// call.
		prevPage.append( "<script language='javascript'>" );
		prevPage.append( "var pagelink = function( page ){" );
		prevPage.append( "	var f = document.getElementById( '" + form_name + "' );" );
		prevPage.append( "	f." + qs_page_param + ".value = page;" );
		prevPage.append( "	f.submit();" );
		prevPage.append( "};" );
		prevPage.append( "</script>" );

		if( start_page != 1 )
		{
			prevPage.append( "<span style='cursor:pointer;' onclick='pagelink( 1 );'>[1]</span>..");
			prevPage.append( "<span style='cursor:pointer;' onclick='pagelink( " + (start_page - 1) + " );'>PREV</span> ");
		}

		for( int i=0; i< page_block; i++ )
		{
			int page = start_page + i;
			if( page > end_page ) break;

			prevPage.append( (page==curr_page)?
					"<b>[" + page + "]</b>":
					"<span style='cursor:pointer;' onclick='pagelink( " + page + " );'>[" + page + "]</span>"
			);
		}

		if( (start_page + page_block)-1 < end_page)
		{
			prevPage.append( " <span style='cursor:pointer;' onclick='pagelink( " + (start_page + page_block) + " );'>NEXT</span>" );
			prevPage.append( "..<span style='cursor:pointer;' onclick='pagelink( " + end_page + " );'>[" + end_page + "]</span>" );
		}
		return prevPage.toString ();
	}

	/**
	 * Lists pages in descending order, highest page first. translatedCurrentPage counts pages from
	 * the end: with 13 pages, page 13 maps to 1 and page 1 maps to 13.
	 */
	public static String createReversePagingByForm( int totalCount, int currentPage, int partRowCount, int pageBlock, String formName, String pageVariableName ){

		if( totalCount <= 0 ) return "";

		int totalPageCount = totalCount / partRowCount;
		if( totalCount % partRowCount != 0 ) totalPageCount++;

		int translatedCurrentPage = totalPageCount - currentPage + 1;

		int reverseBlockCount = translatedCurrentPage / pageBlock;
		if ( translatedCurrentPage % pageBlock != 0 ) reverseBlockCount++;

		// nextLeftPage is the lowest page of the current block and can be zero or negative in the
		// last block. For 13 rows, 1 per page, block 5 and currentPage 1: reverseBlockCount is 3,
		// so nextLeftPage = 13 - 14 = -1.
		int nextLeftPage = totalPageCount - (reverseBlockCount * pageBlock - 1);

		StringBuffer output = new StringBuffer();

		output.append( "<script language='javascript'>" );
		output.append( "var pagelink = function( page ){" );
		output.append( "	var f = document.getElementById( '" + formName + "' );" );
		output.append( "	f." + pageVariableName + ".value = page;" );
		output.append( "	f.submit();" );
		output.append( "};" );
		output.append( "</script>" );

		// PREV links to the block of higher pages. In the example above, 13 > 3, so PREV goes to
		// page 4.
		if( totalPageCount > (nextLeftPage + pageBlock) - 1 ) {
			output.append( "<span style='cursor:pointer;' onclick='pagelink( " + (totalPageCount) + " );'>[" + (totalPageCount) + "]</span>.. ");
			output.append( "<span style='cursor:pointer;' onclick='pagelink( " + (nextLeftPage + pageBlock) + " );'>PREV</span>");
		}

		//현재페이지
		System.out.println ("START PAGE : "+nextLeftPage);
		System.out.println (pageBlock);
		for( int i=pageBlock-1; i>=0; i-- ){

			int page = nextLeftPage + i;

			// Pages outside 1..totalPageCount are skipped. In the example, 3, 2 and 1 print, and 0
			// and -1 are dropped.
			if( page > totalPageCount || page <= 0 )
				continue;

			output.append( (page == currentPage) ?
					"<b>[" + page + "]</b>":
					"<span style='cursor:pointer;' onclick='pagelink( " + page + " );'>[" + page + "]</span>" );
		}

		// NEXT goes to the block of lower pages, so it is shown only while pages below
		// nextLeftPage exist.
		if( nextLeftPage > 1 ) {
			output.append( "<span style='cursor:pointer;' onclick='pagelink( " + (nextLeftPage - 1) + " );'>NEXT</span>.. ");
			output.append( "<span style='cursor:pointer;' onclick='pagelink( 1 );'>[1]</span>");
		}

		return output.toString ();
	}

	/**
	 * A null input returns "". A cut result is length + 3 characters because "..." is appended. A
	 * negative length throws when the string is longer than it.
	 */
	public static String crop(String str, int length) {
		if(str == null)return "";
		return str.length() > length ? str.substring (0,length) + "..." : str;
	}

	/**
	 * XML 엔티티 문자로 변환
	 * @param content
	 * @param viewType
	 * @return
	 */
	public static String encodeContent(String content, int viewType)
	{
		// TEXT_VIEW falls through on purpose: it escapes, then also turns newlines into <br>. '&'
		// is replaced first so the entities added after it are not escaped again. Any other
		// viewType returns content unchanged, and null content throws.
		switch(viewType)
		{
			case TEXT_VIEW:
				content = content.replaceAll("&", "&amp;");
				content = content.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
				content = content.replaceAll("'", "&apos;").replaceAll("\"", "&quot;");
				// 줄바꿈 변환으로 이어짐
			case HTML_BR_VIEW:
				content = content.replaceAll("\n", "<br>");
				break;
			default:
		}
		return content;

	}

	/**
	 * Uses the same ceiling division as the paging methods. part_row_count must not be zero.
	 */
	public static int getLastPage( int total_count, int part_row_count )
	{
		int last_page = total_count / part_row_count;
		if( total_count % part_row_count != 0 ) last_page++;
		return last_page;
	}

	public static void main(String[] args) throws Exception {
		System.out.println (createReversePagingByForm( 13, 1, 1, 5, "aa", "page" ));

	}

	/**
	 * Each pass removes the first '<' and the next '>' after it, with everything between, then
	 * repeats once per removed tag. A '<' with no later '>' is left in place.
	 */
	public static String removeTag( String content )
	{
		int firstOpenTagCharPos = content.indexOf("<");
		while( firstOpenTagCharPos != -1 )
		{
			int firstCloseTagCharPos = content.indexOf(">", firstOpenTagCharPos);
			if( firstCloseTagCharPos == -1 ) break;
			content = content.substring(0, firstOpenTagCharPos) + content.substring(firstCloseTagCharPos + 1);
			firstOpenTagCharPos = content.indexOf("<");
		}

		return content;
	}

	public static String toHttpResponse(String originalText, String serverInfo, String charset) throws UnsupportedEncodingException {
		StringBuffer builder = new StringBuffer();
        builder.append("HTTP/1.1 200 OK"+"\r\n");
        builder.append("Server: " + serverInfo + "\r\n");
        builder.append("Content-Type: text/html;charset=" + charset + "\r\n");
        // Content-Length counts bytes in the given charset, not characters, so multibyte text gets
        // the right length. An unknown charset throws UnsupportedEncodingException.
        builder.append("Content-Length: " + originalText.getBytes(charset).length + "\r\n");
        builder.append("\r\n");
        builder.append(originalText);
		return builder.toString();
	}
}
