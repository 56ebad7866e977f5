package udk.android.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * 글을 읽어 주는 일: 안드로이드 TextToSpeech 에 맡긴다. 준비되면 onReady 를 부른다.
 */
public class TTSService {

	private TextToSpeech tts;

	public void init(Context context, final Locale locale, final Runnable onReady) {
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if(status != TextToSpeech.SUCCESS) return;
				tts.setLanguage(locale);
				if(onReady != null) onReady.run();
			}
		});
	}

	public void speak(String text) {
		if(tts != null) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
	}
}
