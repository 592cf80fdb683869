/*
 * Each member runs one DocumentsContract call or ContentResolver query on the document Uri, as
 * androidx does; failures give false, 0, null or an empty array.
 */
package androidx.documentfile.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Stand-in for androidx.documentfile's TreeDocumentFile: a DocumentFile inside a
 * DocumentsProvider tree, worked through DocumentsContract and the ContentResolver. Field uri is its
 * document Uri.
 */
public class TreeDocumentFile extends DocumentFile {
    private final Context context;
    /**
     * Public here; androidx keeps this Uri private and hands it out only through getUri().
     */
    public final Uri uri;

    /** The parent is not kept: nothing asks a document for it. */
    public TreeDocumentFile(DocumentFile parent, Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public TreeDocumentFile createFile(String mimeType, String displayName) {
        try {
            Uri result = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
            return result != null ? new TreeDocumentFile(this, context, result) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean exists() {
        try (Cursor c = context.getContentResolver().query(uri,
                new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public DocumentFile[] listFiles() {
        ContentResolver resolver = context.getContentResolver();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        ArrayList<DocumentFile> results = new ArrayList<>();
        try (Cursor c = resolver.query(childrenUri,
                new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                results.add(new TreeDocumentFile(this, context, DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0))));
            }
        } catch (Exception ignored) {
        }
        return results.toArray(new DocumentFile[0]);
    }

    @Override
    public String getName() {
        return queryString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    @Override
    public boolean isFile() {
        String type = queryString(DocumentsContract.Document.COLUMN_MIME_TYPE);
        return !DocumentsContract.Document.MIME_TYPE_DIR.equals(type) && !TextUtils.isEmpty(type);
    }

    @Override
    public boolean canRead() {
        if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return !TextUtils.isEmpty(queryString(DocumentsContract.Document.COLUMN_MIME_TYPE));
    }

    @Override
    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public long length() {
        return queryLong(DocumentsContract.Document.COLUMN_SIZE);
    }

    @Override
    public long lastModified() {
        return queryLong(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
    }

    private long queryLong(String column) {
        try (Cursor c = context.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    private String queryString(String column) {
        try (Cursor c = context.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        } catch (Exception e) {
            // Exceptions are swallowed without a log entry; androidx logs a warning for failed
            // queries.
            return null;
        }
    }
}
