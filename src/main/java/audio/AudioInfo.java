package audio;

/**
 * One audio format a USB audio device offers (parsed by USBAudio.getAudioInfos): bits per sample,
 * channel count and sample rates; isRange means sampleRates holds [min, max] of a continuous range.
 */
public final class AudioInfo {
    public int bitResolution;
    public int channels;
    public boolean isRange;
    public int[] sampleRates;
}
