package v0;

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
 * Stand-in for androidx.documentfile's TreeDocumentFile (v0.c_2): a DocumentFile inside a
 * DocumentsProvider tree, worked through DocumentsContract and the ContentResolver. Field d is its
 * document Uri.
 */
public class c_2 extends a_2 {
    private final Context context;
    public final Uri d;

    /** The parent is not kept: nothing asks a document for it. */
    public c_2(a_2 parent, Context context, Uri uri) {
        this.context = context;
        this.d = uri;
    }

    @Override
    public c_2 b(String mimeType, String displayName) {
        try {
            Uri result = DocumentsContract.createDocument(context.getContentResolver(), d, mimeType, displayName);
            return result != null ? new c_2(this, context, result) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean d() {
        try (Cursor c = context.getContentResolver().query(d,
                new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public a_2[] m() {
        ContentResolver resolver = context.getContentResolver();
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(d, DocumentsContract.getDocumentId(d));
        ArrayList<a_2> results = new ArrayList<>();
        try (Cursor c = resolver.query(childrenUri,
                new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null)) {
            while (c != null && c.moveToNext()) {
                results.add(new c_2(this, context, DocumentsContract.buildDocumentUriUsingTree(d, c.getString(0))));
            }
        } catch (Exception ignored) {
        }
        return results.toArray(new a_2[0]);
    }

    @Override
    public String g() {
        return queryString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    @Override
    public boolean j() {
        String type = queryString(DocumentsContract.Document.COLUMN_MIME_TYPE);
        return !DocumentsContract.Document.MIME_TYPE_DIR.equals(type) && !TextUtils.isEmpty(type);
    }

    @Override
    public boolean a() {
        if (context.checkCallingOrSelfUriPermission(d, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return !TextUtils.isEmpty(queryString(DocumentsContract.Document.COLUMN_MIME_TYPE));
    }

    @Override
    public boolean c() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), d);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Uri h() {
        return d;
    }

    @Override
    public long l() {
        return queryLong(DocumentsContract.Document.COLUMN_SIZE);
    }

    @Override
    public long lastModified() {
        return queryLong(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
    }

    private long queryLong(String column) {
        try (Cursor c = context.getContentResolver().query(d, new String[] {column}, null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    private String queryString(String column) {
        try (Cursor c = context.getContentResolver().query(d, new String[] {column}, null, null, null)) {
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
