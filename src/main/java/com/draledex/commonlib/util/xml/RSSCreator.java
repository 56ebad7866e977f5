/*
 * Builds an RSS 2.0 document as a string. The constructor fixes the channel title, link and
 * description and stamps the channel date. Each addArticle call appends one RSSArticle to an
 * in-memory list. createToString writes the channel header and then one item per article, in the
 * order the articles were added. The language is fixed at "ko" and there is no setter for it.
 */
package com.draledex.commonlib.util.xml;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RSSCreator {
	private String rssTitle;
	private String link;
	private String rssDescription;
	/**
	 * Set once in the constructor, so the channel date is the creation time, not the time the XML
	 * is generated.
	 */
	private Timestamp rssPubDate;
	
	private String language = "ko";
	/**
	 * A raw list of RSSArticle; createToString casts each entry back to RSSArticle.
	 */
	private List articleList = new ArrayList();
	
	public static void main( String[] args ) {
		// The demo adds three articles, each one minute older than the last: for i = 2 the date is
		// now minus 120000 ms.
		RSSCreator creator = new RSSCreator( "sample-blog", "http://blog.example", "" );
		
		for( int i = 0; i < 3; i++ ) {
			creator.addArticle(	new StringBuffer( "title" ).append( i + 1 ).toString(),
								new StringBuffer( "http://blog.example/link" ).append( i + 1 ).toString(),
								new StringBuffer( "content<b><font>" ).append( i + 1 ).append( "</font></b>" ).toString(),
								"some category",
								"sample-author",
								new StringBuffer( "article_" ).append( i + 1 ).toString(),
								"http://blog.example/commentLink",
								new Timestamp( System.currentTimeMillis() - i * 60000L ) );
		}
		
		String xml = creator.createToString();
		System.out.println( xml );
	}
	
	public RSSCreator( String rssTitle, String link, String rssDescription ) {
		this.rssTitle = rssTitle;
		this.link = link;
		this.rssDescription = rssDescription;
		rssPubDate = new Timestamp( System.currentTimeMillis() );
	}
	
	public void addArticle( String title, String link, String descriptionHtml, String category, String author, String guid, String commentsUrl, Timestamp pubDate ) {
		RSSArticle article = new RSSArticle();
		article.setTitle( title );
		article.setLink( link );
		article.setDescriptionHtml( descriptionHtml );
		article.setCategory( category );
		article.setAuthor( author );
		article.setGuid( guid );
		article.setCommentsUrl( commentsUrl );
		article.setPubDate( pubDate );
		
		// Articles are only appended, so duplicates are kept and nothing is sorted by date.
		articleList.add( article );
	}
	
	/**
	 * Text fields are wrapped in CDATA, so HTML in descriptions passes through without escaping.
	 * Language and guid are written as they are; dates are written in RFC 822 form. A null field is appended as the text
	 * "null".
	 */
	public String createToString() {
		StringBuffer sb = new StringBuffer();
		sb.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
		sb.append( "<rss version=\"2.0\">\n" );
		sb.append( "	<channel>\n" );
		sb.append( new StringBuffer( "		<title><![CDATA[" ).append( rssTitle ).append( "]]></title>\n" ).toString() );
		sb.append( new StringBuffer( "		<link><![CDATA[" ).append( link ).append( "]]></link>\n" ).toString() );
		sb.append( new StringBuffer( "		<description><![CDATA[" ).append( rssDescription ).append( "]]></description>\n" ).toString() );
		sb.append( new StringBuffer( "		<language>" ).append( language ).append( "</language>\n" ).toString() );
		// Dates are written in RFC 822 form, e.g. "Sun, 02 Jan 2000 03:04:05 +0900".
		sb.append( new StringBuffer( "		<pubDate>" ).append( toRfc822( rssPubDate ) ).append( "</pubDate>\n" ).toString() );
		// An empty generator element is always written.
		sb.append( "		<generator/>\n" );
		for( int i = 0; i < articleList.size(); i++ ) {
			// The cast holds because addArticle is the only place that fills the list.
			RSSArticle article = (RSSArticle) articleList.get( i );
			sb.append( "		<item>\n" );
			sb.append( new StringBuffer( "			<title><![CDATA[" ).append( article.getTitle() ).append("]]></title>\n" ).toString() );
			sb.append( new StringBuffer( "			<link><![CDATA[" ).append( article.getLink()  ).append("]]></link>\n" ).toString() );
			sb.append( new StringBuffer( "			<description><![CDATA[" ).append( article.getDescriptionHtml() ).append("]]></description>\n" ).toString() );
			sb.append( new StringBuffer( "			<category><![CDATA[" ).append( article.getCategory() ).append("]]></category>\n" ).toString() );
			sb.append( new StringBuffer( "			<author><![CDATA[" ).append( article.getAuthor() ).append("]]></author>\n" ).toString() );
			sb.append( new StringBuffer( "			<guid>" ).append( article.getGuid()  ).append("</guid>\n" ).toString() );
			sb.append( new StringBuffer( "			<comments><![CDATA[" ).append( article.getCommentsUrl()  ).append("]]></comments>\n" ).toString() );
			sb.append( new StringBuffer( "			<pubDate>" ).append( toRfc822( article.getPubDate() ) ).append("</pubDate>\n" ).toString() );
			sb.append( "		</item>\n" );
		}
		sb.append( "	</channel>\n" );
		sb.append( "</rss>\n" );
		
		return sb.toString();
	}
	
	/**
	 * Returns null for a null date, which createToString then appends as "null". Locale.US keeps
	 * day and month names in English whatever the default locale is, and Z writes the default time
	 * zone's offset. A new formatter is made on each call because SimpleDateFormat instances are
	 * not thread-safe to share.
	 */
	private static String toRfc822( Timestamp date ) {
		if( date == null ) {
			return null;
		}
		return new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US ).format( date );
	}
}
