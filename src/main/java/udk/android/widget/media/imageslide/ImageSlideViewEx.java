/*
 * Plays a sequence of bitmap frames loaded from an animated GIF or a ZIP archive, and draws the
 * current frame scaled and centred. Each open method calls close(), fills frames and calls
 * showFrame(0, ...). showFrame starts a thread that runs any blinds transition, sets currentIndex
 * and, when repeating, starts a daemon player thread. That player thread sleeps for the frame's
 * duration and then calls showFrame for the next index. Membership in playerThreads lets a player
 * thread advance, so pause, close and toggle taps cancel playback by clearing it. onDraw on the UI
 * thread reads frames, currentIndex and transitionState while background threads change them.
 */
package udk.android.widget.media.imageslide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;

import com.draledex.commonlib.util.AssignChecker;
import com.draledex.commonlib.util.CloseUtil;
import udk.android.util.DrawUtil;
import com.draledex.commonlib.util.IOUtil;
import udk.android.util.LogUtil;
import udk.android.util.StateObject;
import udk.android.util.ThreadUtil;
import udk.android.util.xml.XMLManager;

public class ImageSlideViewEx extends View {

	/**
	 * Slide advances one frame per tap with no auto-play. Toggle taps stop or restart auto-play.
	 * None ignores touches, because onTouchEvent returns false, so playback is automatic only.
	 */
	public enum ControlType {
		None, Slide, Toggle
	}
	
	/**
	 * transition 5 or 6 selects the blinds effect in showFrame, and any other value switches
	 * instantly. duration is in milliseconds and is passed to sleepQuietly by the player thread.
	 */
	public static class Frame {
		public int transition;
		public int duration;
		public Bitmap image; 
	}
	
	/**
	 * paused makes the transition loop and showFrame's thread return early; stopped is reported to
	 * onRepeatEnd.
	 */
	boolean paused = false, stopped = false;

	/**
	 * Remaining passes through the frames, decremented each time playback wraps to index 0;
	 * repeatForever is set when the count is 0.
	 */
	int repeatCount;
	boolean repeatForever;

	/**
	 * -1 means nothing is shown; isOpened, the click handler and onDraw all test for it.
	 */
	int currentIndex; // current Frame
	
	List<Frame> frames = new ArrayList<Frame>();
	
	// 실행 중인 스레드는 목록에 추가해 두고 끝나면 삭제합니다.
	List<Thread> playerThreads = new ArrayList<Thread>();

	OnPlayStateChangeListener playStateListener;

	/**
	 * Non-null only while a transition is animating; onDraw then delegates drawing to it and taps
	 * are ignored.
	 */
	StateObject<ImageSlideTransition> transitionState = new StateObject<ImageSlideTransition>(null);

	private boolean slideMode;
	private boolean toggleMode;

	public ImageSlideViewEx(Context context, ControlType controlType) {
		super(context);
		this.slideMode = controlType == ControlType.Slide;
		this.toggleMode = controlType == ControlType.Toggle;
		
		// Starting at -1 makes the first showFrame skip the transition, since there is no previous
		// image.
		currentIndex = -1;
		
		final ImageSlideViewEx self = this;
		this.setOnClickListener(new OnClickListener() {
			public final void onClick(View v) {
				if (transitionState.value != null) { // 애니메이션 전환중이면 무시
					return;
				}
				
				if (currentIndex < 0) return;

				int index = self.currentIndex + 1;
				// Wraps around, e.g. with 3 frames and currentIndex 2 the next index is 0.
				if (index > frames.size() - 1) index = 0;
				
				if (slideMode) {
					// In slide mode repeat is false, so only this frame is shown and no player
					// thread is started.
					showFrame(index, !slideMode);
					
				} else if (toggleMode) {
					synchronized (playerThreads) {
						if (AssignChecker.isAssigned(playerThreads)) {
							playerThreads.clear();
						} else {
							showFrame(index, true);
						}
					}
				}
			}
		});
	}
	
