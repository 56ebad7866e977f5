/*
 * Static entry points that build the provider, parser and manager implementations and keep one
 * shared database instance, created lazily.
 */
package com.mitabex.epub;

import android.content.Context;

public class EpubFactory {
	private static EpubDBImpl db = null;
	
	private EpubFactory() {}
	
	public static EpubProvider createProvider(Context context, EpubDRM drm, EpubDB db, EpubSettings settings) throws EpubException {
		return new EpubProviderImpl(context, drm, db, settings);
	}
	
	public static EpubParser createParser(Context context, String path, String logKey, EpubProvider provider, EpubParser.ParseMode parseMode) throws EpubException {
		return new EpubParserImpl(context, path, logKey, provider, parseMode);
	}
	
	public static EpubManager createManager(Context context, String logKey, EpubProvider provider, EpubSettings settings) throws EpubException {
		return new EpubManagerImpl(context, logKey, provider, settings);
	}
	
	public static EpubDB getDBInstance(Context context, EpubDB.Listener listener) {
		// Only the first call uses its context and listener and runs checkUpgrade before
		// returning; later calls return the same instance.
		if(db == null) {
			db = new EpubDBImpl(context, listener);
			db.checkUpgrade();
		}
		return db;
	}
	
	public static void destroyDBInstance() {
		if(db != null)
			db.destroy();
		// The next getDBInstance then builds a new instance and checks for an upgrade again.
		db = null;
	}
}
