/*
 * Drives EPUB media overlay playback for the left and right pages of a spread, with one set of
 * fields per side. setupSmil parses a side's SMIL file, tags each par with the manifest item and
 * fragment it points to, and gathers clip end times per audio source. findParToPlay walks the
 * parsed SMIL tree to choose the next or previous playable par, skipping pars whose epub:type is
 * listed in skippability. prepareSrt turns the current audio's clip end times into a SubRip file
 * and selects it as a timed text track on mediaPlayer. setupSmil reads leftSmilItem or
 * rightSmilItem and moItemHrefMap, so these must be filled before it runs; cleanUp clears per-page
 * state, and destroy also releases the player and the subtitle file.
 */
package com.mitabex.epub;

import android.media.MediaPlayer;

import com.mitabex.epub.handler.NavigationDocumentXhtmlHandler;
import com.mitabex.epub.model.PackageDocument;
import com.mitabex.epub.model.attr.PageProgressionDirection;
import com.mitabex.epub.model.attr.RenditionLayout;
import com.mitabex.util.LogUtil;
import com.mitabex.util.NamoUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class MediaOverlay {

  	EpubProvider provider;
  	EpubManagerImpl manager;
  	
  	/**
  	 * Keyed by decoded href resolved against the SMIL item; setParItemAttributes tags only pars
  	 * whose text href is one of these keys.
  	 */
  	Map<String, PackageDocument.Manifest.Item> moItemHrefMap = new HashMap<>();

	Document leftSmil;
	Document rightSmil;
	boolean leftViewHasMO;
	boolean rightViewHasMO;
	boolean isOnLeft;
	PackageDocument.Manifest.Item leftSmilItem;
	PackageDocument.Manifest.Item rightSmilItem;
	PackageDocument.Spine.Itemref leftItemref;
	PackageDocument.Spine.Itemref rightItemref;
	NodeList leftParList;
	NodeList rightParList;
	
	Element currentPar;
	String currentFragment;
	Element targetPar;
	/**
	 * Maps a fragment id to a JSON object whose "page" and "epub:type" entries findParToPlay
	 * reads; it is taken from the left or right view according to isOnLeft.
	 */
	Map<String, JSONObject> mediaOverlayMap;
	
	String currentAudioSrc;
	boolean turnedOn = false;
	boolean isPlaying;
	boolean isSeeking;
	boolean needReload;
	boolean needSrtReload;
	boolean toNextPage;
	int playerChecksum = 0;
	/**
	 * Read with no null check once findParToPlay reaches a par, so it must be set before any par
	 * is searched.
	 */
	String[] skippability;
	MediaPlayer mediaPlayer;
	/**
	 * Passed to MediaPlayer.seekTo, so it is in milliseconds; cleanUp resets both clip bounds to
	 * -1.
	 */
	int clipBegin;
	int clipEnd;
	PackageDocument.Manifest.Item srtSmilItem;
	File currentSrtFile;
	/**
	 * Audio content URL to the set of its clip end times, or null when the side's SMIL has no
	 * audio element.
	 */
	Map<String, HashSet<Integer>> leftSrtMap;
	Map<String, HashSet<Integer>> rightSrtMap;

	MediaOverlay(EpubProvider provider, EpubManagerImpl manager) {
		this.provider = provider;
		this.manager = manager;
        toNextPage = true;
        playerChecksum = 0;
	}
		
	/**
	 * cleanUp runs before cleanUpMediaPlayer, and the subtitle temp file is deleted before its
	 * reference is dropped, so nothing is left in the cache directory.
	 */
	void destroy() {
		cleanUp();
		cleanUpMediaPlayer();
		if (currentSrtFile != null) {
			currentSrtFile.delete();
		}
		currentSrtFile = null;
		provider = null;
	}
	
	/**
	 * Clears only per-page SMIL state; isOnLeft, currentFragment, currentPar, currentAudioSrc and
	 * the player keep their values.
	 */
	void cleanUp() {
		leftSmil = null;
		rightSmil = null;
		leftSmilItem = null;
		rightSmilItem = null;
		leftItemref = null;
		rightItemref = null;
		leftParList = null;
		rightParList = null;
		leftViewHasMO = false;
		rightViewHasMO = false;
		targetPar = null;
		mediaOverlayMap = null;
		clipBegin = -1;
		clipEnd = -1;
	}	
	
	/**
	 * Needs a non-null mediaPlayer; isSeeking is set before the seek starts.
	 */
	void seekToClipBegin() {
		isSeeking = true;
		mediaPlayer.seekTo(clipBegin);
	}
	
	void cleanUpMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = null;
	}
		
	/**
	 * The URL stream is closed in the finally block even when parsing fails, and the side's fields
	 * are only assigned after all parsing succeeds.
	 */
	void setupSmil(String smilUrl, boolean isLeftSmil) throws Exception {
		LogUtil.d("mediaOverlay", "setupSmil");

		URL url = new URL(smilUrl);
		InputStream is = url.openStream();
		try {
		Document smil = NavigationDocumentXhtmlHandler.newDocumentBuilderFactory().newDocumentBuilder().parse(is);
		NodeList parList = smil.getElementsByTagName("par");
		
		PackageDocument.Manifest.Item smilItem = isLeftSmil ? leftSmilItem : rightSmilItem;
        setParItemAttributes(parList, isLeftSmil);

		// collect the clip end times of every audio source for the subtitle track
		NodeList audioNodeList = smil.getElementsByTagName("audio");
		HashMap<String, HashSet<Integer>> srtMap = new HashMap<String, HashSet<Integer>>();
		int audioListIndex = 0;
		while (audioListIndex < audioNodeList.getLength()) {
			Element audioElement = (Element) audioNodeList.item(audioListIndex);  				
			// Resolved against the SMIL item's href, encoded and turned into a content URL, which
			// is the form prepareSrt later looks up through currentAudioSrc.
			String audioSrc = provider.toContentUrl(NamoUtil.encode(NamoUtil.resolve(smilItem.getHref(), NamoUtil.trim(audioElement, "src"))));
			if (srtMap.get(audioSrc) == null) {
				srtMap.put(audioSrc, new HashSet<Integer>());
			}
			// Duplicate clip ends collapse in the set; a -1 entry is replaced by prepareSrt with
			// the audio duration minus one.
			srtMap.get(audioSrc).add(NamoUtil.parseClockValue(NamoUtil.trim(audioElement, "clipEnd")));
			audioListIndex ++;
		}
		// An empty map becomes null, so prepareSrt skips building subtitles for this side.
		if (srtMap.isEmpty()) 
			srtMap = null;
		if (isLeftSmil) {
			leftSmil = smil;
			leftSrtMap = srtMap;
			leftParList = parList;
		}
		else {
			rightSmil = smil;
			rightSrtMap = srtMap;
			rightParList = parList;
		}
		} finally {
			is.close();
		}
	}

    /**
     * Adds namo_mo_href, namo_mo_item and namo_mo_fragment attributes to matching pars, which
     * findParToPlay later compares against.
     */
    private void setParItemAttributes(NodeList list, boolean isLeft) {
        LogUtil.d("mediaOverlay", "setParItemAttributes");
        int length = list.getLength();
        for (int i = 0; i < length; i++) {
            Element par = (Element) list.item(i);
            PackageDocument.Manifest.Item smilItem = isLeft ? leftSmilItem : rightSmilItem;

            NodeList textNodeList = par.getElementsByTagName("text");
            if (textNodeList.getLength() > 0) {
                Element textElement = (Element) textNodeList.item(0);
                String textSrc = NamoUtil.trim(textElement, "src");
                // Only a '#' after the first character splits the src: "ch1.xhtml#p3" gives href
                // "ch1.xhtml" and fragment "p3", while "#p3" is kept whole with no fragment.
                int sharpIndex = NamoUtil.trim(textElement, "src").lastIndexOf("#");
                String fragmentId = null;
                if (sharpIndex > 0) {
                    fragmentId= textSrc.substring(sharpIndex + 1);
                    textSrc= textSrc.substring(0, sharpIndex);
                }

                textSrc = NamoUtil.decodeHref(NamoUtil.resolve(smilItem.getHref(), textSrc));
                if (moItemHrefMap.containsKey(textSrc)) {
                    par.setAttribute("namo_mo_href", textSrc);
                    par.setAttribute("namo_mo_item", moItemHrefMap.get(textSrc).getId());
                    par.setAttribute("namo_mo_fragment", fragmentId);
                }
            }
        }
    }
	
	private void printCurrentMOState() {
		LogUtil.d("mediaOverlay", "current par : " + currentPar);
		LogUtil.d("mediaOverlay", "current fragment : " + currentFragment);
		LogUtil.d("mediaOverlay", "target par : " + targetPar);
	}

	/**
	 * With a null baseEl the start par is derived from manager state and the visible pages;
	 * isInclusive walks forward (first child, next sibling) and its absence walks backward; isPrev
	 * begins from the parent of the start node.
	 */
	Element findParToPlay(Element baseEl, boolean isInclusive, boolean isPrev, boolean bForceReload) {
		LogUtil.d("mediaOverlay", "findParToPlay");
		printCurrentMOState();
	
		Element retEl = baseEl;
		Node nodeTmp = null;
		boolean isDescendant = false;
		boolean needInvestigation = true;
		if (baseEl == null) {
			if (bForceReload) {
				currentFragment = null;
				if (manager.getState().fragment != null) {
					currentFragment = manager.getState().fragment;
					if (leftViewHasMO && manager.getState().itemrefIndex == manager.getShowingView().getLeftItemref().getIndex()) {
						isOnLeft = true;
					} else if (rightViewHasMO && manager.getState().itemrefIndex == manager.getShowingView().getRightItemref().getIndex()) {
						isOnLeft = false;
					} else {
						currentFragment = null;
					}

					// When neither side matched, isOnLeft keeps its earlier value and the map
					// comes from that side.
					mediaOverlayMap = isOnLeft ? manager.getShowingView().getLeftMediaOverlayMap() : manager.getShowingView().getRightMediaOverlayMap();

					if (!mediaOverlayMap.containsKey(currentFragment)) {
						currentFragment = null;
					}
				}
			}
			if (currentFragment == null) {
				if (bForceReload) {
					if (leftViewHasMO && rightViewHasMO) {
						if (manager.getParams().pageProgressionDirection == PageProgressionDirection.LTR) {
							// With media overlays on both sides, a forward search in LTR starts on
							// the left and a backward one on the right; RTL swaps the two.
							isOnLeft = isInclusive;
						} else {
							isOnLeft = !isInclusive;
						}					
					} else if (leftViewHasMO) {
						isOnLeft = true;
					} else if (rightViewHasMO) {
						isOnLeft = false;
					}					
				}

				mediaOverlayMap = isOnLeft ? manager.getShowingView().getLeftMediaOverlayMap() : manager.getShowingView().getRightMediaOverlayMap();
				LogUtil.d("mediaOverlay", "isOnLeft : " + isOnLeft);
				if (manager.getShowingView().getContent().getRenditionLayout() == RenditionLayout.PRE_PAGINATED) {
					// Forward stops at the first key in the map's iteration order; backward keeps
					// overwriting and ends on the last key.
					for (String fragmentId : mediaOverlayMap.keySet()) {
						currentFragment = fragmentId;
						if (isInclusive) break;
					}
				} else {
					for (String fragmentId : mediaOverlayMap.keySet()) {
						// Keeps fragments whose page lies in the visible range; with percentage
						// 0.5, pageCount 10 and 2 pages showing, pages 5 and 6 qualify, since the
						// range is 5 inclusive to 7 exclusive.
						if (mediaOverlayMap.get(fragmentId).optInt("page") >= manager.getShowingView().getParams().percentage * manager.getShowingView().getPageCount() &&
								mediaOverlayMap.get(fragmentId).optInt("page") < manager.getShowingView().getParams().percentage * manager.getShowingView().getPageCount() + manager.getShowingView().getPageCountShowing())  {
							currentFragment = fragmentId;
							if (isInclusive) break;
						}
					}
					// In an RTL spread, a chosen fragment past the first visible page moves the
					// search to the left side.
					if (leftViewHasMO && rightViewHasMO && manager.getParams().pageProgressionDirection == PageProgressionDirection.RTL && currentFragment != null && mediaOverlayMap.get(currentFragment).optInt("page") > manager.getShowingView().getParams().percentage * manager.getShowingView().getPageCount()) {
						isOnLeft = true;
					}
				}
			}
			// A par matching both the fragment and the side's itemref is returned as is, unless
			// isPrev, because needInvestigation false skips the first walk step.
			NodeList list = isOnLeft ? leftParList : rightParList;
			for (int i = 0; i < list.getLength(); i++) {
				Element par = (Element) list.item(i);
				if (par.getAttribute("namo_mo_fragment").equals(currentFragment)) {
					if (par.getAttribute("namo_mo_item").equals((isOnLeft ? leftItemref : rightItemref).getItem().getId())) {
						isDescendant = true;
						retEl = par;
						nodeTmp = par;
						needInvestigation = false;
						break;
					}
				}
			}
		}
		
		// When no exact match was found, the walk starts from baseEl and moves before testing, so
		// baseEl itself is never returned.
		if (needInvestigation) {
			isDescendant = true;
			nodeTmp = retEl;			
		}
		
		if (mediaOverlayMap == null) {
			mediaOverlayMap = isOnLeft ? manager.getShowingView().getLeftMediaOverlayMap() : manager.getShowingView().getRightMediaOverlayMap();
		}
		
		if (isPrev) {
			nodeTmp = nodeTmp.getParentNode();
			isDescendant = false;
		}
		
		// walk the document forward or backward until a playable par is found
		while (nodeTmp != null) {			
			if (needInvestigation) {
				if (isDescendant && nodeTmp.getChildNodes().getLength() > 0) {
					isDescendant = true;	
					if (isInclusive) {
						nodeTmp = nodeTmp.getFirstChild();
					} else {
						nodeTmp = nodeTmp.getLastChild();
					}

				} else {
					if (isInclusive) {
						if (nodeTmp.getNextSibling() == null) {
							isDescendant = false;
							nodeTmp = nodeTmp.getParentNode();
							continue;
						} else {
							nodeTmp = nodeTmp.getNextSibling();
							isDescendant = true;
						}
					} else {
						if (nodeTmp.getPreviousSibling() == null) {
							isDescendant = false;
							nodeTmp = nodeTmp.getParentNode();
							continue;
						} else {
							nodeTmp = nodeTmp.getPreviousSibling();
							isDescendant = true;
						}
					}
				}
				
				if (nodeTmp == null) break;
			}

			if ("par".equalsIgnoreCase(nodeTmp.getNodeName())) {
				currentFragment = ((Element) nodeTmp).getAttribute("namo_mo_fragment");								

				JSONObject smilPar = mediaOverlayMap.get(currentFragment);

				// A par whose fragment is missing from the map ends the walk, and that par is
				// still returned.
				if (smilPar == null) break;
				
				boolean isValid = true;
				
				for (int skipIndex = 0; skipIndex < skippability.length; skipIndex++) {
					// A null epub:type never equals a non-empty skippability entry, so untyped
					// pars are always playable.
					if (!NamoUtil.isEmpty(skippability[skipIndex]) && skippability[skipIndex].equals(smilPar.isNull("epub:type")?null:smilPar.optString("epub:type"))) {
						isValid = false;
						break;
					}
				}
				
				if (isValid) break;
			}
			needInvestigation = true;
		}
		toNextPage = true;
		return (Element) nodeTmp;
	}

	/**
	 * With clip ends {3000, 7000, -1} and a duration of 10000, the sorted list is 3000, 7000,
	 * 9999, 9999, 212400000, which gives four cues; each cue's text is its start time, and the
	 * first cue begins at the first clip end, not at zero.
	 */
	void prepareSrt() {
		try {
			if (currentSrtFile != null) {
				currentSrtFile.delete();
				currentSrtFile = null;
			}

			if (isOnLeft ? leftSrtMap != null : rightSrtMap != null) {
				// A currentAudioSrc missing from the map makes the ArrayList constructor throw;
				// the outer catch absorbs it, so no track is added.
				List<Integer> timeList = new ArrayList<Integer>(isOnLeft ? leftSrtMap.get(currentAudioSrc) : rightSrtMap.get(currentAudioSrc));
				for (int timeIndex = 0; timeIndex < timeList.size(); timeIndex++) {
					if (timeList.get(timeIndex) == -1) {
						timeList.set(timeIndex, mediaPlayer.getDuration() - 1);
					}
				}
				timeList.add(mediaPlayer.getDuration() - 1);
				timeList.add(212400000);
				
				Collections.sort(timeList);
								
				StringBuffer srtBuffer = new StringBuffer();
				for (int srtIndex = 1; srtIndex < timeList.size(); srtIndex++) {
					srtBuffer.append(srtIndex);
					srtBuffer.append("\n");
					srtBuffer.append(NamoUtil.timeIntToSrtString(timeList.get(srtIndex - 1)));
					srtBuffer.append(" --> ");
					srtBuffer.append(NamoUtil.timeIntToSrtString(timeList.get(srtIndex)));
					srtBuffer.append("\n");
					srtBuffer.append(timeList.get(srtIndex - 1));
					srtBuffer.append("\n");
					srtBuffer.append("\n");
				}
				File tmpSubtitleFile = null;
				File cacheDir = manager.getContext().getExternalCacheDir();
				try {
					// Created in the external cache directory; it is removed on the next
					// prepareSrt call or in destroy.
					tmpSubtitleFile = File.createTempFile("namo_srt_" + "temp", ".tmp", cacheDir);
					FileWriter fw = new FileWriter(tmpSubtitleFile);
					BufferedWriter bw = new BufferedWriter(fw);
					try {
						bw.write(srtBuffer.toString());
					} finally {
						bw.close();
					}
					currentSrtFile = tmpSubtitleFile;
					srtSmilItem = isOnLeft ? leftSmilItem : rightSmilItem;
				} catch (IOException e) {};
			}
			mediaPlayer.addTimedTextSource(currentSrtFile.getAbsolutePath(),	MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
			// Every track reported as timed text is passed to selectTrack in index order.
			for (int i = 0; i < mediaPlayer.getTrackInfo().length; i++) {
				if (mediaPlayer.getTrackInfo()[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
					mediaPlayer.selectTrack(i);
				}
			}
		} catch (Exception e) {
		}
	}	
}
