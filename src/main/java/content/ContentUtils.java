package content;

import android.content.Context;
import android.net.Uri;

/**
 * Content-uri helpers (callers also knew it as util.ContentUtils and o0.m1_2): queryColumn reads
 * one column of the uri's row (e.g. OpenableColumns.DISPLAY_NAME), getDisplayPath turns a document
 * tree uri into a readable path ("Primary/DCIM/..." / volume name + path).
 */
public final class ContentUtils {
    /** The value of column for uri's row, or null. */
    public static String queryColumn(Context context, Uri uri, String column) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** A human-readable path of the tree (or document) uri. */
    public static String getDisplayPath(Context context, Uri uri) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
