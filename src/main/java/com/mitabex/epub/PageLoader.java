/*
 * Computes and caches the page count of every spine item and the page position of every navigation
 * item for one book laid out under one set of display parameters. load builds a Key from the book
 * id, viewport, spread settings, style and paddings, then restores counts from the database. When
 * any count is missing, it either asks a remote service (if a network is connected) or paginates
 * locally. Local pagination gives pre-paginated items one page, then keeps three offscreen
 * research views measuring reflowable items one at a time, with InnerListener callbacks storing
 * each result and requesting the next. onPageCalculationEnd turns the counts into running page
 * sums and a sorted TOC list, and uploads the local result when the service reported having none.
 */
package com.mitabex.epub;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.mitabex.epub.model.MultiMap;
import com.mitabex.epub.model.NavigationDocument;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PageLoader {
	
	interface Listener {
		void onPageCalculationStart();
		void onPageCalculationEnd(boolean alreadyCalculated, boolean totalPageChanged);
		void onPageCalculationProgress(int pageCalculated, int itemrefCount);
	}
	
	

	private static String TAG = "PageLoader";
	private EpubManagerImpl.Params params = new EpubManagerImpl.Params();
	private boolean destroyed;
	/**
	 * Start time set in onPageCalculationStart, used only for the elapsed-time log in
	 * onPageCalculationEnd.
	 */
	private long time;
	
	private EpubManagerImpl manager;
	/**
	 * Spine items in reading order; onPageCalculationProgress fills an array of this size by
	 * getIndex(), so indexes are expected to run from 0 to size-1.
	 */
	private List<PackageDocument.Spine.Itemref> itemrefs;
	private List<NavigationDocument.Nav.Item> sortedTocItems;
	/**
	 * Layout whose counts currently sit on the itemrefs; load with an equal key does nothing and
	 * returns false.
	 */
	private Key key;
	
	/**
	 * All nav items per role in document order; stored TOC pages are JSON arrays matched to these
	 * items by position, so the order must stay stable.
	 */
	private MultiMap<String, NavigationDocument.Nav.Item> navItemMap;
	/**
	 * Per role, nav items grouped by the spine index they point into; only items with a non-empty
	 * href are grouped, so only those receive page numbers from research views.
	 */
	private Map<String, MultiMap<Integer, NavigationDocument.Nav.Item>> navItemrefMap;
	
	/**
	 * True after load when at least one item still has PAGE_NOT_CALCULATED.
	 */
	private boolean needCalculation;
	/**
	 * Set by load and when every item is measured, cleared when local pagination starts; while
	 * true, callbacks and calculateNextReflowableItem return at once.
	 */
	private boolean calculated = false;
	/**
	 * Guards calculatePrePaginated against starting twice; cleared again in onPageCalculationEnd.
	 */
	private boolean calculating = false;
	
	
	private static int RESEARCH_VIEW_COUNT = 3;
	/**
	 * Sentinels: 0 for non-linear items, so they add nothing to page sums; -1 still needs
	 * measuring; -2 is being measured by a research view.
	 */
	static int PAGE_NOT_REQUIERED = 0;
	static int PAGE_NOT_CALCULATED = -1;
	static int PAGE_CALCULATING = -2;
	
	private EpubResearchView[] researchViews;
	/**
	 * Lowest spine index that may still be unfinished; scans in calculateNextReflowableItem start
	 * here.
	 */
	private int minIndex;
	private int totalPage;
	
	/**
	 * Replaced on every load; callbacks compare themselves to it, so results from views of an
	 * earlier load are dropped.
	 */
	private InnerListener innerListener;

	private boolean notneedCalculation = true;
	/**
	 * Copied from load for the request bodies; AsyncBookDataIns resets width, heigh and username
	 * after its upload.
	 */
	int width = 0;
	int heigh = 0;
	String bookid = "";
	String username = "";
	/**
	 * Holds "No Data." after the service reported no stored pagination, which makes
	 * onPageCalculationEnd upload the local result.
	 */
	String BookDataSel = "";
	Context context ;
	
	PageLoader(EpubManagerImpl manager) {
		this.manager = manager;
		this.navItemMap = new MultiMap<String, NavigationDocument.Nav.Item>();
		this.navItemrefMap = new HashMap<String, MultiMap<Integer, NavigationDocument.Nav.Item>>();
		this.sortedTocItems = new ArrayList<NavigationDocument.Nav.Item>();
		
		this.researchViews = new EpubResearchView[RESEARCH_VIEW_COUNT];
		
		PackageDocument packageDocument = manager.getPackageDocument();
		
		// Without a package document itemrefs stays null, so load returns false.
		if(packageDocument == null) {
			return;
		}
		
		itemrefs = packageDocument.getSpine().getItemrefs();
		
		if(packageDocument.getNavigationDocument() != null && packageDocument.getNavigationDocument().getNavMap() != null) {
			for(String role : packageDocument.getNavigationDocument().getNavMap().keySet()) {
				NavigationDocument.Nav nav = packageDocument.getNavigationDocument().getNavMap().get(role);
				MultiMap<Integer, NavigationDocument.Nav.Item> itemrefMap = new MultiMap<Integer, NavigationDocument.Nav.Item>();
				
				for(NavigationDocument.Nav.Item item : nav.getItems()) {
					navItemMap.add(role, item);
					
					// Items without an href stay out of the per-itemref map and never get a page
					// from a research view.
					if(!NamoUtil.isEmpty(item.getHref())) {
						itemrefMap.add(item.getItemrefIndex(), item);
					}
				}
				
				navItemrefMap.put(role, itemrefMap);
			}
		}
		
	}
	
	/**
	 * Views are removed while manager is still set, because destroyAllViews goes through it; the
	 * destroyed flag then makes pending posts and callbacks return.
	 */
	void destroy() {
		destroyAllViews();
		
		manager = null;
		destroyed = true;
	}
	
	private void destroyAllViews() {
		if(!destroyed && researchViews != null) {
			for(int i = 0; i < RESEARCH_VIEW_COUNT; i++) {
				EpubResearchView researchView = researchViews[i];
				if(researchView != null) {
					manager.getEpubView().removeView(researchView);
					researchView.destroy();
					researchViews[i] = null;
				}
			}
		}
	}
	
	public static int multiplyPercentage(float percetage, int value) {
		// Result never drops below 1, so any position maps to at least the first page of an item.
		// Example: 0.25 of 10 is 2.5, which rounds to 3; 0.01 of 10 rounds to 0 and becomes 1.
		if(percetage <= 0.0f) {
			return 1;
		}
		
		if(percetage >= 1.0f) {
			return value;
		}
		
		int result = Math.round(percetage * (float) value);
		return (result == 0 ? 1 : result);
	}
	
	public static int getPrecedingPage(int page, boolean anotherSpreadStyle) {
		// The integer division happens before the float maths, giving the odd page that opens a
		// two-page spread: page 4 gives 3/2 = 1, so 1*2+1 = 3; page 5 gives 5.
		if(anotherSpreadStyle) {
			return (int) ((float) ((page - 1) / 2) * 2.0f + 1.0f);
		} else {
			return page;
		}
	}
	
	public static float getOffsetPercentage(float webkitPercentage, int pageHeight, int pageOffset) {
		// Example: 0.5 of a height of 800 is 400, plus an offset of 100 gives 500, and 500/800 =
		// 0.625.
		return (float) (multiplyPercentage(webkitPercentage, pageHeight) + pageOffset) / (float) pageHeight;
	}

	// escapes text placed inside the XML request bodies
	private static String escapeXml(String text) {
		// htmlEncode escapes markup characters such as <, > and &, so user text cannot break the
		// request XML.
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	public boolean isNetworkAvailable(Context context) { 
	  ConnectivityManager cm = (ConnectivityManager) 
	  context.getSystemService(context.CONNECTIVITY_SERVICE); { 
	     NetworkInfo ni = cm.getActiveNetworkInfo();
	     // True only when an active network exists and reports itself connected.
	     return ni != null && ni.isConnected(); 
	  }
	} 

	//////////////////////////////////////////////////////////////////////
	//set page
	boolean load(EpubManagerImpl.Params params, String bookid, int width, int heigh, Context context, String username) {
		 // These are stored before the destroyed check, so later requests use the latest values
		 // even when load returns false.
		 this.width = width;
		 this.heigh = heigh;
		 this.bookid = bookid;
		 this.username = username;
		 this.context = context;
		 
		if(destroyed || manager.getPackageDocument() == null || itemrefs == null) {
			return false;
		}

		this.params.set(params);
		minIndex = 0;
		
		// if already calculated, return false.
		Key key = new Key(manager.getPackageDocument().getEpubDbId(), params, manager.getSettings());
		
		// Same book and layout as the last load: the counts on the itemrefs are already current.
		if(this.key != null && this.key.equals(key)){		
		
			return false;
		}
		
		// Set early so stale callbacks and calculateNextReflowableItem stay inert until
		// calculatePrePaginated clears it.
		calculated = true;
		
		innerListener = new InnerListener();
		
		destroyAllViews();
		calculating = false;
		
		this.key = key;
		EpubDBImpl db = manager.getDB();
		// Makes sure a row exists for this key before the reads below.
		if(!db.isPagesCreated(this.key)) {
			db.insertPages(this.key);
		}
		
		int[] pages = db.getItemrefPageCounts(this.key);
		
		JSONObject pagesTocItem = db.getNavItemPages(this.key);
		
		// page info from DB; nothing stored on first access
		if(pages != null )
		{
			needCalculation = false;
			int cnt = itemrefs.size();
			for(int i = 0; i < cnt; i++) {
				int page = pages[i];
				if(page == PAGE_CALCULATING) {
					page = PAGE_NOT_CALCULATED;
				}
				if(!needCalculation && page == PAGE_NOT_CALCULATED) {
					needCalculation = true;
				}
				//set back page count
				itemrefs.get(i).setPageCount(page);
			}
		} else {
			needCalculation = true;
			int cnt = itemrefs.size();
			for(int i = 0; i < cnt; i++) {
				// -1 forces the page count to be calculated
				itemrefs.get(i).setPageCount(PAGE_NOT_CALCULATED);
			}
			
		}
		
		LogUtil.i(TAG, "need to calculate : " + needCalculation);
		
		for(String role: navItemMap.keySet()) {		
			if(pagesTocItem != null) {
				// optInt yields 0 where the stored array has no entry at that position.
				JSONArray pageIndexes = pagesTocItem.optJSONArray(role);				
				int cnt = navItemMap.get(role).size();
				for(int i = 0; i < cnt; i++)
				{					
					navItemMap.get(role).get(i).setPageInItemref(pageIndexes.optInt(i));
					
				}
			}
			else {						
				int cnt = navItemMap.get(role).size();
				for(int i = 0; i < cnt; i++) {
					navItemMap.get(role).get(i).setPageInItemref(PAGE_NOT_CALCULATED);
					
				}
			}
		}
		
		// Counts are missing: with a network, the service is asked first; without one, local
		// pagination is posted to the view's thread so it runs after load returns.
		if(needCalculation) {
			//check whether network is available 
				
			if(isNetworkAvailable(context))
			{
				//access to network
				AsyncBookDataSel bookDataSel = new AsyncBookDataSel(bookid);
				bookDataSel.execute();
			}
			else
			{
				manager.getEpubView().post(new Runnable() {
					@Override
					public void run() {
						if(destroyed){
							return;
						}
						calculatePrePaginated();//reflow	
					}
				});
								
			}
			
		} else {
			// Everything came from the database, so only sums and the TOC list are rebuilt.
			onPageCalculationEnd(true);
		}
			
		return true;
	}

	

	/**
	 * Asks the service for a stored pagination matching this book, resolution and text style.
	 * requestKey captures the key at creation, and onPostExecute drops the reply if another load
	 * has replaced it.
	 */
	public class AsyncBookDataSel extends AsyncTask<Void, Void, String> {
		HttpURLConnection urlConn;
		private Key requestKey;
		private StringBuffer sb;

		final int MAX_ATEMPT = 3; 
		private int atempt ;
		BufferedReader br;
		StringBuffer sBuffer;
		String bookid = "";
		
		/**
		 * constructor.
		 * needs bookid.
		 *   
		 */
	public AsyncBookDataSel (String bookid){		
			this.bookid = bookid;			
			this.requestKey = key;
			// Cleared so a "No Data." left from an earlier request cannot trigger another upload.
			BookDataSel = "";
			sb = null;
			urlConn = null;
			atempt  = 0;
			br = null;
			sBuffer = new StringBuffer();		
		}
	@Override
	protected void onPreExecute() {
			super.onPreExecute();
			setFactor("<?xml version='1.0' encoding='utf-8'?>");
			setFactor("<page_info>");			
			setFactor("<device_os>android</device_os>");
			setFactor("<book_id>"+escapeXml(this.bookid)+"</book_id>");
			setFactor("<resolution>"+width+"x"+heigh+"</resolution>");
			// The style is sent as family, size and line height joined by underscores.
			setFactor("<book_detail>"+params.style.fontFamily+"_"+params.style.fontSize+"_"+params.style.lineHeight+"</book_detail>");
			setFactor("</page_info>");
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = "https://server.example/mobile/books/bookdata_sel.asp";						
			return getSearchData(url);
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			if(destroyed || requestKey != key) {
				return;
			}
			// The service holds nothing for this layout. Marking BookDataSel makes the locally
			// computed result get uploaded when pagination ends.
			if(result.equals("No Data."))
			{
				BookDataSel = result;			
				manager.getEpubView().post(new Runnable() {
					@Override
					public void run() {
						if(destroyed){
							return;
						}
						calculatePrePaginated();//reflow				
					}
				});				
			}
			else
			{
				try{
					// The decoded payload has the shape onPageCalculationEnd uploads:
					// Arrays.toString of the counts, "&&", then the TOC JSON. Example: "[3, 5, 0]"
					// loses its brackets, splits on commas, and each part is stripped of spaces,
					// giving {3, 5, 0}. An empty reply fails to parse and lands in the catch
					// below.
					String rr = new String(Base64.decode(result, 0));
					String[] decResult = rr.split("&&");
					
					decResult[0] = decResult[0].replace("[", "");
					decResult[0] = decResult[0].replace("]", "");
					
					String[] strPage = decResult[0].split(",");
					int[] pageint = new int[strPage.length];
					for(int k = 0; k<strPage.length; k++){
						pageint[k] = Integer.parseInt(strPage[k].replace(" ", ""));
					}
					  
					JSONObject tocResult = new JSONObject(decResult[1]);
					
					//store into DB
					manager.getDB().updateItemrefPageCounts(key, pageint);
					manager.getDB().updateTocItemPages(key, tocResult);
							
					needCalculation = false;
	
					int cnt = itemrefs.size();
					for(int i = 0; i < cnt; i++) {
						int page = pageint[i];
						// Same -2 to -1 rule as in load.
						if(page == PAGE_CALCULATING) {
							page = PAGE_NOT_CALCULATED;
						}
						if(!needCalculation && page == PAGE_NOT_CALCULATED) {
							needCalculation = true;
						}
						//set back page count
						itemrefs.get(i).setPageCount(page);
					}
					
					LogUtil.i(TAG, "need to calculate : " + needCalculation);
					
					for(String role: navItemMap.keySet()) {		
						JSONArray pageIndexes = tocResult.optJSONArray(role);				
						int cnt2 = navItemMap.get(role).size();
						
						for(int i = 0; i < cnt2; i++)
						{					
							navItemMap.get(role).get(i).setPageInItemref(pageIndexes.optInt(i));							
						}					
					}				
					// Any entry still not calculated in the server data is counted locally.
					if(needCalculation) {	
						// onPostExecute already runs on the UI thread, so this call is direct
						// rather than posted.
						calculatePrePaginated();//reflow
					}
					else {
							onPageCalculationEnd(true);
					}			

				}catch(Exception e){
					e.printStackTrace();
					manager.getEpubView().post(new Runnable() {
						@Override
						public void run() {
							if(destroyed){
								return;
							}
							calculatePrePaginated();//reflow				
						}
					});
				}				
				
			}					
		}
		
		/**
		 * Posts the body in sb and concatenates the trimmed response lines into sBuffer. Each
		 * Throwable disconnects, closes the reader, clears sBuffer and retries recursively; atempt
		 * counts across the recursion, so the third failure stops and the result is empty.
		 */
		public String getSearchData(String u){
			String result = "";
			
			try{
				URL url = new URL(u);
				urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setRequestMethod("POST");
				urlConn.setRequestProperty("Content-Type", "application/xml");
			
				PrintWriter pwout = new PrintWriter( new OutputStreamWriter(urlConn.getOutputStream(),"UTF-8"));
				if(sb!=null)
				{
					pwout.write(sb.toString());
				}
				pwout.flush();
				
				br = new BufferedReader( new InputStreamReader(urlConn.getInputStream()));
				String line = null;
				
				while((line= br.readLine())!=null){
					sBuffer.append(""+line.trim());
				}
				br.close();
				
			}catch( Throwable a)
			{
				try{
					a.printStackTrace();
					if(urlConn != null)
					{
						urlConn.disconnect();
						urlConn = null;
					}
					try{
						if(br != null)
							br.close();
					}catch(IOException ioio){
						ioio.printStackTrace();
					}
						
						if(++atempt < MAX_ATEMPT) {
							sBuffer.setLength(0);
							return getSearchData(u);
						}
						
				}finally{
					if(urlConn != null)
						urlConn.disconnect();
				}
			
			}finally{
				if(urlConn !=null)
				{
					urlConn.disconnect();
					if(sBuffer !=null)
						result = sBuffer.toString();
				}
				else
				{
					if(sBuffer!=null)
						result = sBuffer.toString();
				}
			}
			return result;
		}

		/**
		 * Creates the body buffer on first use and appends one XML fragment.
		 */
		public void setFactor(String line) {
			if(sb == null)
				sb = new StringBuffer();
			sb.append(line);
		}
		
	}

	/**
	 * Uploads the locally computed pagination together with user id, device model and SDK level;
	 * the reply is not read.
	 */
	public class AsyncBookDataIns extends AsyncTask<Void, Void, String> {
		HttpURLConnection urlConn;
		private StringBuffer sb;
		EpubSettings.Style style;
		final int MAX_ATEMPT = 3; 
		private int atempt ;
		BufferedReader br;
		StringBuffer sBuffer;
		String bookid = "";
		String bookbinary ="";
		/**
		 * constructor.
		 * needs bookid and bookbinary.
		 *   
		 */
	public AsyncBookDataIns (String bookid, String bookbinary){		
			this.bookid = bookid;
			this.bookbinary = bookbinary;
			sb = null;
			urlConn = null;
			atempt  = 0;
			br = null;
			sBuffer = new StringBuffer();		
		}
	@Override
	protected void onPreExecute() {
			super.onPreExecute();
			setFactor("<?xml version='1.0' encoding='utf-8'?>");
			setFactor("<page_info>");
			setFactor("<userid>"+ escapeXml(username)+"</userid>");
			setFactor("<book_id>"+escapeXml(this.bookid)+"</book_id>");
			setFactor("<device_os>android</device_os>");
			setFactor("<device_model>"+ Build.MODEL+"-"+Build.VERSION.SDK_INT+"</device_model>");
			setFactor("<resolution>"+width+"x"+heigh+"</resolution>");
			setFactor("<book_detail>"+params.style.fontFamily+"_"+params.style.fontSize+"_"+params.style.lineHeight+"</book_detail>");
			// Base64 text contains no XML markup characters, so it is inserted without escaping.
			setFactor("<book_binary>"+this.bookbinary+"</book_binary>");
			setFactor("</page_info>");
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = "https://server.example/mobile/books/bookdata_ins.asp";						
					
			return getSearchData(url);		
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			// width, heigh and username are the outer fields, while bookid here is this task's own
			// field.
			width = 0;
			heigh = 0;
			bookid = "";
			username = "";
		}
		
		public String getSearchData(String u){
			String result = "";
			
			try{
				URL url = new URL(u);
				urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setDoInput(true);
				urlConn.setDoOutput(true);
				urlConn.setRequestMethod("POST");
				urlConn.setRequestProperty("Content-Type", "application/xml");
				
				PrintWriter pwout = new PrintWriter( new OutputStreamWriter(urlConn.getOutputStream(),"UTF-8"));
				if(sb!=null)
				{
					pwout.write(sb.toString());
				}
				pwout.flush();
				
				br = new BufferedReader( new InputStreamReader(urlConn.getInputStream()));
				String line = null;
								
				while((line= br.readLine())!=null){
					sBuffer.append(""+line.trim());
				}
				br.close();
				
			}catch( Throwable a)
			{
				try{
					a.printStackTrace();
					if(urlConn != null)
					{
						urlConn.disconnect();
						urlConn = null;
					}
					try{
						if(br != null)
							br.close();
					}catch(IOException ioio){
						ioio.printStackTrace();
					}
						
						// Up to three attempts in total, as in AsyncBookDataSel.
						if(++atempt < MAX_ATEMPT)
							return getSearchData(u);
						
				}finally{
					if(urlConn != null)
						urlConn.disconnect();
				}
			
			}finally{
				if(urlConn !=null)
				{
					urlConn.disconnect();
					if(sBuffer !=null)
						result = sBuffer.toString();
				}
				else
				{
					if(sBuffer!=null)
						result = sBuffer.toString();
				}
			}
			return result;
		}

		public void setFactor(String line) {
			if(sb == null)
				sb = new StringBuffer();
			sb.append(line);
		}
		
	}
	
	
	boolean needCalculation() {
		return needCalculation;
	}
	
	boolean isCalculationFinished() {
		return calculated;
	}
	
	int getTotalPage() {
		return totalPage;
	}
	
	Key getKey() {
		return key;
	}
	 
	/**
	 * Shares this.key with load: a call with new params replaces the current key, and with an
	 * unchanged key it returns null.
	 */
	int[] getItemrefPageCounts(EpubManagerImpl.Params params) {
		// if already calculated, return null.
		Key key = new Key(manager.getPackageDocument().getEpubDbId(), params, manager.getSettings());
		if(this.key != null && this.key.equals(key)) {
			return null;
		}
		
		this.key = key;
		EpubDBImpl db = manager.getDB();
		if(!db.isPagesCreated(this.key)) {
			db.insertPages(this.key);
		}
		
		return db.getItemrefPageCounts(this.key);
	}
	
	JSONObject getNavItemPages(EpubManagerImpl.Params params) {
		// if already calculated, return null.
		Key key = new Key(manager.getPackageDocument().getEpubDbId(), params, manager.getSettings());
		if(this.key != null && this.key.equals(key)) {
			return null;
		}
		
		this.key = key;
		EpubDBImpl db = manager.getDB();
		if(!db.isPagesCreated(this.key)) {
			db.insertPages(this.key);
		}
		
		return db.getNavItemPages(this.key);
	}
	
	/**
	 * Preceding pages plus at least one. Example: sum 20, count 10, 0.25 gives 20+3 = 23.
	 */
	int getPage(int itemrefIndex, float percentage) {
		if(itemrefIndex >= 0 && itemrefIndex < itemrefs.size()) {
			PackageDocument.Spine.Itemref itemref = itemrefs.get(itemrefIndex);
			return itemref.getPageCountSum() + multiplyPercentage(percentage, itemref.getPageCount());
		}
		
		return 0;
	}
	
	int getPage(int itemrefIndex, int pageInItemref) {
		if(itemrefIndex >= 0 && itemrefIndex < itemrefs.size()) {
			// An out-of-range index yields 0.
			return itemrefs.get(itemrefIndex).getPageCountSum() + pageInItemref;
		}
		
		return 0;
	}
	
	int getPage(NavigationDocument.Nav.Item item) {
		// Has no bounds check; onPageCalculationEnd calls it only for items whose itemref index is
		// 0 or more.
		return itemrefs.get(item.getItemrefIndex()).getPageCountSum() + item.getPageInItemref();
	}
	
	PackageDocument.Spine.Itemref getItemrefAtPage(int page) {
		// Returns the last linear item whose preceding-page sum is below page. Example: sums 0,
		// 10, 25 and page 12 give the second item; page 10 gives the first; page 0 gives null.
		PackageDocument.Spine.Itemref lastItemref = null;
		for(PackageDocument.Spine.Itemref itemref : itemrefs) {
			if(!itemref.isLinear()) {
				continue;
			}
			
			if(itemref.getPageCountSum() >= 0 && itemref.getPageCountSum() < page)
			{
				lastItemref = itemref;
			}
			else
			{
				break;
			}
		}
		
		return lastItemref;
	}
	
	NavigationDocument.Nav.Item getTocItemInPage(int page) {
		if(sortedTocItems.size() <= 0) {
			return null;
		}
		
		NavigationDocument.Nav.Item tocItem = null;
		
		// Relies on the sort done in onPageCalculationEnd: returns the last TOC item starting at
		// or before page, or null if page comes before all of them.
		for(NavigationDocument.Nav.Item item : sortedTocItems) {
			if(item.getPage() > page) {
				break;
			} else {
				tocItem = item;
			}
		}
		
		return tocItem;
	}
	
	/**
	 * Non-linear items get 0 pages; pre-paginated items still at -1 get one page, and their nav
	 * items get page 1. It then saves progress and starts the reflowable views. Exceptions are
	 * logged and not rethrown.
	 */
	private void calculatePrePaginated() {
		try{
			if(calculating) {
				return;
			}	
			
			calculating = true;
			calculated = false;
			
			onPageCalculationStart();
					
			// calculate pre-paginated
			for(PackageDocument.Spine.Itemref itemref : itemrefs) {
				if(!itemref.isLinear()) {
					itemref.setPageCount(PageLoader.PAGE_NOT_REQUIERED);
					continue;
				}
		
				// Only -1 items are touched, so counts restored from the database or the service
				// are kept.
				if(itemref.getRenditionLayout() == RenditionLayout.PRE_PAGINATED && itemref.getPageCount() == PageLoader.PAGE_NOT_CALCULATED) {
					itemref.setPageCount(1);
					for(String role : navItemrefMap.keySet()) {
						for(NavigationDocument.Nav.Item item : navItemrefMap.get(role).get(itemref.getIndex())) {
							item.setPageInItemref(1);
						}
					}
					LogUtil.i(TAG, "[" + itemref.getIndex() + "] pre_paginated");
				}
			}
			
			// Saves the pre-paginated results before any research view starts.
			onPageCalculationProgress();
			calculateReflowable();
		}catch(Exception e)
		{
			e.printStackTrace();
			
			Log.i("capser","error"+e.toString());
		}
	}
	
	private void calculateReflowable() {
		if(destroyed) {
			return;
		}
		
		minIndex = 0;
		
		for(int i = 0; i < RESEARCH_VIEW_COUNT; i++) {
			EpubResearchView epubView = new EpubResearchView(manager, innerListener);
			epubView.setPageCalculationListener(innerListener);
			// Views go in at child index 0 of the epub view.
			manager.getEpubView().addView(epubView, 0);
			
			researchViews[i] = epubView;
		}
		
		// One call per view, so each of the three views receives an item if enough remain.
		for(int i = 0; i < RESEARCH_VIEW_COUNT; i++) {
			calculateNextReflowableItem();
		}
	}
	
	/**
	 * Scans from minIndex: the local calculated stays true while every count is 0 or more, and the
	 * scan stops at the first -1. Example: counts 5, -2, -1, 3 assign item 2. For 5, -2, 3 no item
	 * is found, so it returns and waits for the view measuring item 1. When every count is 0 or
	 * more, pagination ends.
	 */
	private synchronized void calculateNextReflowableItem() {
		
		if(destroyed || calculated) {
			return;
		}
	
		PackageDocument.Spine.Itemref notPaginatedItemref = null;
		boolean calculated = true;
	
		for(int i = minIndex, size = itemrefs.size(); i < size; i++) {
			PackageDocument.Spine.Itemref itemref = itemrefs.get(i);
			
			if(itemref.getPageCount() < 0) {
				calculated = false;
			}
		
			// minIndex moves forward only across a contiguous finished prefix.
			if(calculated && i > minIndex) {
				minIndex = i;
			}
			
			if(itemref.getPageCount() == PAGE_NOT_CALCULATED) {
				notPaginatedItemref = itemref;
				break;
			}
		}
		
		if(!calculated) {
			if(notPaginatedItemref == null) {
				return;
			}
			
			EpubResearchView epubView = null;
			// Takes the first free view; the listener calls invalid() on a view before asking for
			// the next item.
			for(int i = 0; i < RESEARCH_VIEW_COUNT; i++) {
				if(!researchViews[i].isValid()) {
					epubView = researchViews[i];
					break;
				}
			}
			
			// Marked -2 before loading so later scans skip it.
			notPaginatedItemref.setPageCount(PAGE_CALCULATING);
			epubView.load(notPaginatedItemref, params);
		} else {
			// Sets the field; the local variable of the same name shadows it above.
			this.calculated = true;
			destroyAllViews();
			onPageCalculationEnd(false);
		}
	}
	
	private void onPageCalculationStart() {
		manager.onPageCalculationStart();
		time = System.currentTimeMillis();
		LogUtil.i(TAG, "calculation start");
	}
	
	private void onPageCalculationProgress() {
		if(destroyed) {
			return;
		}
		
		// Snapshot including -1 and -2 values; the count reported counts every item at 0 or more,
		// non-linear ones too.
		int[] pages = new int[itemrefs.size()];
		
		int itemrefCalculated = 0;
		for(PackageDocument.Spine.Itemref itemref : itemrefs) {
			pages[itemref.getIndex()] = itemref.getPageCount();
			if(itemref.getPageCount() >= 0) {
				itemrefCalculated++;
			}
		}
		
		manager.getDB().updateItemrefPageCounts(key, pages);
	
		// update toc page
		JSONObject tocItemPages = new JSONObject();
		for(String role : navItemMap.keySet()) {
			JSONArray pageIndexes = new JSONArray();
			for(NavigationDocument.Nav.Item item : navItemMap.get(role)) {
				pageIndexes.put(item.getPageInItemref());
			}
			try {
				tocItemPages.put(role, pageIndexes);
			} catch (JSONException e) {}
		}
		
		manager.getDB().updateTocItemPages(key, tocItemPages);
		manager.onPageCalculationProgress(itemrefCalculated, itemrefs.size());
	}
	
	private void onPageCalculationEnd(boolean alreadyCalculated) {
		// Running sums: counts 0, 4, 6 give sums 0, 0, 4 and a total of 10.
		int oldTotalPage = totalPage;;
		
		totalPage = 0;
		for(PackageDocument.Spine.Itemref itemref : itemrefs) {
			itemref.setPageCountSum(totalPage);
			totalPage += itemref.getPageCount();
		}
		
		sortedTocItems.clear();
		// Only items with a known page and a valid itemref get an absolute page; they are then
		// sorted for getTocItemInPage.
		for(NavigationDocument.Nav.Item item : navItemMap.get("toc")) {
			if(item.getPageInItemref() != PAGE_NOT_CALCULATED && item.getItemrefIndex() >= 0) {
				item.setPage(getPage(item));
				sortedTocItems.add(item);
			}
		}
		
		Collections.sort(sortedTocItems);
		
		calculating = false;
		manager.onPageCalculationEnd(alreadyCalculated, oldTotalPage != totalPage);
		
		try{
			// Reset first so the upload happens once; the payload has the shape AsyncBookDataSel
			// parses.
			if(BookDataSel.equals("No Data.")){
				BookDataSel = "";
				String bookbinary = Arrays.toString(manager.getDB().getItemrefPageCounts(key))+"&&"+ manager.getDB().getNavItemPages(key).toString();
				AsyncBookDataIns bookDataIns = new AsyncBookDataIns(this.bookid, Base64.encodeToString(bookbinary.getBytes(), 0));
				bookDataIns.execute();
			}
		}catch(Exception e){
			Log.i("capser", e.toString());
		}
		LogUtil.i(TAG, "onPageCalculationEnd : " + (alreadyCalculated ? "already calculated." : (System.currentTimeMillis() - time) + "ms"));
	}
	
	
	/**
	 * String identity of a layout, of the form version|book id|width,height|spreads|font,size,line
	 * height|padding|three frame rects. Keys are equal when these strings match.
	 */
	class Key {
		private static final int VERSION = 1;
		private static final String SEPARATOR = "|";
		private static final String SUB_SEPARATOR = ",";
		private String key;
		private long epubDbId;
		
		public Key(long epubDbId, EpubManagerImpl.Params params, EpubSettings settings) {
			this.epubDbId = epubDbId;
			
			Rect fullPadding = new Rect();
			// A missing frame drawable leaves a zero rect in the key.
			Drawable drawable = params.theme.getFrameDrawable(EpubSettings.FrameType.FULL);
			if(drawable != null) {
				drawable.getPadding(fullPadding);
			}
			
			Rect leftPadding = new Rect();
			drawable = params.theme.getFrameDrawable(EpubSettings.FrameType.LEFT);
			if(drawable != null) {
				drawable.getPadding(leftPadding);
			}
			
			Rect rightPadding = new Rect();
			drawable = params.theme.getFrameDrawable(EpubSettings.FrameType.RIGHT);
			if(drawable != null) {
				drawable.getPadding(rightPadding);
			}
			
			
			key = VERSION + SEPARATOR +
					epubDbId + SEPARATOR +
					params.width + SUB_SEPARATOR + params.height + SEPARATOR +
					settings.defaultReflowableRenditionSpread.getValue() + SUB_SEPARATOR + settings.defaultPrePaginatedRenditionSpread.getValue() + SEPARATOR +
					toStyleString(params.style) + SEPARATOR +
					toPaddingString(settings.padding) + SEPARATOR +
					toRectString(fullPadding) + toRectString(leftPadding) + toRectString(rightPadding);
		}
		
		@Override
		public String toString() {
			return key;
		}
		
		@Override
		public boolean equals(Object o) {
			return o != null && o instanceof Key && toString() != null && toString().equals(o.toString());
		}
		
		public long getEpubDbId() {
			return epubDbId;
		}
		
		private String toStyleString(EpubSettings.Style style) {
			return style.fontFamily + SUB_SEPARATOR + style.fontSize + SUB_SEPARATOR + style.lineHeight;
		}
		
		private String toRectString(Rect rect) {
			return "[" + rect.left + SUB_SEPARATOR + rect.top + SUB_SEPARATOR + rect.right + SUB_SEPARATOR + rect.bottom + "]";
		}
		
		private String toPaddingString(EpubSettings.Padding padding) {
			return padding.getOuter() + SUB_SEPARATOR +
					padding.getTop() + SUB_SEPARATOR +
					padding.getInner() + SUB_SEPARATOR +
					padding.getBottom();
		}
	}
	
	/**
	 * Receives measurements from the research views and writes them onto itemrefs and nav items.
	 */
	private class InnerListener implements EpubResearchView.Listener, EpubResearchView.PageCalculationListener {
		

		@Override
		public void onPageCalculated(EpubResearchView epubView, int pageCount) {
			
			// Ignores views of a destroyed loader or an earlier load, and anything arriving after
			// pagination finished.
			if(destroyed || this != innerListener || calculated) {
				return;
			}
			
			PackageDocument.Spine.Itemref itemref = epubView.getItemref();
			itemref.setPageCount(pageCount);
			
			JSONObject fragmentIds = new JSONObject();
			
			boolean isRolePageOne = false;
			
			for(String role : navItemrefMap.keySet())
			{
				JSONArray fragmentArray = new JSONArray();
				
				// Items of this role that point into the measured itemref.
				for(int i = 0, size = navItemrefMap.get(role).get(itemref.getIndex()).size(); i < size; i++)
				{
					NavigationDocument.Nav.Item navItem = navItemrefMap.get(role).get(itemref.getIndex()).get(i);
					
					try {
						fragmentArray.put(i, navItem.getFragment());
					} catch (JSONException e) {}
						
					// an item without a fragment starts on the first page of its itemref
					if((fragmentArray.isNull(i) ? null : fragmentArray.optString(i)) == null)
					{
						navItem.setPageInItemref(1);
					}
					else{
						isRolePageOne = true;
					}
				}
							
				try {
					fragmentIds.put(role, fragmentArray);
				} catch (JSONException e) {}
			
			}
			
			if(isRolePageOne)
			{
				epubView.calculateFragmentPages(fragmentIds);
			}
			else
			{				
				LogUtil.d(TAG, "[" + itemref.getIndex() + "] reflowable : pageCount = " + pageCount);
				
				onPageCalculationProgress();
				
				// Frees the view before the next item is assigned, so calculateNextReflowableItem
				// can pick it.
				epubView.invalid();
				calculateNextReflowableItem();
			}
			
		}

		@Override
		public void onFragmentPageCalculated(EpubResearchView epubView, JSONObject pages) {
			
			if(destroyed || this != innerListener || calculated) {
				return;
			}
			
			PackageDocument.Spine.Itemref itemref = epubView.getItemref();
			
			for(String role : navItemrefMap.keySet())
			{
				for(int i = 0, size = navItemrefMap.get(role).get(itemref.getIndex()).size(); i < size; i++)
				{
					NavigationDocument.Nav.Item navItem = navItemrefMap.get(role).get(itemref.getIndex()).get(i);
					
					try {
						// Expects {"pages": {role: [page, ...]}} in the order of the fragment
						// arrays sent; an entry that fails to read keeps its earlier value.
						int page = pages.getJSONObject("pages").getJSONArray(role).getInt(i);
						navItem.setPageInItemref(page);
					
					} catch (JSONException e) {}
				}
			}
			
			LogUtil.d(TAG, "[" + itemref.getIndex() + "] reflowable : pageCount = " + itemref.getPageCount());

			onPageCalculationProgress();
			
			epubView.invalid();
			calculateNextReflowableItem();
		}
		
		@Override
		public void onLoaded(EpubResearchView epubView) {
			
		}

		
	}
}