	final void showFrame(final int index, final boolean repeat) {
		paused = false;
		stopped = false;

		new Thread(new Runnable() {
			public final void run() {
				// 애니메이션 전환 중지
				synchronized (transitionState) {
					transitionState.value = null;
					
					// 애니메이션 효과가 있으면 전환 처리(반드시 그릴 것이 어느정도 준비된 상황에서)
					if (currentIndex  >= 0) {
						int transition = frames.get(index).transition;
						// transition 5, 6: blinds effect
						if (transition == 5) {
							transitionState.value = new ImageSlideTransitionBlinds(frames.get(currentIndex).image, frames.get(index).image, false);
						} else if (transition == 6) {
							transitionState.value = new ImageSlideTransitionBlinds(frames.get(currentIndex).image, frames.get(index).image, true);
						}
						
						if (transitionState.value != null) {
							while (true) {
								// Returning here leaves transitionState set and currentIndex
								// unchanged, so taps are ignored until resume calls showFrame,
								// which clears it.
								if (paused) return;
								
								ImageSlideTransition slideTransition = transitionState.value;
								if (slideTransition.isFinished()) {
									transitionState.value = null;
									break;
								}
								slideTransition.nextFrame();
								postInvalidate();
								
								// Integer division gives 16 ms between transition steps.
								ThreadUtil.sleepQuietly(1000 / 60); // 60FPS 설정
							}
						}
					}
				}
				
				// Updated only after the transition, so during the animation onDraw's drawRunner
				// still draws the old frame.
				currentIndex = index;
				
				if (paused) return;
				postInvalidate();
				
				// After close, isOpened is false, so no player thread is queued for a closed view.
				if (repeat && isOpened()) {
					Thread thread = new Thread() {
						public final void run() {
							boolean repeatEnd = false;
							long duration = 0;
							synchronized (frames) {
								// frames may have been cleared by close while this thread was
								// starting.
								if (index > frames.size() - 1) {
									synchronized (playerThreads) {
										playerThreads.remove(this);
									}
									return;
								}
								duration = frames.get(index).duration;
							}
							
							ThreadUtil.sleepQuietly(duration);
							
							synchronized (frames) {
								// A player thread removed from playerThreads by pause, close or a
								// toggle tap ends without advancing.
								if (isOpened() && playerThreads.contains(this)) {
									int repeatIndex = index + 1;
									// Example with repeatCount 2 and 3 frames: after frame 2 the
									// count is above 1, so playback goes to index 0 and the count
									// becomes 1. The next time the end is reached, repeatEnd is
									// set, so two passes are played in total.
									if (repeatIndex > frames.size() - 1) {
										if (repeatForever) {
											repeatIndex = 0;
											
										} else {
											if (repeatCount > 1) {
												repeatIndex = 0;
												repeatCount--;
												
											} else {
												repeatEnd = true;
											}
										}
									}

									if (!repeatEnd) {
										// This starts a new showFrame thread, which queues its own
										// player thread; this thread then removes itself below.
										showFrame(repeatIndex, repeat);
									}
								}
							}
							
							synchronized (playerThreads) {
								playerThreads.remove(this);
							}

							// The listener runs on this background thread, not the UI thread.
							if (repeatEnd || stopped) {
								if (playStateListener != null) {
									playStateListener.onRepeatEnd(stopped);
								}
							}
						}
					};
					thread.setDaemon(true);
					synchronized (playerThreads) {
						playerThreads.add(thread);
					}
					thread.start();
				}
			}
		}).start();
	}
	
	public void close() {
		// Resetting currentIndex under the frames lock keeps onDraw from drawing a bitmap that is
		// about to be recycled.
		synchronized (frames) {
			currentIndex = -1;
			for (Frame frame : frames) {
				if (frame.image != null) frame.image.recycle();
			}
			frames.clear();
		}
		synchronized (playerThreads) {
			playerThreads.clear();
		}
	}

