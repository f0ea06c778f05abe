/*
 * Keeps at most one MediaPlayer in mediaPlayer. play stops any current player, then prepares a new
 * one asynchronously and starts it once it is ready. Completion or error releases the player and
 * reports a stop to the listener. Comparing a player against mediaPlayer stops a superseded player
 * from starting or from clearing a newer player's reference.
 */
package is.leap.android.aui.ui.sound;

import android.media.MediaPlayer;

import is.leap.android.aui.AuiLogger;

/**
 * Plays a downloaded sound file with MediaPlayer and reports its start and end.
 */
public class FilePlayer {
    private MediaPlayer mediaPlayer;
    private PlaybackListener listener;

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public void play(String path) {
        stop();
        final MediaPlayer player = new MediaPlayer();
        // Stored before preparing so onPrepared can tell whether a later play has replaced it.
        mediaPlayer = player;
        try {
            player.setDataSource(path);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // A player replaced while it was still preparing is not started.
                    if (mp != mediaPlayer) return;
                    mp.start();
                    if (listener != null) listener.onPlaybackStart();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    release(mp);
                    if (listener != null) listener.onPlaybackStop();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    AuiLogger.e("Sound could not be played: " + what + "/" + extra);
                    release(mp);
                    if (listener != null) listener.onPlaybackStop();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            AuiLogger.e("Sound could not be played: " + e.getMessage());
            // A failure while setting the source or starting preparation releases the player
            // without a stop report.
            release(player);
        }
    }

    public boolean isPlaying() {
        try {
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** Stops without a playback-stop report, as a new sound or a dismissal replaces this one. */
    public void stop() {
        MediaPlayer player = mediaPlayer;
        if (player == null) return;
        try {
            // isPlaying can throw IllegalStateException in some player states. It is ignored
            // because the player is released next anyway.
            if (player.isPlaying()) player.stop();
        } catch (IllegalStateException ignored) {
        }
        release(player);
    }

    private void release(MediaPlayer player) {
        // The field is cleared only if it still holds this player, so releasing an old player
        // leaves a newer one in place.
        if (player == mediaPlayer) mediaPlayer = null;
        player.release();
    }
}
