/*
 * Runs a text search over a PDF on a background thread and lets listeners follow its progress.
 * startSearch stops any running search, resets the shared result state and starts a SearchThread.
 * The thread walks the pages one at a time, wrapping around the document, and fills resultsByPage
 * and searchedPages. It fires started, per-page and finished events to the registered listeners.
 * uiSearch builds the dialog that collects the word and options, and then calls startSearch.
 * Opening a new document disposes the results through the PDFListener callback.
 */
package udk.android.reader.pdf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.selection.QuadrangleSelection;
import udk.android.reader.view.pdf.PDFViewIconFactory;
import com.draledex.commonlib.util.AssignChecker;
import udk.android.util.LogUtil;
import udk.android.util.SystemUtil;

/**
 * 텍스트 검색 서비스
 */
public class TextSearchService implements PDFListener {
	
	/**
	 * These values are also indexes into the option lists built in uiSearch: direction 0..1 and
	 * start-from 0..2. They follow the order in which the labels are added there.
	 */
	public static int DIRECTION_NORMAL = 0;
	public static int DIRECTION_REVERSE = 1;
	public static int STARTFROM_PAGE_FIRST = 0;
	public static int STARTFROM_PAGE_CURRENT = 1;
	public static int STARTFROM_PAGE_LAST = 2;
	
	private PDF pdf;
	/**
	 * Listeners are notified from the search thread while the UI thread may add or remove them, so
	 * a copy-on-write list keeps iteration consistent.
	 */
	private List<TextSearchListener> listeners;
	
	private SearchThread searchThread;
	/**
	 * Only pages whose result list passed isAssigned get an entry, keyed by one-based page number.
	 * The field is null when no search has run or after disposeSearch.
	 */
	private Map<Integer, List<QuadrangleSelection>> resultsByPage;
	/**
	 * Counts individual matches across all pages, while searchedPages.size() counts pages that
	 * have matches.
	 */
	private int searchedCount;
	private List<Integer> searchedPages;
	
	// 처리된 페이지 수
	private int processingCount;
	
	private String lastWord; // 마지막 검색 단어(유지되는 경우)
	private boolean rememberLastWord; // 마지막 검색 단어를 기억할 것인가
	AlertDialog searchDialog;
	/**
	 * Package-visible so the choice listener classes can dismiss it after a pick.
	 */
	AlertDialog choiceDialog;
	boolean inputShowing; // 입력과 관련된 다이얼로그가 보이고 있는 중
	
	private boolean matchCase; // 대소문자 구분
	private boolean wholeWord; // 전체 단어와 일치
	private int scopeIndex; // Scope Index
	private int directionIndex; // Direction Index
	private int startFromIndex; // StartFrom Index
	
	TextSearchService(PDF pdf) {
		this.pdf = pdf;
		this.listeners = new CopyOnWriteArrayList<TextSearchListener>();
		
		this.rememberLastWord = true;
		
		// Registering here lets onOpen clear the old results whenever another document is opened.
		pdf.addListener(this);
	}

	public void addListener(TextSearchListener listener) {
		if(this.listeners.contains(listener) == false) this.listeners.add(listener);
	}
	
	public void removeListener(TextSearchListener listener) {
		this.listeners.remove(listener);
	}
	
	/**
	 * 내부적으로 수행중인 검색작업 중지
	 */
	private void stopSearch() {
		// The field is copied to a local because the search thread sets searchThread to null when
		// it ends. join then blocks until the current page finishes, because running is only
		// checked after each page.
		final SearchThread thread = this.searchThread;
		if(thread != null) {
			thread.running = false;
			try {
				thread.join();
			} catch (Throwable thr) {
				LogUtil.e(thr);
			}
		}
	}
	
	/**
	 * 리스너를 제외하고 검색 결과 정리
	 */
	public void disposeSearch() {
		// The thread is stopped before the result fields are nulled, so it cannot write into a
		// state that is being torn down.
		this.stopSearch();
		this.resultsByPage = null;
		this.searchedPages = null;
		this.processingCount = 0;
		
		for(TextSearchListener l : this.listeners) l.onTextSearchDisposed(null);		
	}

