/*
 * Notified when sound playback starts and when it stops.
 */
package is.leap.android.aui.ui.sound;

public interface PlaybackListener {
    void onPlaybackStart();
    void onPlaybackStop();
}
