package app.ui;

import android.media.MediaPlayer;

import java.io.File;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    public final CameraServer stream;
    public final File file;

    public PlaybackCompletionListener(CameraServer stream, File file) {
        this.stream = stream;
        this.file = file;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        mp.release();
        stream.voicePlayer = null;
        file.delete();
    }
}