	/**
	 * 마지막 검색 단어 기억 여부 설정
	 */
	public void setRememberLastSearchWord(boolean remember) {
		this.rememberLastWord = remember;
		// Clearing the stored word stops uiSearch from prefilling it later, because uiSearch reads
		// lastWord directly.
		if(remember == false) lastWord = null;
	}
	
	/**
	 * 마지막 검색 단어 가져오기
	 */
	public String getLastSearchWord() {
		return this.rememberLastWord ? this.lastWord : null;
	}
	
	/**
	 * 검색 시작
	 */
	public void startSearch(String word, boolean matchCase, boolean wholeWord, int scopeIndex) {
		this.startSearch(word, matchCase, wholeWord, scopeIndex, DIRECTION_NORMAL, STARTFROM_PAGE_FIRST);
	}
	
	/**
	 * 검색 시작
	 */
	public void startSearch(String word, boolean matchCase, boolean wholeWord, int scopeIndex, int directionIndex, int startFromIndex) {
		// An empty word still stops the running search, but it starts no new one and leaves the
		// previous results in place.
		this.stopSearch();
		
		if(AssignChecker.isEmpty(word) == false) {
			if(this.rememberLastWord) this.lastWord = word;
			this.matchCase = matchCase;
			this.wholeWord = wholeWord;
			this.scopeIndex = scopeIndex;
			this.directionIndex = directionIndex;
			this.startFromIndex = startFromIndex;

			// New concurrent collections are made for each search, so readers on the UI thread
			// never see the old search's lists being mutated.
			this.resultsByPage = new ConcurrentHashMap<Integer, List<QuadrangleSelection>>();
			this.searchedCount = 0;
			this.searchedPages = new CopyOnWriteArrayList<Integer>();
			// This must be zero before the thread starts, because the loop uses processingCount >
			// 0 to tell its first page from a return to the start page.
			this.processingCount = 0;
			this.searchThread = new SearchThread(word, matchCase, wholeWord, scopeIndex, directionIndex, startFromIndex);
			this.searchThread.setDaemon(true);
			this.searchThread.setPriority(Thread.MIN_PRIORITY + 1);
			this.searchThread.start();
		}
	}
	
	/**
	 * 검색어 입력 대화상자 표시
	 */
	public void uiSearch(final Context context, String title, String positiveLabel, String negativeLabel) {
		// Passing null for every option label makes plainSearch true, so only the word field is
		// shown and the search uses scope 0, normal direction and the first page.
		this.uiSearch(context, null, null, null, null, null, null, null, null, null, null, null, null, null, null, title, positiveLabel, negativeLabel);
	}
	
	/**
	 * 검색어 입력 대화상자 표시
	 */
	public void uiSearch(final Context context, String initialWord, String matchCaseLabel, String wholeWordLabel, String scopeLabel, String scopeAllLabel, String scopeDocumentLabel, String scopePageLabel, String directionLabel, String directionNormalLabel, String directionReverseLabel, String startFromLabel, String startFromFirstLabel, String startFromCurrentLabel, String startFromLastLabel, String title, String positiveLabel, String negativeLabel) {
		this.inputShowing = true;
		final int padding = SystemUtil.dipToPixel(context, 5);
		
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);
		final List<String> scopeOptions = new ArrayList<String>();
		scopeOptions.add(scopeAllLabel);
		scopeOptions.add(scopeDocumentLabel);
		scopeOptions.add(scopePageLabel);
		final List<String> directionOptions = new ArrayList<String>();
		directionOptions.add(directionNormalLabel);
		directionOptions.add(directionReverseLabel);
		final List<String> startFromOptions = new ArrayList<String>();
		startFromOptions.add(startFromFirstLabel);
		startFromOptions.add(startFromCurrentLabel);
		startFromOptions.add(startFromLastLabel);

