/*
 * Builds the EPUB engine's settings from a Book and supplies the color themes the viewer picks by
 * id. The constructor copies the book's font family, font size and line height into the inherited
 * initialStyle. getTheme turns an id into a ColorTheme, a DefaultTheme whose id, text color string
 * and inside-frame background color are fixed when it is built. Ids other than 1 and 7 fall back
 * to theme 0.
 */
package com.mileno.B2BLib.ebook0010.utils;

import com.mileno.B2BLib.ebook0010.BaseApplication;
import com.mileno.B2BLib.ebook0010.R;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mitabex.epub.EpubSettings;

/**
 * The viewer's EPUB settings: the book's own style (font, size, line height) and the three
 * background themes of the settings dialog, 0 (white), 1 (sepia) and 7 (night).
 */
public class DefaultViewerSettings extends EpubSettings {

	public DefaultViewerSettings(BaseApplication app, Book book) {
		// A font family index of 0 leaves the inherited font family as it is; a positive index
		// picks that label from font_type_labels, so it must be below the array's length.
		if (book.getBookFontFamily() > 0) {
			initialStyle.fontFamily = app.getResources().getStringArray(R.array.font_type_labels)[book.getBookFontFamily()];
		}
		initialStyle.fontSize = book.getBookFontSize();
		initialStyle.lineHeight = book.getBookLineHeight();
	}

	public Theme getTheme(int id) {
		// Each call builds a new theme object, so callers compare themes by getId, not by
		// reference.
		switch (id) {
		case 1:
			return new ColorTheme(1, "#5B4636", 0xFFF4ECD8);
		case 7:
			return new ColorTheme(7, "#DDDDDD", 0xFF222222);
		// Every other id, including negative ones, gets theme 0, so an unknown stored id still
		// yields a theme.
		default:
			return new ColorTheme(0, "none", 0xFFFFFFFF);
		}
	}

	/**
	 * Only the id, the text color string and the background color differ between themes;
	 * everything else comes from DefaultTheme.
	 */
	private static class ColorTheme extends DefaultTheme {
		private final int id;
		private final String textColor;
		private final int backgroundColor;

		ColorTheme(int id, String textColor, int backgroundColor) {
			this.id = id;
			this.textColor = textColor;
			this.backgroundColor = backgroundColor;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public String getTextColorString() {
			return textColor;
		}

		@Override
		public int getBackgroundInsideFrameColor() {
			return backgroundColor;
		}

		/**
		 * Pre-paginated frames use the same background color as reflowable ones.
		 */
		@Override
		public int getPrePaginatedBackgroundInsideFrameColor() {
			return backgroundColor;
		}
	}
}
