/*
 * Declares an EPUB parser run through parse(listener), which reports start, completion with the
 * parsed Epub (in two variants), or an EpubException.
 */
package com.mitabex.epub;

import com.mitabex.epub.model.Epub;

public interface EpubParser
{
	public static enum ParseMode
	{
		STRICT, NORMAL,
	}

	public void parse(Listener listener);

	public void destroy();

	public interface Listener
	{
		public void onParseStart(EpubParser epubParser);

		public void onParseComplete(EpubParser epubParser, Epub epub);

		public void onParseCompleteInBackground(EpubParser epubParser, Epub epub);

		public void onParseError(EpubParser epubParser, EpubException epubException);
	}
}
