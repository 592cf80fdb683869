package comparators;

import java.util.Comparator;

/**
 * The app's sort orders (R8 merged; TimestampedItem knew it as l0.b_2); kind picks the order:
 * 1 app.ui.TimestampedItem, newest first by the item's lastModified (read once into
 * TimestampedItem.timestamp); 5 audio.AudioInfo, preferred format first (more channels, then more
 * bits, then higher top rate).
 */
public final class AudioInfoComparator implements Comparator<Object> {
    public final int kind;

    public AudioInfoComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
