/*
 * Holds int message codes 0 to 2 in a class that cannot be instantiated.
 */
package com.mitabex.epub;

public class EpubMessage 
{
	/**
	 * change_to_invalid_page<br>
	 * first_page<br>
	 * last_page<br>
	 * 
	 */
	private EpubMessage()
	{
		
	}
	

	public static final int CHANGE_TO_INVALID_PAGE = 0;
	public static final int FIRST_PAGE = 1;
	public static final int LAST_PAGE = 2;
}
