/*
 * Loads one spine item into an invisible web view so that its page count, fragment pages, search
 * hits and a thumbnail can be computed without showing it. load(itemref, params) stores the item
 * and style settings. The private load() runs once a non-zero size is known: it derives a content
 * rect from the frame padding, the spread mode and the rendition layout, then builds the item URL
 * with layout query parameters. The Bridge receives web view callbacks, reposts most of them to
 * the main thread and forwards them to the registered listeners; onLoaded also sets the loaded
 * flag. generateThumbnail draws the loaded web view into a bitmap sized in load() and writes PNG
 * files on a background task. Load, search, fragment calculation, thumbnail generation and the
 * posted callbacks all return early once destroy() has run.
 */
package com.mitabex.epub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EpubResearchView extends FrameLayout {
	
	/**
	 * Sentinel that the thumbnail task returns when the captured bitmap is blank; onPostExecute
	 * checks for it and schedules one retry instead of reporting success.
	 */
	private static final String RESULT_RETRY = "result_retry";

	private EpubManagerImpl manager;
	
	/**
	 * loaded starts true, so isLoaded() reports true before any load; load() sets it false and
	 * Bridge.onLoaded sets it back. loadStarted stops load() from running twice for the same item
	 * until load(itemref, params) clears it.
	 */
	private boolean destroyed, loadStarted, loaded = true;
	
	private Listener listener;
	
	private PageCalculationListener pageCalculationListener;
	
	private SearchListener searchListener;
	
	private ThumbnailListener thumbnailListener;
	
	private PackageDocument.Spine.Itemref itemref;
	
	private EpubWebView webView;
	
	private EpubManagerImpl.Params params = new EpubManagerImpl.Params();
	
	/**
	 * Holds the first non-zero size seen. load() waits until both values are set because the
	 * content rect is derived from them.
	 */
	private int initialWidth, initialHeight;
	
	/**
	 * Set in load(). onMeasure and onLayout size and place the web view from this rect, so the web
	 * view stays 0x0 until the first load.
	 */
	private Rect rect = new Rect();
	
	/**
	 * Created only for pre-paginated items with a known viewport size, so generateThumbnail yields
	 * no file for any other item.
	 */
	private Bitmap thumbnailBitmap;
	private Canvas thumbnailCanvas;
	
	EpubResearchView(EpubManagerImpl manager, Listener listener) {
		super(manager.getContext());
		
		this.manager = manager;
		this.listener = listener;

		webView = new EpubWebView(manager, false, new Bridge());
		webView.setVisibility(View.INVISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(true);
        }

		webView.setBackgroundColor(Color.WHITE);

		// The 0x0 layout params have no effect, because onMeasure measures the web view to exactly
		// the size of rect.
		addView(webView, new FrameLayout.LayoutParams(0, 0));

		addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Only the first non-zero size is taken here; later size changes reach the view
				// through onMeasure.
				if (initialWidth == 0 || initialHeight == 0) {
					initialWidth = right - left;
					initialHeight = bottom - top;

					if (initialWidth > 0 && initialHeight > 0) {
						load();
					}
				}
			}
		});

		setVisibility(View.INVISIBLE);
	}

	/**
	 * The web view leaves the EpubWebView queue before it is destroyed. Listeners and the manager
	 * are nulled, which is why every posted bridge callback checks destroyed first.
	 */
	void destroy() {
		removeAllViews();

		if (webView != null) {
			EpubWebView.removeFromQueue(webView);
			webView.destroy();
			webView = null;
		}
		
		listener = null;
		pageCalculationListener = null;
		searchListener = null;
		manager = null;

		destroyed = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// When either dimension is zero, default measuring is used and the stored size is left
		// unchanged, so load() keeps waiting for a real size.
		if (width == 0 | height == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// A new size calls load(), but load() returns at once if a load has already started. A
		// resize therefore only takes effect after load(itemref, params) resets loadStarted.
		if (initialWidth != width || initialHeight != height) {
			initialWidth = width;
			initialHeight = height;
			
			load();
		}

		setMeasuredDimension(width, height);
		
		webView.measure(
			MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY)
		);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		webView.layout(rect.left, rect.top, rect.right, rect.bottom);
	}
	
	PackageDocument.Spine.Itemref getItemref() {
		return itemref;
	}
	
	boolean isLoaded() {
		return loaded;
	}
	
	boolean isValid() {
		return itemref != null;
	}
	
	void invalid() {
		itemref = null;
	}
	
	public EpubWebView getWebView() {
		return webView;
	}

	void setPageCalculationListener(PageCalculationListener pageCalculationListener) {
		this.pageCalculationListener = pageCalculationListener;
	}
	
	void setSearchListener(SearchListener searchListener) {
		this.searchListener = searchListener;
	}
	
	void setThumbnailListener(ThumbnailListener thumbnailListener) {
		this.thumbnailListener = thumbnailListener;
	}
	
	/**
	 * Clearing loadStarted lets the next load() run even for the same item; if the size is still
	 * unknown, loading waits for the first layout.
	 */
	void load(PackageDocument.Spine.Itemref itemref, EpubManagerImpl.Params params) {
		if (destroyed) {
			return;
		}
		
		this.itemref = itemref;
		this.params.set(params);
		this.loadStarted = false;
		
		load();
	}
	
	void search(String query, int beforeLength, int afterLength) {
		if (destroyed) {
			return;
		}
		
		webView.search(query, beforeLength, afterLength);
	}

	/**
	 * Pre-paginated items are answered synchronously, in the same {"pages": {...}} shape the
	 * reflowable path delivers; for example {"a":[x,y]} becomes {"pages":{"a":[1,1]}}. Other
	 * layouts ask the web view, and the answer arrives through Bridge.onFragmentPagesCalculated.
	 */
	void calculateFragmentPages(JSONObject idsObject) {
		if (destroyed) {
			return;
		}
		
		if (itemref.getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
			Iterator<String> iterator = idsObject.keys();
			
			JSONObject loadedObject = new JSONObject();
			JSONObject pagesObject = new JSONObject();
			
			while (iterator.hasNext()) {
				String id = iterator.next();
				JSONArray jsonArray = idsObject.optJSONArray(id);
				JSONArray pages = new JSONArray();
				
				// every fragment of a pre-paginated document is on page 1
				for (int i = 0; i < jsonArray.length(); i++) {
					pages.put(1);
				}
				
				try {
					pagesObject.put(id, pages);
				} catch (JSONException e) {
				}
			}
			try {
				loadedObject.put("pages", pagesObject);
			} catch (JSONException e) {
			}
			
			if (pageCalculationListener != null) {
				pageCalculationListener.onFragmentPageCalculated(EpubResearchView.this, loadedObject);
			}
		} else {
			webView.calculateFragmentPages(idsObject);
		}
	}

	private void load() {
		if (destroyed || !isValid() || loadStarted || initialWidth == 0 || initialHeight == 0) {
			return;
		}

		loadStarted = true;
		loaded = false;

		EpubSettings.FrameType frameType;

		// Synthetic spreads and unspread items use the full frame, and all other items use the
		// left-page frame; the padding of that frame drawable is subtracted from the view size.
		if (itemref.isSyntheticSpreaded() || itemref.isNotSpreaded()) {
			frameType = EpubSettings.FrameType.FULL;
		} else {
			frameType = EpubSettings.FrameType.LEFT;
		}

		Rect padding = new Rect();
		Drawable frameDrawable = params.theme.getFrameDrawable(frameType);

		if (frameDrawable != null) {
			frameDrawable.getPadding(padding);
		}

		int width = initialWidth - padding.left - padding.right;

		// In a synthetic spread, each page gets half of the available width.
		if (itemref.isSyntheticSpreaded()) {
			width = width / 2;
		}

		int height = initialHeight - padding.top - padding.bottom;
		float scale = 1f;

		if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
			EpubSettings.Padding webViewPadding = manager.getSettings().padding;

			// For reflowable content the settings padding is removed on all four sides; the outer
			// and inner values are both horizontal.
			rect.set(0, 0, width - webViewPadding.getOuter() - webViewPadding.getInner(), height - webViewPadding.getTop() - webViewPadding.getBottom());
		} else {
			int viewportWidth = itemref.getRenditionViewportWidth(), viewportHeight = itemref.getRenditionViewportHeight();

			if (itemref.getRenditionLayout() == RenditionLayout.PRE_PAGINATED && viewportWidth > 0 && viewportHeight > 0) {
				float viewportRatio = (float) viewportWidth / (float) viewportHeight;
				float viewRatio = (float) width / (float) height;

				// If only one of the viewport and the area is wider than tall, width and height
				// are swapped before fitting. The comparison below still uses viewRatio as
				// computed before the swap.
				if ((viewportRatio > 1 ? 1 : 0) != ((viewRatio > 1) ? 1 : 0)) {
					int temporary = width;

					width = height;
					height = temporary;
				}

				// Fits the viewport's aspect ratio into the area by shrinking whichever dimension
				// would overflow.
				if (viewportRatio <= viewRatio) {
					width = Math.round(viewportRatio * height);
				} else {
					height = Math.round((float) width / viewportRatio);
				}

				// The scale is rounded to a multiple of density/100. Example: an area of 600x400,
				// a 1200x800 viewport and density 2 keep width 600; 600/1200*100/2 = 25, so scale
				// = 25*2/100 = 0.5 and the rect becomes 600x400.
				scale = (float) Math.round((float) width / (float) viewportWidth * 100f / getResources().getDisplayMetrics().density) * (getResources().getDisplayMetrics().density) / 100f;

				width = (int) (viewportWidth * scale);
				height = (int) (viewportHeight * scale);

				// The old bitmap is recycled and a new one is sized to the scaled viewport, so the
				// thumbnail matches the web view's rect.
				if (thumbnailBitmap != null) {
					thumbnailBitmap.recycle();
				}

				thumbnailBitmap = null;

				thumbnailBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				thumbnailCanvas = new Canvas(thumbnailBitmap);
			}

			rect.set(0, 0, width, height);
		}

		String url = itemref.getItem().getAbsoluteUrl();
		StringBuilder builder = new StringBuilder();

		builder.append(url);
		// The separator depends on whether the URL already has a query. The item index is always
		// appended; the other parameters depend on the layout.
		builder.append(url.contains("?") ? "&" : "?").append("nel_ii=" + itemref.getIndex());


		if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
			builder.append("&nel_cw=" + rect.width());
			builder.append("&nel_ch=" + rect.height());
			builder.append("&nel_fs=" + params.style.fontSize);

			// If encoding fails, "none" is sent in place of the font family.
			try {
				builder.append("&nel_ff=" + NamoUtil.encode(params.style.fontFamily));
			} catch (Exception e) {
				builder.append("&nel_ff=none");
			}

			builder.append("&nel_lh=" + params.style.lineHeight);

			try {
				builder.append("&nel_tc=" + URLEncoder.encode(params.theme.getTextColorString(), "utf-8"));
			} catch (Exception e) {
				builder.append("&nel_tc=none");
			}
		} else {
			// Non-reflowable items receive only the computed scale.
			builder.append("&nel_is=" + scale);
		}

		// Requests layout so that onMeasure and onLayout apply the new rect to the web view that
		// is about to load.
		requestLayout();
		webView.load(itemref, builder.toString(), rect, false);
	}

	/**
	 * Waits for the configured delay, or 1000 ms on a retry, then draws the web view into the
	 * thumbnail canvas on the main thread. A background task writes the files to the dir path, and
	 * onThumbnailGenerated is called when the task finishes.
	 */
	void generateThumbnail(final String dir, final boolean isRetry) {
		if (destroyed) {
			return;
		}

		webView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (destroyed) {
					return;
				}
				
				if (thumbnailCanvas != null) {
					webView.draw(thumbnailCanvas);
				}

				new EpubTask<String, Void, String>() {
					@Override
					protected String doInBackground(String... params) {
						if (destroyed || thumbnailBitmap == null || params.length == 0) {
							return null;
						}

						// Scans column by column and stops at the first pixel that is neither
						// opaque white nor fully transparent. If no such pixel is found,
						// RESULT_RETRY is returned. The retry passes isRetry as true, which skips
						// this scan, so a page that stays blank is still written on the second
						// attempt.
						if(!isRetry){
							int width = thumbnailBitmap.getWidth();
							int height = thumbnailBitmap.getHeight();
							int loopCount = 0;
							boolean isBitmapEmpty = true;
							boolean isLoopLock = false;

							for (int i=0; i<width; i++) {
								if (isLoopLock) {
									break;
								}

								for (int i2=0; i2<height; i2++) {
									loopCount++;

									if(!((thumbnailBitmap.getPixel(i, i2) == Color.WHITE)
											|| (thumbnailBitmap.getPixel(i, i2) == Color.TRANSPARENT))){
										isBitmapEmpty = false;
										isLoopLock = true;
										break;
									}
								}
							}

							LogUtil.d("THUMBNAIL_LOADER", "loopCount : " + loopCount + " isBitmapEmpty : " + isBitmapEmpty);

							if (isBitmapEmpty) {
								return RESULT_RETRY;
							}
						}

						// The dir argument is used directly as the output file path; the encrypted
						// copy goes next to it with ".enc" appended.
						String dataDir = params[0];
						String fileDir = dataDir;
						File file = new File(fileDir);
						File mobileFile = new File(fileDir + ".enc");
						
						if(!file.getParentFile().exists()){
							file.getParentFile().mkdirs();
						}

						ByteArrayOutputStream ostream = null;
						ByteArrayInputStream istream = null;
						FileOutputStream fostream = null;

						try {
							// make main thumbnail
							{
								// A non-positive limit means the bitmap's own size is used for
								// that axis.
								int maxWidth = manager.getSettings().thumbnailMaxWidth;
								int maxHeight = manager.getSettings().thumbnailMaxHeight;
								
								if (maxWidth <= 0) {
									maxWidth = thumbnailBitmap.getWidth();
								}
								if (maxHeight <= 0) {
									maxHeight = thumbnailBitmap.getHeight();
								}
								
							    int bitmapWidth = 0;
							    int bitmapHeight = 0;
								float bitmapRatio = (float)thumbnailBitmap.getHeight() / (float)thumbnailBitmap.getWidth();
							    float ratio = (float)maxHeight / (float)maxWidth;
							    boolean isScaling = true;
								// Comparing height-to-width ratios picks the limiting bound, and
								// the bitmap is scaled to it with its aspect kept. Example: a
								// 600x400 bitmap with a 300x300 limit gives 0.67, which is not
								// above 1; since 600 > 300, ratioWidth is 2 and the result is
								// 300x200. If the limiting side already fits, a plain copy is
								// used.
								if (bitmapRatio > ratio) {
									if (thumbnailBitmap.getHeight() > maxHeight) {
										float ratioHeight = (float)thumbnailBitmap.getHeight() / (float)maxHeight;
										bitmapWidth = (int)((float)thumbnailBitmap.getWidth() / ratioHeight);
										bitmapHeight = maxHeight;
									}else{
										isScaling = false;
									}
								} else {
									if (thumbnailBitmap.getWidth() > maxWidth) {
										float ratioWidth = (float)thumbnailBitmap.getWidth() / (float)maxWidth;
										bitmapWidth = maxWidth;
										bitmapHeight = (int)((float)thumbnailBitmap.getHeight() / ratioWidth);
									}else{
										isScaling = false;
									}
								}
								
								Bitmap tmpThumbnailBitmap;
								if(isScaling){
									tmpThumbnailBitmap = Bitmap.createScaledBitmap(thumbnailBitmap, bitmapWidth, bitmapHeight, true);
								}else{ // if not scaling thumbnailBitmap size
									tmpThumbnailBitmap = Bitmap.createBitmap(thumbnailBitmap);
								}

							    final boolean isUseEncryptedThumbnail = manager.getSettings().useEncryptedThumbnail;
								file.createNewFile();
								fostream = new FileOutputStream(file);
							    tmpThumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, fostream);
								tmpThumbnailBitmap.recycle();
							    fostream.close();
								
								// Stops after the main PNG unless the loading mode is
								// SHOW_THUMBNAIL and encrypted thumbnails are enabled. Both exits
								// recycle the source bitmap.
								if(manager.getSettings().loadingMode != EpubSettings.LoadingMode.SHOW_THUMBNAIL
										|| !isUseEncryptedThumbnail){
									thumbnailBitmap.recycle();
									thumbnailBitmap = null;
									return fileDir;
								}
							}
							
							// make encrypted thumbnail
							int maxWidth = manager.getSettings().encryptedThumbnailMaxWidth;
							int maxHeight = manager.getSettings().encryptedThumbnailMaxHeight;
							
							if (maxWidth <= 0) {
								maxWidth = thumbnailBitmap.getWidth();
							}
							if (maxHeight <= 0) {
								maxHeight = thumbnailBitmap.getHeight();
							}
							
						    int bitmapWidth = 0;
						    int bitmapHeight = 0;
							float bitmapRatio = (float)thumbnailBitmap.getHeight() / (float)thumbnailBitmap.getWidth();
						    float ratio = (float)maxHeight / (float)maxWidth;
						    boolean isScaling = true;
							if (bitmapRatio > ratio) {
								if (thumbnailBitmap.getHeight() > maxHeight) {
									float ratioHeight = (float)thumbnailBitmap.getHeight() / (float)maxHeight;
									bitmapWidth = (int)((float)thumbnailBitmap.getWidth() / ratioHeight);
									bitmapHeight = maxHeight;
								}else{
									isScaling = false;
								}
							} else {
								if (thumbnailBitmap.getWidth() > maxWidth) {
									float ratioWidth = (float)thumbnailBitmap.getWidth() / (float)maxWidth;
									bitmapWidth = maxWidth;
									bitmapHeight = (int)((float)thumbnailBitmap.getHeight() / ratioWidth);
								}else{
									isScaling = false;
								}
							}
							
							Bitmap srcThumbnailBitmap = null;
							if(isScaling){
								srcThumbnailBitmap = Bitmap.createScaledBitmap(thumbnailBitmap, bitmapWidth, bitmapHeight, true);
							}else{ // if not scaling thumbnailBitmap size
								srcThumbnailBitmap = Bitmap.createBitmap(thumbnailBitmap);
							}
							
						    mobileFile.createNewFile();
							fostream = new FileOutputStream(mobileFile);
							ostream = new ByteArrayOutputStream();
							srcThumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
							srcThumbnailBitmap.recycle();
							istream = new ByteArrayInputStream(ostream.toByteArray());
						    ostream.close();
							
							byte[] pwBytes = null; 
							
							try {
								// The key is the 20-byte SHA-1 digest of a fixed string, repeated
								// cyclically over the XORed prefix.
								pwBytes = MessageDigest.getInstance("SHA1").digest("NamoEpubLibrary".getBytes());
							} catch (java.security.NoSuchAlgorithmException noSuchAlgorithmException) {
							}
						    
							byte[] xorByte = new byte[1];
							int readLength;
							byte[] bytes = new byte[4096];
		
							// the first 1040 bytes are XORed with the key digest, the rest is copied as is
							for(int i = 0 ; i < 1040 ; i++){
								istream.read(xorByte, 0, 1);
								fostream.write(xorByte[0] ^ pwBytes[i % pwBytes.length]);
							}
							
					        while((readLength = istream.read(bytes, 0, bytes.length)) != -1){
					        	fostream.write(bytes, 0, readLength);
							}
					        
					        istream.close();
						    fostream.close();

							thumbnailBitmap.recycle();
							thumbnailBitmap = null;
							return fileDir;
						} catch (Exception e) {
							// On any failure both output files are deleted, but fileDir is still
							// returned, so the listener is notified as on success. All streams are
							// closed in the finally block.
							try {
								if (file.exists()) {
									file.delete();
								}
								if (mobileFile.exists()) {
									mobileFile.delete();
								}
								
								return fileDir;
							} finally {
							    if (istream != null) {
							        try {
							            istream.close();
							        } catch (IOException ioe) {}    
							    }
								
							    if (ostream != null) {
							        try {
							            ostream.close();
							        } catch (IOException ioe) {}    
							    }
							    
								if (fostream != null) {
								    try {
								    	fostream.close();
								    } catch (IOException ioe) {}    
								}
							}
						}
					}

					@Override
					protected void onPostExecute(String fileDir) {
						// A null result means the view was destroyed, there was no bitmap or no
						// path was given, and nothing is reported.
						if (destroyed || fileDir == null) {
							return;
						}
						
						if (thumbnailListener != null) {
							if(RESULT_RETRY.equals(fileDir))
								generateThumbnail(dir, true);
							else
								thumbnailListener.onThumbnailGenerated(EpubResearchView.this);
						}
					}
				}.run(true, dir);
			}
		}, isRetry ? 1000 : manager.getSettings().thumbnailLoadingDelay);
	}
	
	/**
	 * Only onLoaded, onFragmentPagesCalculated, onSearched and onLinkClick act; every other
	 * callback is a no-op for this hidden view. The script-facing methods post to the main thread
	 * before they touch views or listeners.
	 */
	private class Bridge implements EpubWebView.Listener {
		@Override
		public void onLayoutChange(int newLeft, int newTop, int newRight, int newBottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		}

		@Override
		@JavascriptInterface
		public void onLoaded(final JSONObject result) {
			post(new Runnable() {
				@Override
				public void run() {
					// After the first successful load, further onLoaded reports are ignored, so
					// listeners are not notified twice.
					if (destroyed || loaded) {
						return;
					}

					int pageCount = result.optInt("pageCount");
					
					if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
						// A reflowable item that reports zero pages is reloaded instead of
						// finished, and loaded stays false so that the next report is processed.
						// Non-reflowable items always count as one page.
						if (pageCount == 0) {
							webView.reload();
						} else {
							loaded = true;
							
							if (pageCalculationListener != null) {
								pageCalculationListener.onPageCalculated(EpubResearchView.this, pageCount);
							}
							
							if (listener != null) {
								listener.onLoaded(EpubResearchView.this);
							}
						}
					} else {
						loaded = true;

						if (pageCalculationListener != null) {
							pageCalculationListener.onPageCalculated(EpubResearchView.this, 1);
						}
						
						if (listener != null) {
							listener.onLoaded(EpubResearchView.this);
						}
					}
				}
			});
		}

		@Override
		@JavascriptInterface
		public void onFragmentPagesCalculated(final JSONObject result) {
			post(new Runnable() {
				@Override
				public void run() {
					if (destroyed) {
						return;
					}

					// Only reflowable results are forwarded; pre-paginated items were already
					// answered synchronously in calculateFragmentPages.
					if (itemref.getRenditionLayout() == RenditionLayout.REFLOWABLE) {
						if (pageCalculationListener != null) {
							pageCalculationListener.onFragmentPageCalculated(EpubResearchView.this, result);
						}
					}
				}
			});
		}

		@Override
		@JavascriptInterface
		public void onSearched(final JSONObject result) {
			post(new Runnable() {
				@Override
				public void run() {
					if (destroyed) {
						return;
					}
					
					if (searchListener != null) {
						// Passes the itemref current when the result arrives, along with the
						// "results" array, which is null if that key is absent.
						searchListener.onSearched(EpubResearchView.this, itemref, result.optJSONArray("results"));
					}
				}
			});
		}

		@Override
		public void onLinkClick(String url) {
			// Forwarded directly to the manager without posting to the main thread.
			manager.onLinkClick(url);
		}

		@Override
		public void onMediaOverlayStateChanged(JSONObject result) {

		}

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

		}

		@Override
		public void onHideCustomView() {

		}

		@Override
        public void onApiCalled(JSONObject json) {

        }

		@Override
		public void onHitTested(JSONObject json) {

		}

		@Override
		public void onPageChanged(JSONObject json) {

		}

		@Override
		public void onScaleChanged(float currentScale, float newScale) {

		}

		@Override
		public void onSelectionChanged(JSONObject json) {

		}

		@Override
		public void onSelectionCleared(JSONObject json) {

		}

		@Override
		public void onTTSChanged(JSONObject json) {

		}

		@Override
		public void onAnnotationCalculated(JSONObject json) {

		}

		@Override
		public void onCfiPagesCalculated(JSONObject json) {

		}

		@Override
		public void onThemeChanged(JSONObject json) {

		}

		@Override
		public void onVideoStateChanged(JSONObject json) {

		}

		@Override
		public void onStyleChanged(JSONObject json) {

		}
	}
	
	interface Listener {
		void onLoaded(EpubResearchView view);
	}
	
	/**
	 * Receives the page count once loading finishes, and the fragment page map from either
	 * calculation path.
	 */
	interface PageCalculationListener {
		void onPageCalculated(EpubResearchView view, int pageCount);
		void onFragmentPageCalculated(EpubResearchView view, JSONObject object);
	}
	
	interface SearchListener {
		void onSearched(EpubResearchView view, PackageDocument.Spine.Itemref itemref, JSONArray result);
	}

	interface ThumbnailListener {
		void onThumbnailGenerated(EpubResearchView view);
	}
}
