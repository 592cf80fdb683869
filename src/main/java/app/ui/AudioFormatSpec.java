package app.ui;

/**
 * An audio capture format chosen in the audio-format dialog: bits per sample, sample rate, channels.
 */
public final class AudioFormatSpec {
    public final int bits;
    public final int sampleRate;
    public final int channels;

    public AudioFormatSpec(int bits, int sampleRate, int channels) {
        this.bits = bits;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }
}
