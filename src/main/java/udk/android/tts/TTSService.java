/*
 * Wraps one Android TextToSpeech engine. init shuts down any earlier engine, and once the new one
 * reports success it sets the locale and runs onReady; speak is ignored until init has been
 * called.
 */
package udk.android.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * 글을 소리 내어 읽는다 (안드로이드 TextToSpeech).
 */
public class TTSService {

	private TextToSpeech tts;

	/**
	 * 엔진이 준비되면 언어를 맞추고 onReady 를 부른다.
	 */
	public void init(Context context, final Locale locale, final Runnable onReady) {
		if (tts != null) tts.shutdown();
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status != TextToSpeech.SUCCESS) return;
				tts.setLanguage(locale);
				if (onReady != null) onReady.run();
			}
		});
	}

	public void speak(String text) {
		// QUEUE_FLUSH drops any speech still queued.
		if (tts != null) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
	}
}
