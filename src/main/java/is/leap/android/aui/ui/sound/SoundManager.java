/*
 * Plays one SoundInfo at a time, either through text-to-speech or from its file path. currentName
 * records the last sound started. A sound already playing under that name is left running, and a
 * different one stops both players first. A sound whose name matches currentName is not started
 * again until reset() clears it.
 */
package is.leap.android.aui.ui.sound;

import is.leap.android.aui.AuiLogger;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.util.StringUtils;

/**
 * ✔ Manages playback of both TTS and pre-recorded audio files.
 * ✔ Handles start/stop behavior to avoid overlapping sounds.
 * ✔ Provides a unified API for playing sound instructions used in the AUI flow.
 *
 */
public class SoundManager {
    private final FilePlayer filePlayer = new FilePlayer();
    private final TtsPlayer ttsPlayer = new TtsPlayer();
    private final PlaybackListener listener;
    /**
     * Name of the last sound started; it stays set after playback ends or stopAll is called.
     */
    private String currentName;

    public SoundManager(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Set again on both players before each start.
     */
    private void attachListener() {
        filePlayer.setPlaybackListener(listener);
        ttsPlayer.setPlaybackListener(listener);
    }

    private void playFile(String name, String path) {
        if (StringUtils.isNullOrEmpty(path)) return;
        if (currentName != null && currentName.equals(name)) return;

        currentName = name;
        filePlayer.play(path);
    }

    private void playTts(String name, String text) {
        if (StringUtils.isNullOrEmpty(text)) return;
        if (currentName != null && currentName.equals(name)) return;

        currentName = name;
        ttsPlayer.speak(text);
    }
    /**
     * TTS needs all three conditions. For example, isTTSEnabled true with empty text falls back to
     * filePath.
     */
    private boolean shouldUseTts(SoundInfo sound, String audioLocale) {
        return sound.isTTSEnabled &&
                !StringUtils.isNullOrEmpty(sound.text) &&
                ttsPlayer.isLocaleSupported(audioLocale);
    }

    /**
     * Chooses the player by the isTTSEnabled flag alone, not by the full test in shouldUseTts.
     */
    private boolean isPlaying(SoundInfo sound) {
        return sound.isTTSEnabled ? ttsPlayer.isPlaying() : filePlayer.isPlaying();
    }

    public void play(SoundInfo sound, String audioLocale) {
        if (sound == null) return;

        AuiLogger.d("play() executed for : " + sound.toString());

        if (isPlaying(sound)) {
            if (sound.name.equals(currentName)) return;
            stopAll();
        }

        attachListener();

        if (shouldUseTts(sound, audioLocale)) {
            playTts(sound.name, sound.text);
        } else {
            playFile(sound.name, sound.filePath);
        }
    }


    /**
     * Leaves currentName unchanged, so the same name is still skipped afterwards.
     */
    public void stopAll () {
        filePlayer.stop();
        ttsPlayer.stop();
    }
    public void reset() {
        currentName = null;
    }
}