	public boolean isOpened() {
		// True only while frames are loaded and one has been shown.
		return frames != null && frames.size() > 0 && currentIndex >= 0;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		close();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		final int canvasWidth = getWidth();
		final int canvasHeight = getHeight();
		// Nothing is drawn before the view has been laid out.
		if (canvasWidth <= 0 || canvasHeight <= 0) return;

		// Wrapped in a Runnable so a transition can call it to draw the current frame inside its
		// own effect.
		final Runnable drawRunner = new Runnable() {
			public final void run() {
				Bitmap image = null;
				synchronized (frames) {
					if (AssignChecker.isEmpty(frames) || currentIndex < 0 || currentIndex > frames.size() - 1) return;
					image = frames.get(currentIndex).image;
				}
				
				if (image == null) return;
				
				float iw = image.getWidth();
				float ih = image.getHeight();
				float r = DrawUtil.calcurateFitImageFull(iw, ih, canvasWidth, canvasHeight);
				float dw = iw * r;
				float dh = ih * r;
				// The scaled image is centred. For example, on a 400x300 canvas a 200x100 image
				// with r of 2 becomes 400x200 at left 0, top 50. canvasWidth / 2 is integer
				// division.
				float dl = canvasWidth / 2 - dw / 2;
				float dt = canvasHeight / 2 - dh / 2;
				canvas.drawBitmap(image, new Rect(0, 0, (int)iw, (int)ih), new RectF(dl, dt, dl + dw, dt + dh), null);
			}
		};
		
		ImageSlideTransition slideTransition = this.transitionState.value;
		if (slideTransition != null) {
			slideTransition.draw(canvas, canvasWidth, canvasHeight, drawRunner);
		} else {
			drawRunner.run();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only these modes pass touches on, which is what lets the click listener fire.
		if (slideMode || toggleMode) {
			return super.onTouchEvent(event);
		}
		return false;
	}

	public boolean openAnimatedGif(InputStream inputStream) {
		return openAnimatedGif(inputStream, false);
	}

	public boolean openAnimatedGif(InputStream inputStream, boolean nolimitRepeat) {
		// 0 means repeat forever and 1 means a single pass.
		return openAnimatedGif(inputStream, nolimitRepeat ? 0 : 1);
	}

	public boolean openAnimatedGif(InputStream inputStream, int repeatCount) {
		this.close();
		
		GifDecoder decoder = new GifDecoder();
		// A read result of 0 is treated as success. In that case the GIF's own loop count replaces
		// the repeatCount argument.
		if (decoder.read(inputStream) == 0) {
			int count = decoder.getFrameCount();
			repeatCount = decoder.getLoopCount();
			for (int i = 0; i < count; i++) {
				Frame frame = new Frame();
				frame.duration = decoder.getDelay(i);
				// Delays under 10 ms are raised to 100 ms.
				if (frame.duration < 10) frame.duration = 100;
				frame.image = decoder.getFrame(i);
				
				synchronized (frames) {
					frames.add(frame);
				}
			}
		}

		// A count of 0 is treated as repeat forever.
		this.repeatForever = repeatCount == 0;
		this.repeatCount = repeatCount;

		if (AssignChecker.isAssigned(frames)) {
			showFrame(0, !slideMode);
			return true;
		}
		return false;
	}

	public boolean openZip(InputStream inputStream) {
		// Defaults to 0, endless looping, unless animation.xml sets REPEAT_COUNT.
		return openZip(inputStream, 0);
	}

	public boolean openZip(InputStream inputStream, int repeatCount) {
		this.close();
		
		ZipInputStream zipInputStream = null;
		String zipEntryName = null;
		byte[] zipEntryBytes = null;
		Bitmap zipEntryImage = null;
		
		// 새로운 XML 기반의 ZIP 형식과 기존 ZIP 형식 모두 지원
		try {
			List<String> entryNameList = new ArrayList<String>();
			Map<String, Bitmap> bitmapMap = new HashMap<String, Bitmap>();
			XMLManager xmlDOMContext = null;
			
			zipInputStream = new ZipInputStream(inputStream);
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) continue;

                zipEntryName = zipEntry.getName();
        		if (zipEntryName.toLowerCase().endsWith("png") || zipEntryName.toLowerCase().endsWith("jpg")) { // Image Entry
        			zipEntryImage = null;
					try {
						ByteArrayOutputStream zipEntryOutputStream = new ByteArrayOutputStream();
						IOUtil.streamBytes(zipInputStream, zipEntryOutputStream);
						zipEntryOutputStream.flush();
						zipEntryBytes = zipEntryOutputStream.toByteArray();
						zipEntryOutputStream.close();

	        			zipEntryImage = BitmapFactory.decodeByteArray(zipEntryBytes, 0, zipEntryBytes.length);
					} catch (Exception e) {
						LogUtil.e(e);
					}
					
					if (zipEntryImage != null) {
						entryNameList.add(zipEntryName);
						bitmapMap.put(zipEntryName, zipEntryImage);
					}
        			
				} else if ("animation.xml".equals(zipEntryName)) {
					try {
						ByteArrayOutputStream zipEntryOutputStream = new ByteArrayOutputStream();
						IOUtil.streamBytes(zipInputStream, zipEntryOutputStream);
						zipEntryOutputStream.flush();
						zipEntryBytes = zipEntryOutputStream.toByteArray();
						zipEntryOutputStream.close();

						xmlDOMContext = new XMLManager(zipEntryBytes);
					} catch (Exception e) {
						LogUtil.e(e);
					}
        		}
		    }
			
			if (xmlDOMContext != null) {
				int defaultSlideSpeed = 100;
				int defaultTransition = 0;
				
				try {
					// A missing or non-numeric value keeps the repeatCount argument; the other
					// defaults below behave the same way.
					repeatCount = Integer.parseInt(xmlDOMContext.getTextValueOfFirstChildElementByTagName(xmlDOMContext.getDocumentElement(), "REPEAT_COUNT"));
				} catch (Exception ignore) {}
				
				this.repeatCount = repeatCount;
				
				try {
					defaultSlideSpeed = Integer.parseInt(xmlDOMContext.getTextValueOfFirstChildElementByTagName(xmlDOMContext.getDocumentElement(), "DEFAULT_DELAY"));
				} catch (Exception ignore) {}
				
				try {
					defaultTransition = Integer.parseInt(xmlDOMContext.getTextValueOfFirstChildElementByTagName(xmlDOMContext.getDocumentElement(), "DEFAULT_TRANSITION"));
				} catch (Exception ignore) {}
				
				// If FRAME_LIST is absent, indexing [0] throws. The outer catch logs the error,
				// frames stay empty and the method returns false.
				Element[] frameElements = xmlDOMContext.getChildElementsByTagName(xmlDOMContext.getElementsByTagNameFromRootElement("FRAME_LIST")[0], "FRAME");
				for (Element frameElement : frameElements) {
					String zipEntryImageName = frameElement.getAttribute("filename");
					
					// slideSpeed is the starting duration; a numeric delay attribute on the frame
					// overrides it below.
					int slideSpeed = defaultSlideSpeed;
					int transition = defaultTransition;
					try {
						String transitionString = frameElement.getAttribute("transition");
						if (AssignChecker.isAssigned(transitionString)) {
							transition = Integer.parseInt(transitionString);
						}
					} catch (Exception ignore) {}

					zipEntryImage = bitmapMap.get(zipEntryImageName);
					// FRAME entries naming a missing or undecodable image are skipped.
					if (zipEntryImage == null) continue;

					Frame frame = new Frame();
					frame.image = zipEntryImage;
					frame.duration = slideSpeed;
					frame.transition = transition;
					try {
						frame.duration = Integer.parseInt(frameElement.getAttribute("delay"));
					} catch (Exception ignore) {}

					synchronized (frames) {
						frames.add(frame);
					}
				}
				
			} else {
				this.repeatCount = repeatCount;
				
				for (String entryName : entryNameList) {
					zipEntryImage = bitmapMap.get(entryName);
					if (zipEntryImage == null) continue;
					
					Frame frame = new Frame();
					frame.image = zipEntryImage;
					frame.duration = 100;
					synchronized (frames) {
						frames.add(frame);
					}
				}
			}
			
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			CloseUtil.close(zipInputStream);
		}

