/*
 * Pairs a DocumentFile with a timestamp, -1 until set, and sortItems wraps an array and sorts it
 * with the comparator built from code 1.
 */
package app.ui;

import androidx.documentfile.provider.DocumentFile;

import java.util.Arrays;

public final class TimestampedItem {
    public final DocumentFile item;
    public long timestamp = -1;

    public TimestampedItem(DocumentFile documentFile) {
        this.item = documentFile;
    }

    public static TimestampedItem[] sortItems(DocumentFile[] items) {
        // The result has the same length as the input; an empty input gives an empty array.
        TimestampedItem[] timestampedItems = new TimestampedItem[items.length];
        for (int i = 0; i < items.length; i++) {
            timestampedItems[i] = new TimestampedItem(items[i]);
        }
        Arrays.sort(timestampedItems, new comparators.AudioInfoComparator(1));
        return timestampedItems;
    }
}
