/*
 * Cleans up when a voice clip finishes: it releases the player, clears the server's reference to
 * it and deletes the played file.
 */
package app.ui;

import android.media.MediaPlayer;

import java.io.File;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    public final CameraServer server;
    public final File file;

    public PlaybackCompletionListener(CameraServer server, File file) {
        this.server = server;
        this.file = file;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        mp.release();
        server.voicePlayer = null;
        file.delete();
    }
}
