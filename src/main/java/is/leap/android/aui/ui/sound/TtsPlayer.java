/*
 * Wraps one TextToSpeech engine created with the AuiCore context. Its init callback sets ready,
 * and until then isLocaleSupported, isPlaying and stop do nothing and return false.
 * isLocaleSupported both tests a locale and selects it for speak, so it is called before speak to
 * choose the voice. Utterance start, done and error events are posted to the main looper and
 * become listener start or stop calls.
 */
package is.leap.android.aui.ui.sound;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import is.leap.android.aui.AuiCore;

import java.util.Locale;

/**
 * Speaks an instruction's text with the platform TextToSpeech. Progress arrives on a TTS thread
 * and is reported on the main thread.
 */
public class TtsPlayer {
    private static final String UTTERANCE_ID = "leap_instruction";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TextToSpeech tts;
    private boolean ready;
    private Locale locale;
    private PlaybackListener listener;

    public TtsPlayer() {
        tts = new TextToSpeech(AuiCore.getInstance().getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // A failed init leaves ready false, which keeps the ready-checked methods inert.
                ready = status == TextToSpeech.SUCCESS;
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                report(true);
            }

            @Override
            public void onDone(String utteranceId) {
                report(false);
            }

            @Override
            public void onError(String utteranceId) {
                report(false);
            }
        });
    }

    /**
     * The listener is read when the posted runnable runs on the main thread, so a listener changed
     * there affects reports still queued.
     */
    private void report(final boolean started) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (started) listener.onPlaybackStart();
                else listener.onPlaybackStop();
            }
        });
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * True once the engine is ready and has a voice for the locale code (e.g. "en", "hi-IN");
     * that locale is then used by the next speak.
     */
    public boolean isLocaleSupported(String localeCode) {
        if (!ready || localeCode == null) return false;
        // forLanguageTag parses BCP 47 tags, so "hi-IN" gives language hi with region IN.
        Locale candidate = Locale.forLanguageTag(localeCode);
        // LANG_AVAILABLE and the higher country or variant results mean a usable voice. The
        // negative results for missing data or an unsupported language fall below it and are
        // rejected.
        if (tts.isLanguageAvailable(candidate) < TextToSpeech.LANG_AVAILABLE) return false;
        // A rejected code leaves the last accepted locale in place.
        locale = candidate;
        return true;
    }

    public void speak(String text) {
        if (locale != null) tts.setLanguage(locale);
        // QUEUE_FLUSH drops any utterance still queued or speaking. With the fixed utterance id,
        // every progress report refers to the latest text.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID);
    }

    public boolean isPlaying() {
        return ready && tts.isSpeaking();
    }

    public void stop() {
        if (ready) tts.stop();
    }
}