		// Plain mode is decided only by the five group labels, not by the option labels.
		final boolean plainSearch = matchCaseLabel == null && wholeWordLabel == null && scopeLabel == null && directionLabel == null && startFromLabel == null;
		
		final CheckBox matchCaseChk = new CheckBox(context);
		final CheckBox wholeWordChk = new CheckBox(context);
		final View scopeIconView = PDFViewIconFactory.getInstance().getChoiceIconInLinearLayout(context);
		final View directionIconView = PDFViewIconFactory.getInstance().getChoiceIconInLinearLayout(context);
		final View startFromIconView = PDFViewIconFactory.getInstance().getChoiceIconInLinearLayout(context);
		final LinearLayout matchCaseLayout = new LinearLayout(context);
		final LinearLayout wholeWordLayout = new LinearLayout(context);
		final LinearLayout scopeLayout = new LinearLayout(context);
		final LinearLayout directionLayout = new LinearLayout(context);
		final LinearLayout startFromLayout = new LinearLayout(context);
		final EditText scopeText = new EditText(context); scopeText.setFocusable(false); scopeText.setFocusableInTouchMode(false);
		final EditText directionText = new EditText(context); directionText.setFocusable(false); directionText.setFocusableInTouchMode(false);
		final EditText startFromText = new EditText(context); startFromText.setFocusable(false); startFromText.setFocusableInTouchMode(false);
		if(plainSearch) {
			matchCaseLayout.setVisibility(View.GONE);
			wholeWordLayout.setVisibility(View.GONE);
			scopeLayout.setVisibility(View.GONE);
			directionLayout.setVisibility(View.GONE);
			startFromLayout.setVisibility(View.GONE);
		}
		final EditText wordInput = new EditText(context); 
		wordInput.setInputType(InputType.TYPE_CLASS_TEXT);
		wordInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		wordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter key delivers both ACTION_DOWN and ACTION_UP. Acting only on UP,
				// or on a null event from a soft keyboard action, starts the search once per
				// press.
				if(event == null || event.getAction() == KeyEvent.ACTION_UP) {
					if(searchDialog != null && searchDialog.isShowing()) searchDialog.dismiss();
					String word = wordInput.getText().toString();
					if(plainSearch) {
						TextSearchService.this.startSearch(word, false, false, 0);
					} else {
						TextSearchService.this.startSearch(
								word, 
								matchCaseChk.isChecked(), 
								wholeWordChk.isChecked(), 
								scopeOptions.indexOf(scopeText.getText().toString().replace(scopeLabel, "").trim()), 
								directionOptions.indexOf(directionText.getText().toString().replace(directionLabel, "").trim()), 
								startFromOptions.indexOf(startFromText.getText().toString().replace(startFromLabel, "").trim()));
					}
					searchDialog = null;
					inputShowing = false;
				}
				// The action is always consumed, so the IME does not handle it a second time.
				return true;
			}
		});
		wordInput.setSingleLine();
		// An explicit initial word takes priority over the remembered last word. Select-all lets
		// the user overwrite the prefilled text by typing.
		if(AssignChecker.isAssigned(initialWord)) {
			wordInput.setText(initialWord);
			wordInput.setSelectAllOnFocus(true);
		} else if(AssignChecker.isAssigned(this.lastWord)) {
			wordInput.setText(this.lastWord);
			wordInput.setSelectAllOnFocus(true);
		}
		layout.addView(wordInput, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		
		// add matchCase
		matchCaseLayout.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams pLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		matchCaseLayout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(matchCaseLayout, pLayout);
		
		// Checkboxes and choice fields start from the options of the previous search, which are
		// zero before any search.
		matchCaseChk.setChecked(this.matchCase);
		matchCaseLayout.addView(matchCaseChk, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		TextView matchCaseText = new TextView(context);
		matchCaseText.setOnClickListener(new MatchCaseLabelClickListener(this, matchCaseChk));
		matchCaseText.setText(matchCaseLabel);
		matchCaseLayout.addView(matchCaseText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		// add wholeWord
		wholeWordLayout.setGravity(Gravity.CENTER_VERTICAL);
		pLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		wholeWordLayout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(wholeWordLayout, pLayout);
		
		wholeWordChk.setChecked(this.wholeWord);
		wholeWordLayout.addView(wholeWordChk, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		TextView wholeWordText = new TextView(context);
		wholeWordText.setOnClickListener(new WholeWordLabelClickListener(this, wholeWordChk));
		wholeWordText.setText(wholeWordLabel);
		wholeWordLayout.addView(wholeWordText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// add scope
		final ScopeChoice scopeChoice = new ScopeChoice(this, scopeText, scopeLabel, context, scopeOptions);
		scopeLayout.setGravity(Gravity.CENTER_VERTICAL);
		pLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		scopeLayout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(scopeLayout, pLayout);

		scopeIconView.setOnTouchListener(new ScopeTouchListener(this, scopeChoice));
		scopeLayout.addView(scopeIconView);
		scopeText.setOnClickListener(new ScopeTextClickListener(this, scopeChoice));
		scopeText.setText(scopeLabel + " " + scopeOptions.get(this.scopeIndex));
		pLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pLayout.weight = 1.0f;
		scopeLayout.addView(scopeText, pLayout);

		// add startFrom
		final StartFromChoice startFromChoice = new StartFromChoice(this, startFromText, startFromLabel, context, startFromOptions, directionText, directionLabel, directionOptions);
		startFromLayout.setGravity(Gravity.CENTER_VERTICAL);
		pLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		startFromLayout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(startFromLayout, pLayout);

		startFromIconView.setOnTouchListener(new StartFromTouchListener(this, startFromChoice));
		startFromLayout.addView(startFromIconView);
		startFromText.setOnClickListener(new StartFromTextClickListener(this, startFromChoice));
		startFromText.setText(startFromLabel + " " + startFromOptions.get(this.startFromIndex));
		pLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pLayout.weight = 1.0f;
		startFromLayout.addView(startFromText, pLayout);
		
		// add direction
		final DirectionChoice directionChoice = new DirectionChoice(this, directionText, directionLabel, context, directionOptions);
		directionLayout.setGravity(Gravity.CENTER_VERTICAL);
		pLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		directionLayout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(directionLayout, pLayout);

		directionIconView.setOnTouchListener(new DirectionTouchListener(this, directionChoice));
		directionLayout.addView(directionIconView);
		directionText.setOnClickListener(new DirectionTextClickListener(this, directionChoice));
		directionText.setText(directionLabel + " " + directionOptions.get(this.directionIndex));
		pLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pLayout.weight = 1.0f;
		directionLayout.addView(directionText, pLayout);
		
		final ScrollView scrollView = new ScrollView(context);
		scrollView.addView(layout);
		if(SystemUtil.needWhiteBackgroundForTheme(context)) scrollView.setBackgroundColor(Color.WHITE);
		(this.searchDialog = new AlertDialog.Builder(context)
		.setTitle(title).setView(scrollView)
		.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String word = wordInput.getText().toString();
				if(plainSearch) {
					TextSearchService.this.startSearch(word, false, false, 0);
				} else {
					TextSearchService.this.startSearch(
							word, 
							matchCaseChk.isChecked(), 
							wholeWordChk.isChecked(), 
							scopeOptions.indexOf(scopeText.getText().toString().replace(scopeLabel, "").trim()), 
							directionOptions.indexOf(directionText.getText().toString().replace(directionLabel, "").trim()), 
							startFromOptions.indexOf(startFromText.getText().toString().replace(startFromLabel, "").trim()));
				}
				searchDialog = null;
				inputShowing = false;
			}
		})
		.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				searchDialog = null;
				inputShowing = false;
			}
		})
		.show())
		.setOnDismissListener(new DialogInterface.OnDismissListener() {
			// Covers back-button and outside-touch dismissal, so inputShowing cannot stay true
			// once the dialog is gone.
			public void onDismiss(DialogInterface dialog) {
				searchDialog = null;
				inputShowing = false;
			}
		});
		
		// The 100 ms delay gives the dialog time to appear before ShowKeyboardRunnable runs on the
		// input field.
		wordInput.postDelayed(new ShowKeyboardRunnable(this, context, wordInput), 100);
	}

	public boolean isSearchingNow() {
		// This is true from startSearch until the thread's last step sets the field back to null.
		return this.searchThread != null;
	}
	
	public boolean isNowInputForSearch() {
		
		return this.inputShowing;
	}
	
	/**
	 * This is true only for pages that produced stored results, not for pages that were scanned
	 * without a match.
	 */
	public boolean hasSearched(int page) {
		return this.resultsByPage != null && this.resultsByPage.containsKey(page);
	}
	
	public List<QuadrangleSelection> getSearchedForPage(int page) {
		if(this.resultsByPage == null) {
			return null;
		} else {
			return this.resultsByPage.get(page);
		}
	}
	
	/**
	 * 현재까지 처리된 페이지 수
	 */
	public int getNowProcessingTotal() {
		return this.processingCount;
	}
	
	/**
	 * 현재까지 검색 결과가 있는 페이지의 수 (검색 결과 위치의 수)
	 */
	public int getNowSearchedTotal() {
		if(AssignChecker.isEmpty(this.searchedPages)) return 0;
		else return this.searchedPages.size();
	}
	
	/**
	 * Position counts pages with results in the order they were found. For a reverse search
	 * starting at page 5, position 0 is the highest matching page.
	 */
	public List<QuadrangleSelection> getSearchedForPosition(final int position) {
		final List<Integer> sPages = this.searchedPages;
		// The list is read into a local because disposeSearch may set the field to null at the
		// same time.
		if(sPages == null || position < 0 || position > sPages.size() - 1) return null;
		return this.getSearchedForPage(sPages.get(position));
	}
	
	/**
	 * 해당 Index의 검색 결과에 대한 페이지
	 */
	public int getSearchedPageForPosition(final int index) {
		// Precondition: index must be within 0..getNowSearchedTotal()-1, because the result list
		// is dereferenced without a check. Every stored list passed isAssigned when it was put in.
		return this.getSearchedForPosition(index).get(0).getPage();
	}
	
	public int getSearchedPageCount() {
		if(this.resultsByPage == null) return 0;
		else return this.resultsByPage.size();
	}

	@Override public void onOpen(PDFEvent ev) { this.disposeSearch(); }
	@Override public void onPDFReady(PDFEvent ev) {}
	@Override public void onStatusChanging(PDFEvent ev) {}
	@Override public void onStatusChanged(PDFEvent ev) {}
	@Override public void onMemoryLack(PDFEvent ev) {}
	@Override public void onClose(PDFEvent ev) {}
	
	// 검색 쓰레드
	final class SearchThread extends Thread {
		private TextSearchService service;
		volatile boolean running;
		private String word;
		private boolean matchCase; // 대소문자 구분
		private boolean wholeWord; // 전체 단어와 일치
		private int scopeIndex; // scope
		private int directionIndex; // direction
		private int startFromIndex; // startFrom
		
		public SearchThread(String word, boolean matchCase, boolean wholeWord, int scopeIndex, int directionIndex, int startFromIndex) {
			super();
			this.service = TextSearchService.this;
			this.word = word;
			this.matchCase = matchCase;
			this.wholeWord = wholeWord;
			this.scopeIndex = scopeIndex;
			this.directionIndex = directionIndex;
			this.startFromIndex = startFromIndex;
			this.running = true;
		}
		
		@Override
		public final void run() {
			for(TextSearchListener l : this.service.listeners) l.onTextSearchStarted(null);
			TextSearchEvent ev;
			final int pageTotal = this.service.pdf.getPageCount();
			
			int dir = this.directionIndex == DIRECTION_NORMAL ? 1 : -1;
			// Pages are one-based. Starting from the first page uses 1, from the current page uses
			// the document's current page, and from the last page uses the page count.
			int cp = this.startFromIndex == STARTFROM_PAGE_FIRST ? 1 : (this.startFromIndex == STARTFROM_PAGE_CURRENT ? this.service.pdf.getPage() : this.service.pdf.getPageCount());
			int startp = cp;
			
			// Example with 5 pages, starting at page 3, normal direction: the pages visited are 3,
			// 4, 5, then 6 wraps to 1, then 2, and returning to 3 stops the loop with
			// processingCount at 5. Reverse from the last page visits 5, 4, 3, 2, 1, then 0 wraps
			// to 5 and the loop stops.
			while(true) {
				if(cp > pageTotal) {
					cp = 1;
				} else if(cp <= 0) {
					cp = this.service.pdf.getPageCount();
				}
				
				// On the first pass processingCount is still zero, so the start page is searched
				// before this test can end the loop.
				if(cp == startp && (this.service.processingCount > 0)) break;
				this.service.processingCount++;
				// The cheap fast check runs first, and the full search that builds selection
				// rectangles runs only on pages that pass it.
				if(this.service.pdf.fastFindTextInPage(cp, this.word, this.matchCase, this.wholeWord, this.scopeIndex)) { // 대략적으로 해당 페이지가 검색이 가능한지 확인
					List<QuadrangleSelection> pResults = this.service.pdf.findTextInPageSL(cp, this.word, this.matchCase, this.wholeWord, this.scopeIndex);
					if(AssignChecker.isAssigned(pResults)) {
						if(LibConfiguration.TEXT_SEARCH_INCLUDE_TEXT) {
							final float zoom = this.service.pdf.getZoom();
							for(QuadrangleSelection s : pResults) {
								PointF pLeft = s.leftMiddle(zoom);
								PointF pRight = s.rightMiddle(zoom);
								// Each point is moved 1 pixel inward so the caret lookup lands
								// inside the first and last matched glyphs instead of on their
								// outer edges.
								if(LibConfiguration.ADJUST_MARKED_AREA_FOR_TEXT) {
									pLeft.offset(1, 0);
									pRight.offset(-1, 0);
								}
								final CaretPosition cpLeft = this.service.pdf.findCaretPos(cp, zoom, pLeft);
								final CaretPosition cpRight = this.service.pdf.findCaretPos(cp, zoom, pRight);
								if(cpLeft != null && cpRight != null) {
									// This widens the text range by a configured number of words
									// on each side. With a count of 3 and a match spanning word
									// 10, the range becomes words 7 to 13.
									cpLeft.wordIndex -= LibConfiguration.TEXT_SEARCH_INCLUDE_TEXT_WORD_INDEX_COUNT;
									cpRight.wordIndex += LibConfiguration.TEXT_SEARCH_INCLUDE_TEXT_WORD_INDEX_COUNT;
									String sText = this.service.pdf.getTextInRange(cp, cpLeft, cpRight);
									if(AssignChecker.isAssigned(sText)) s.setContent(sText);
								}
							}
							
						}
						
						// The map entry is written before the page is appended to searchedPages,
						// so a position read from the list always finds its page in the map.
						this.service.resultsByPage.put(cp, pResults);
						this.service.searchedPages.add(cp);
						this.service.searchedCount += pResults.size();
						
						ev = new TextSearchEvent();
						ev.page = cp;
						ev.searchedCountTotal = this.service.searchedCount;
						for(TextSearchListener l : this.service.listeners) l.onTextSearchedInPage(ev);
					}
				}

				// A stop request is checked only after the current page is done, so the page in
				// progress is finished and its results are kept.
				if(this.running == false) break;
				
				cp += dir;
			}
			
			ev = new TextSearchEvent();
			ev.searchedCountTotal = this.service.searchedCount;
			// The field is cleared before the finished event, so listeners see isSearchingNow()
			// return false. The finished event fires whether the loop wrapped around or was
			// stopped.
			this.service.searchThread = null;
			for(TextSearchListener l : this.service.listeners) l.onTextSearchFinished(ev);
		}
	}
}
