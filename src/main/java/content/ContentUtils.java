package content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.TextUtils;

/**
 * Content-uri helpers: queryColumn reads one column of the uri's row (e.g.
 * OpenableColumns.DISPLAY_NAME), getDisplayPath turns a document tree uri into a readable path
 * (storage volume name + path, e.g. "Internal shared storage/DCIM").
 */
public final class ContentUtils {
    /** The value of column for uri's row, or null. */
    public static String queryColumn(Context context, Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** A human-readable path of the tree (or document) uri. */
    public static String getDisplayPath(Context context, Uri uri) {
        final boolean tree = DocumentsContract.isTreeUri(uri);
        final String docId;
        try {
            docId = tree ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
        } catch (Exception e) {
            return uri.toString();
        }
        // External storage documents are named "<volume>:<path>", e.g. "primary:DCIM/USBCamera".
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            final int colon = docId.indexOf(':');
            final String volumeId = colon >= 0 ? docId.substring(0, colon) : docId;
            final String path = colon >= 0 ? docId.substring(colon + 1) : "";
            String volumeName = volumeId;
            final StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (storageManager != null) {
                for (StorageVolume volume : storageManager.getStorageVolumes()) {
                    if ("primary".equalsIgnoreCase(volumeId) ? volume.isPrimary() : volumeId.equals(volume.getUuid())) {
                        volumeName = volume.getDescription(context);
                        break;
                    }
                }
            }
            return TextUtils.isEmpty(path) ? volumeName : volumeName + "/" + path;
        }
        // Other providers: the document's own name.
        final Uri docUri = tree ? DocumentsContract.buildDocumentUriUsingTree(uri, docId) : uri;
        final String name = queryColumn(context, docUri, OpenableColumns.DISPLAY_NAME);
        return TextUtils.isEmpty(name) ? uri.toString() : name;
    }
}
