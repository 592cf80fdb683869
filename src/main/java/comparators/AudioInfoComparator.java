package comparators;

import app.ui.TimestampedItem;

import audio.AudioInfo;

import java.util.Comparator;

/**
 * The app's sort orders; kind picks the order: 1 app.ui.TimestampedItem, newest first by the
 * item's lastModified (read once into TimestampedItem.timestamp); 5 audio.AudioInfo, preferred
 * format first (more channels, then more bits, then higher top rate).
 */
public final class AudioInfoComparator implements Comparator<Object> {
    public final int kind;

    public AudioInfoComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        if (kind == 1) {
            return Long.compare(timestamp((TimestampedItem) second), timestamp((TimestampedItem) first));
        }
        final AudioInfo a = (AudioInfo) first;
        final AudioInfo b = (AudioInfo) second;
        if (a.channels != b.channels) {
            return Integer.compare(b.channels, a.channels);
        }
        if (a.bitResolution != b.bitResolution) {
            return Integer.compare(b.bitResolution, a.bitResolution);
        }
        return Integer.compare(topRate(b), topRate(a));
    }

    /** The item's modification time, read once into item.timestamp. */
    private static long timestamp(TimestampedItem item) {
        if (item.timestamp == -1) {
            item.timestamp = item.item.lastModified();
        }
        return item.timestamp;
    }

    private static int topRate(AudioInfo info) {
        int top = 0;
        if (info.sampleRates != null) {
            for (int rate : info.sampleRates) {
                top = Math.max(top, rate);
            }
        }
        return top;
    }
}
