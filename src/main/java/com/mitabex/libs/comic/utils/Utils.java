/*
 * Renders comic page images into a caller-supplied bitmap and plays per-cut audio clips through
 * one shared static MediaPlayer. The single-image overload fits one decoded image into the whole
 * bitmap. The multi-image overload splits the bitmap into equal slots, may crop a page to its
 * right half, and rotates it. It then either fits the whole page or zooms to one cut region with
 * black bands around it. getRotationImageSize supplies the rotated bounding box that both the fit
 * scale and the cut coordinate shift rely on. Cut mode calls playAudio, and every
 * ZoomableImageViewListener callback stops that same player, so taps and page or cut navigation
 * silence the current clip.
 */
package com.mitabex.libs.comic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;

import com.mitabex.libs.comic.models.ComicPageEntity;
import com.mitabex.libs.comic.views.ZoomableImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class Utils implements ZoomableImageView.ZoomableImageViewListener{

	/**
	 * Shared by all instances and static calls; playAudio resets it before each clip, so one clip
	 * plays at a time, and the listener callbacks stop it.
	 */
	private static MediaPlayer mediaPlayer = new MediaPlayer();

	/**
	 * Draws img into originalBitmap in place and returns the same object, which must be mutable
	 * for Canvas. The image is centred and scaled down to fit but never enlarged: a 2000×1000
	 * image on a 1000×800 bitmap gets scale min(1, 0.5, 0.8) = 0.5, so it is drawn 1000×500 at
	 * offset (0, 150). A null img leaves the bitmap unchanged.
	 */
	public static Bitmap shrinkBitmapBeside(Bitmap originalBitmap, byte[] img){

		Canvas canvas = new Canvas(originalBitmap);
		int canvasWidth = originalBitmap.getWidth();
		int canvasHeight = originalBitmap.getHeight();
		Paint paint = new Paint();
		if(img!=null){
			Bitmap shrinkBitmap = null;
			shrinkBitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
			Matrix shrinkMatrix = new Matrix();
			float shrinkScaleX = canvasWidth/(float)shrinkBitmap.getWidth();
			float shrinkScaleY = canvasHeight/(float)shrinkBitmap.getHeight();
			float shrinkScale = Math.min(1f, Math.min(shrinkScaleX, shrinkScaleY));
			float shrinkWidth = (canvasWidth- shrinkBitmap.getWidth()*shrinkScale)/2;
			float shrinkHeight =(canvasHeight-shrinkBitmap.getHeight()*shrinkScale)/2;
			shrinkMatrix.postScale(shrinkScale, shrinkScale);
			shrinkMatrix.postTranslate(shrinkWidth, shrinkHeight);
			canvas.drawBitmap(shrinkBitmap, shrinkMatrix, paint);
			// The decoded bitmap is only needed for this one draw, so its pixels are freed right
			// away.
			shrinkBitmap.recycle();
		}
		
		return originalBitmap;
	}


	/**
	 * Lays out img.length pages side by side in originalBitmap, each in a slot of
	 * width/img.length, reading page i's metadata from pageList at currentPosition+i. Null entries
	 * are skipped and leave their slot untouched. Drawn entries are set to null in the caller's
	 * array, so the same array cannot be rendered twice. On a page's first render its cut
	 * rectangles and rotated size are stored in the entity and its cut coordinates are shifted in
	 * place.
	 */
	public static Bitmap shrinkBitmapBeside(Bitmap originalBitmap, byte[][] img,  List<ComicPageEntity> pageList, boolean isCut, int currentPosition, int lastPosition, File mAudioDir, int startPage, int viewCount, int pageType, String mStringPath, int portraitOrientation){

		Paint paint = new Paint();
		Canvas canvas = new Canvas(originalBitmap);
		// Integer division: a 1081-wide bitmap holding two images gives 540-wide slots, leaving
		// one column unused.
		int shirkCanvasWidth = originalBitmap.getWidth()/img.length;
		int shirkCanvasHeight = originalBitmap.getHeight();

		//set Original Bitmap
		for(int i = 0; i<img.length; i++){
			ComicPageEntity mComicPageEntity = pageList.get(currentPosition+i);
			// Index of the cut shown in cut mode; it indexes the region and coordinate arrays, so
			// it must be below getCutEntity().
			int cutEntity =  mComicPageEntity.getNowCutIndex();
			// Only filled on first load, when it is stored with setRegionRect; on later calls this
			// array is not used.
			Rect[] rec = new Rect[mComicPageEntity.getCutEntity()];
			byte[] tempImage = img[i];

			if(tempImage!=null){

				Bitmap shrinkBitmap = null;
				shrinkBitmap = BitmapFactory.decodeByteArray(tempImage, 0, tempImage.length);
				Bitmap newShrinkMatrixBitmap = null;
				// The full page is kept in cut mode, for startPage 0, when portraitOrientation is
				// 1, or when pageType is 1; only the remaining case keeps just the right half.
				if(isCut){
					newShrinkMatrixBitmap = Bitmap.createBitmap(shrinkBitmap, 0, 0, shrinkBitmap.getWidth(), shrinkBitmap.getHeight());
				} else {
					if(startPage == 0){
						newShrinkMatrixBitmap = Bitmap.createBitmap(shrinkBitmap, 0, 0, shrinkBitmap.getWidth(), shrinkBitmap.getHeight());
					} else {
						if(portraitOrientation==1){
							newShrinkMatrixBitmap = Bitmap.createBitmap(shrinkBitmap, 0, 0, shrinkBitmap.getWidth(), shrinkBitmap.getHeight());
						} else if(pageType == 1){
							newShrinkMatrixBitmap = Bitmap.createBitmap(shrinkBitmap, 0, 0, shrinkBitmap.getWidth(), shrinkBitmap.getHeight());
						} else {
							// right half of the page
							newShrinkMatrixBitmap = Bitmap.createBitmap(shrinkBitmap, shrinkBitmap.getWidth()/2, 0, shrinkBitmap.getWidth()/2, shrinkBitmap.getHeight());
						}
					}
				}

				Matrix shrinkMatrix  = new Matrix();
				// The fit scale below uses this rotated bounding box rather than the unrotated
				// size, so a rotated page still fits inside its slot.
				Rect mRotationSize = getRotationImageSize(newShrinkMatrixBitmap, mComicPageEntity.getPageRotation());
				// Rotating about the bitmap centre makes the rotated image stick out by half the
				// size growth on each side; the translations below add that half back.
				shrinkMatrix.setRotate(mComicPageEntity.getPageRotation(), newShrinkMatrixBitmap.getWidth()/2f, newShrinkMatrixBitmap.getHeight()/2f);
				float shrinkLastScale = 0;
				float shrinkScaleX = shirkCanvasWidth/(float)mRotationSize.width();
				float shrinkScaleY = shirkCanvasHeight/(float)mRotationSize.height();
				// Unlike the single-image overload, this scale is not capped at 1, so small pages
				// are enlarged to fill the slot.
				float shrinkScale = Math.min(shrinkScaleX, shrinkScaleY);
				// The flag is set first, so the in-place shift of cut coordinates happens only
				// once even though this method runs again on every redraw.
				if(!mComicPageEntity.getIsLoadingEnd()){
					mComicPageEntity.setIsLoadingEnd(true);
					mComicPageEntity.setRotationWidth(mRotationSize.width());
					mComicPageEntity.setRotationHeight(mRotationSize.height());
					for(int j = 0; j<mComicPageEntity.getCutEntity(); j++){
						Rect r1 = new Rect();
						if(mComicPageEntity.getCutEntity()>0){
							// Orders the corners so left ≤ right and top ≤ bottom whichever way
							// the cut was drawn. When x1<x2 and y1<y2 only the size is kept,
							// placed at the origin, since later code reads just width() and
							// height().
							if(mComicPageEntity.getCutX1()[j]<mComicPageEntity.getCutX2()[j]){
								if(mComicPageEntity.getCutY1()[j]<mComicPageEntity.getCutY2()[j]){
									r1.set(0, 0, (int)mComicPageEntity.getCutX2()[j]-(int)mComicPageEntity.getCutX1()[j], (int)mComicPageEntity.getCutY2()[j]-(int)mComicPageEntity.getCutY1()[j]);
								} else {
									r1.set((int)mComicPageEntity.getCutX1()[j],(int)mComicPageEntity.getCutY2()[j], 
											(int)mComicPageEntity.getCutX2()[j], (int)mComicPageEntity.getCutY1()[j]);
								}
							} else {
								if(mComicPageEntity.getCutY1()[j]>mComicPageEntity.getCutY2()[j]){
									r1.set((int)mComicPageEntity.getCutX2()[j], (int)mComicPageEntity.getCutY2()[j], (int)mComicPageEntity.getCutX1()[j], (int)mComicPageEntity.getCutY1()[j]);	
								} else {
									r1.set((int)mComicPageEntity.getCutX2()[j], (int)mComicPageEntity.getCutY1()[j], (int)mComicPageEntity.getCutX1()[j], (int)mComicPageEntity.getCutY2()[j]);
								}
							}
							rec[j] = r1;
						}
						// shift cut coordinates into the rotated image's bounds
						if(mComicPageEntity.getPageRotation()!= 0){
							// Moves cut coordinates from the unrotated bitmap into the rotated
							// bounding box; a box growing from 100 to 186 wide adds 43 to each x.
							mComicPageEntity.getCutX1()[j] = mComicPageEntity.getCutX1()[j] + (mRotationSize.width()-newShrinkMatrixBitmap.getWidth())/2;
							mComicPageEntity.getCutX2()[j] = mComicPageEntity.getCutX2()[j] + (mRotationSize.width()-newShrinkMatrixBitmap.getWidth())/2;
							mComicPageEntity.getCutY1()[j] = mComicPageEntity.getCutY1()[j] + (mRotationSize.height()-newShrinkMatrixBitmap.getHeight())/2;
							mComicPageEntity.getCutY2()[j] = mComicPageEntity.getCutY2()[j] + (mRotationSize.height()-newShrinkMatrixBitmap.getHeight())/2;
						}
					}
					mComicPageEntity.setRegionRect(rec);
				}
				// Cut mode applies only when the page drawn is at lastPosition and has at least
				// one cut; otherwise the whole page is fitted in the else branch.
				if(isCut&&lastPosition == currentPosition&& mComicPageEntity.getCutEntity()>0){
					// w and h cancel the negative offset left by the centre rotation, so after the
					// next translate the cut's shifted corner (x1, y1) sits at the canvas origin.
					float w = (mComicPageEntity.getRotationWidth()-newShrinkMatrixBitmap.getWidth())/2f;
					float h = (mComicPageEntity.getRotationHeight()-newShrinkMatrixBitmap.getHeight())/2f;

					int tempCanvasWidth = mComicPageEntity.getRegionRect()[cutEntity].width();
					int tempCanvasHeight = mComicPageEntity.getRegionRect()[cutEntity].height();

					shrinkMatrix.postTranslate(w-mComicPageEntity.getCutX1()[cutEntity], h-mComicPageEntity.getCutY1()[cutEntity]);
					// The cut is scaled down just enough to fit the slot and never enlarged; when
					// both sides overflow, the smaller ratio is used in either branch. For a
					// 1080×1920 slot and a 1500×1000 cut only the width overflows, giving
					// 1080/1500 = 0.72.
					if(tempCanvasWidth>shirkCanvasWidth||tempCanvasHeight>shirkCanvasHeight){
						if(tempCanvasWidth>shirkCanvasWidth&&tempCanvasHeight>shirkCanvasHeight){
							if(tempCanvasWidth>=tempCanvasHeight){
								shrinkLastScale = Math.min(shirkCanvasWidth/(float)tempCanvasWidth, shirkCanvasHeight/(float)tempCanvasHeight);
							} else {
								shrinkLastScale = Math.min(shirkCanvasWidth/(float)tempCanvasWidth, shirkCanvasHeight/(float)tempCanvasHeight);
							}
						} else {
							if(tempCanvasWidth>shirkCanvasWidth){
								shrinkLastScale = shirkCanvasWidth/(float)tempCanvasWidth;
							} else if(tempCanvasHeight>shirkCanvasHeight){
								shrinkLastScale = shirkCanvasHeight/(float)tempCanvasHeight;
							}
						}
					} else {
						shrinkLastScale = 1f;
					}	
					shrinkMatrix.postScale(shrinkLastScale, shrinkLastScale);
					// Centres the scaled cut in the slot: with the example above, tempR1 = 540 −
					// 1500·0.72/2 = 0 and tempR2 = 960 − 720/2 = 600. Halving the slot size uses
					// integer division.
					float tempR1 = (shirkCanvasWidth/2) - ((mComicPageEntity.getCutX2()[cutEntity]-mComicPageEntity.getCutX1()[cutEntity])*shrinkLastScale)/2;
					float tempR2 = (shirkCanvasHeight/2) - ((mComicPageEntity.getCutY2()[cutEntity]-mComicPageEntity.getCutY1()[cutEntity])*shrinkLastScale)/2;

					shrinkMatrix.postTranslate(tempR1, tempR2);
					// The page is drawn before the bands so they cover everything outside the cut;
					// the default Paint fills opaque black.
					canvas.drawBitmap(newShrinkMatrixBitmap, shrinkMatrix, paint);
					// mask everything around the current cut
					canvas.drawRect(0, 0, 
							(shirkCanvasWidth/2) - ((mComicPageEntity.getCutX2()[cutEntity]-mComicPageEntity.getCutX1()[cutEntity])*shrinkLastScale)/2, 
							shirkCanvasHeight, paint);

					canvas.drawRect(shirkCanvasWidth-
							(shirkCanvasWidth/2 - ((mComicPageEntity.getCutX2()[cutEntity]-mComicPageEntity.getCutX1()[cutEntity])*shrinkLastScale)/2), 
							0, shirkCanvasWidth, shirkCanvasHeight, paint);
					canvas.drawRect(0, 0, shirkCanvasWidth, 
							(shirkCanvasHeight/2 - ((mComicPageEntity.getCutY2()[cutEntity]-mComicPageEntity.getCutY1()[cutEntity])*shrinkLastScale)/2), paint);
					// The bottom band starts at the scaled cut's lower edge, its top offset plus
					// its scaled height, and extends 2000 pixels below that.
					canvas.drawRect(0, 
							((mComicPageEntity.getCutY2()[cutEntity]-mComicPageEntity.getCutY1()[cutEntity])*shrinkLastScale) + shirkCanvasHeight/2 - 
							((mComicPageEntity.getCutY2()[cutEntity]-mComicPageEntity.getCutY1()[cutEntity])*shrinkLastScale)/2, 
							shirkCanvasWidth, 
							((mComicPageEntity.getCutY2()[cutEntity]-mComicPageEntity.getCutY1()[cutEntity])*shrinkLastScale) + 
							(shirkCanvasHeight/2 - ((mComicPageEntity.getCutY2()[cutEntity]-mComicPageEntity.getCutY1()[cutEntity])*shrinkLastScale)/2) + 2000, paint);

					// A cut plays its clip only when its audio source is non-null and non-empty;
					// the file comes from Decompress using the comic path and audio directory.
					if(mComicPageEntity.getCutAudioSrc()[cutEntity]!=null&&!mComicPageEntity.getCutAudioSrc()[cutEntity].equals("")){
						playAudio(Decompress.getInstance().getComicAudioFile(mStringPath,mAudioDir, mComicPageEntity.getCutAudioSrc()[cutEntity]));
					}
				} else {
					float shirkMatrixWidth = 0;
					float shrinkMatrixHeight = 0;
					shrinkMatrix.postScale(shrinkScale, shrinkScale);

					// Centres the page in its slot; every index above zero gets the same
					// single-slot offset.
					if(i==0){
						shirkMatrixWidth = (shirkCanvasWidth-newShrinkMatrixBitmap.getWidth()*shrinkScale)/2;
						shrinkMatrixHeight =(shirkCanvasHeight-newShrinkMatrixBitmap.getHeight()*shrinkScale)/2;
					} else {
						// second page is placed in the right half
						shirkMatrixWidth = (shirkCanvasWidth-newShrinkMatrixBitmap.getWidth()*shrinkScale)/2 + shirkCanvasWidth;
						shrinkMatrixHeight =(shirkCanvasHeight-newShrinkMatrixBitmap.getHeight()*shrinkScale)/2;
					}
					shrinkMatrix.postTranslate(shirkMatrixWidth, shrinkMatrixHeight);
					canvas.drawBitmap(newShrinkMatrixBitmap, shrinkMatrix, paint);
				}
				// Frees the cropped or copied page and clears the caller's entry once drawn.
				newShrinkMatrixBitmap.recycle();
				img[i] = null;
			}
		}

		return originalBitmap;
	}

	
	/**
	 * Returns the bounding box, at the origin, of bitmap rotated by rotationAngle degrees. Each
	 * quadrant reduces the angle to φ and swaps width and height for the second and fourth, giving
	 * height = h·cosφ + w·sinφ and width = h·sinφ + w·cosφ, since cos·tan equals sin. Each term is
	 * truncated to int separately: 100×200 at 30° gives about 223 high and 186 wide. Zero keeps
	 * the bitmap's size; negative angles or 360 and above match no quadrant and yield an empty 0×0
	 * rect.
	 */
	public static Rect getRotationImageSize(Bitmap bitmap, float rotationAngle){
		Rect mRec = new Rect();
		int rotationWidth = 0;
		int rotationHeight = 0;
		if(rotationAngle==0){
			rotationHeight = bitmap.getHeight();
			rotationWidth = bitmap.getWidth();
		} else {
			int tempRotationHeight = 0;
			int tempRotationHeightTan = 0;
			int tempRotationWidth = 0;
			int tempRotationWidthTan = 0;

			String type = "";
			double rotationCos, rotationRadian;
			// quadrant of the rotation angle
			if( rotationAngle > 0 && rotationAngle < 91){
				type = "Type1";
			} else if(rotationAngle >90 && rotationAngle < 181){
				type = "Type2";
			} else if(rotationAngle >180 && rotationAngle < 271){
				type = "Type3";
			} else if(rotationAngle >270 && rotationAngle < 360){
				type = "Type4";
			} 
			if(type.equals("Type1")){
				rotationRadian = (rotationAngle * Math.PI)/180;
				rotationCos=Math.cos(rotationRadian);
				tempRotationHeight = (int)(rotationCos*bitmap.getHeight());
				tempRotationHeightTan = (int)(rotationCos*bitmap.getHeight()*Math.tan(rotationRadian));
				tempRotationWidth = (int)(rotationCos*bitmap.getWidth());
				tempRotationWidthTan = (int)(rotationCos*bitmap.getWidth()*Math.tan(rotationRadian));
			} else if(type.equals("Type2")){
				rotationRadian = ((rotationAngle-90) * Math.PI)/180;
				rotationCos=Math.cos(rotationRadian);
				tempRotationHeight = (int)(rotationCos*bitmap.getWidth());
				tempRotationHeightTan = (int)(rotationCos*bitmap.getWidth()*Math.tan(rotationRadian));
				tempRotationWidth = (int)(rotationCos*bitmap.getHeight());
				tempRotationWidthTan = (int)(rotationCos*bitmap.getHeight()*Math.tan(rotationRadian));
			} else if(type.equals("Type3")){
				rotationRadian = ((rotationAngle-180) * Math.PI)/180;
				rotationCos=Math.cos(rotationRadian);
				tempRotationHeight = (int)(rotationCos*bitmap.getHeight());
				tempRotationHeightTan = (int)(rotationCos*bitmap.getHeight()*Math.tan(rotationRadian));
				tempRotationWidth = (int)(rotationCos*bitmap.getWidth());
				tempRotationWidthTan = (int)(rotationCos*bitmap.getWidth()*Math.tan(rotationRadian));
			} else if(type.equals("Type4")){
				rotationRadian = ((rotationAngle-270) * Math.PI)/180;
				rotationCos=Math.cos(rotationRadian);
				tempRotationHeight = (int)(rotationCos*bitmap.getWidth());
				tempRotationHeightTan = (int)(rotationCos*bitmap.getWidth()*Math.tan(rotationRadian));
				tempRotationWidth = (int)(rotationCos*bitmap.getHeight());
				tempRotationWidthTan = (int)(rotationCos*bitmap.getHeight()*Math.tan(rotationRadian));
			}
			rotationHeight = tempRotationHeight + tempRotationWidthTan;
			rotationWidth = tempRotationHeightTan + tempRotationWidth;
		}

		mRec.set(0, 0, rotationWidth, rotationHeight);	
		return mRec;
	}

	/**
	 * Plays audioFile on the shared player, replacing any clip already playing; a null file does
	 * nothing. prepare() is synchronous, so the calling thread waits until the clip is ready.
	 * Failures are printed and swallowed, leaving the player silent.
	 */
	public static void playAudio(File audioFile) {
		if(audioFile != null){
			try {
				// reset() returns the player to the idle state that setDataSource requires,
				// whether it was playing, stopped or new.
				mediaPlayer.reset();
				FileInputStream mFileInputStream = new FileInputStream(audioFile.getAbsolutePath());
				try {
				FileDescriptor mFileDescriptor = mFileInputStream.getFD();
				
				mediaPlayer.setDataSource(mFileDescriptor);
				mediaPlayer.prepare();
				mediaPlayer.start();
				
				} finally {
					// MediaPlayer lets the caller close the descriptor once setDataSource has
					// returned, so the stream is closed even when prepare or start fails.
					mFileInputStream.close();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any tap or page navigation on the zoomable view stops the current clip; playAudio resets the
	 * player before the next one, so a stopped player is reused.
	 */
	@Override
	public void onZoomableImageViewSingleTap() {
		mediaPlayer.stop();
	}

	@Override
	public void onLeftPageRequest(boolean isStartPoint) {
		mediaPlayer.stop();
	}

	@Override
	public void onRightPageRequest(boolean isEndPoint) {
		mediaPlayer.stop();
	}

	/**
	 * Moving between cuts also silences the clip, since each cut carries its own audio source.
	 */
	@Override
	public void onLeftPageCutRequest() {
		mediaPlayer.stop();
	}

	@Override
	public void onRightPageCutRequest() {
		mediaPlayer.stop();
	}

	@Override
	public void onZoomableImageViewDoubleTap() {
		mediaPlayer.stop();
	}

}