		// Taken from the field, so the XML REPEAT_COUNT also decides endless looping.
		repeatForever = this.repeatCount == 0;

		if (AssignChecker.isAssigned(frames)) {
			showFrame(0, !slideMode);
			return true;
		}
		return false;
	}

	@Deprecated
	public boolean openZipLegacy(InputStream inputStream) {
		this.close();
		
		ZipInputStream zipInputStream = null;
		ZipEntry zipEntry = null;
		byte[] zipEntryBytes = null;
		Bitmap zipEntryImage = null;
		
		try {
			zipInputStream = new ZipInputStream(inputStream);
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.isDirectory()) continue;

    			zipEntryImage = null;
				try {
					ByteArrayOutputStream zipEntryOutputStream = new ByteArrayOutputStream();
					IOUtil.streamBytes(zipInputStream, zipEntryOutputStream);
					zipEntryOutputStream.flush();
					zipEntryBytes = zipEntryOutputStream.toByteArray();
					zipEntryOutputStream.close();

        			zipEntryImage = BitmapFactory.decodeByteArray(zipEntryBytes, 0, zipEntryBytes.length);
				} catch (Exception e) {
					LogUtil.e(e);
				}
				
				if (zipEntryImage != null) {
					Frame frame = new Frame();
					frame.image = zipEntryImage;
					frame.duration = 100;
					frame.transition = 0;
					synchronized (frames) {
						frames.add(frame);
					}
				}
		    }
			
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			CloseUtil.close(zipInputStream);
		}

		if (AssignChecker.isAssigned(frames)) {
			showFrame(0, !slideMode);
			return true;
		}
		return false;
	}

	/**
	 * Clearing playerThreads keeps a sleeping player thread from advancing, and paused stops any
	 * running transition loop.
	 */
	public void pause() {
		this.paused = true;
		synchronized (this.playerThreads) {
			this.playerThreads.clear();
		}
	}

	public void resume() {
		if (!paused) return;
		// Restarts from the current frame, which is shown again for its full duration.
		if (isOpened()) showFrame(currentIndex, !slideMode);
	}

	public void setOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
		this.playStateListener = listener;
	}

	public void stop() {
		// stopped is set before close, so a player thread that wakes afterwards reports
		// onRepeatEnd(true).
		this.stopped = true;
		close();
	}
	
	/**
	 * Called from the player thread when the repeat passes run out or a stopped view's player
	 * thread finishes.
	 */
	public interface OnPlayStateChangeListener {
		void onRepeatEnd(boolean stopped);
	}
	
}
