package app.codec;

/**
 * One recording pipeline (encoder + MP4 muxer) of a stream: RecordingSession holds the main and the
 * preview/secondary one, USBCameraService.recorder is the active one. isActive while it records
 * (it then needs decoded frames); isBusy while it starts, splits or stops; isPauseUnsupported when
 * the encoder/muxer cannot pause; pause toggles pause/resume.
 */
public final class VideoRecorder {
    public boolean isActive() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isBusy() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public boolean isPauseUnsupported() {
        throw new UnsupportedOperationException("SKELETON");
    }

    public void pause() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
