package v0;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Stand-in for androidx.documentfile's DocumentFile (the code reaches it as v0.a_2), under the
 * member names the code calls: f = fromTreeUri, b = createFile, e = findFile, d = exists,
 * m = listFiles, g = getName, j = isFile, a = canRead, c = delete, h = getUri, l = length.
 * v0.b_2 does the work over java.io.File, v0.c_2 over a DocumentsProvider tree.
 */
public abstract class a_2 {
    /** fromTreeUri: the document a tree Uri (from ACTION_OPEN_DOCUMENT_TREE) points at. */
    public static c_2 f(Context context, Uri treeUri) {
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        if (DocumentsContract.isDocumentUri(context, treeUri)) {
            documentId = DocumentsContract.getDocumentId(treeUri);
        }
        return new c_2(null, context, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
    }

    /** createFile(mimeType, displayName): a new file in this directory, or null. */
    public abstract a_2 b(String mimeType, String displayName);

    /** findFile(displayName): the first child with that name, or null. */
    public a_2 e(String displayName) {
        for (a_2 child : m()) {
            if (displayName.equals(child.g())) {
                return child;
            }
        }
        return null;
    }

    /** exists(). */
    public abstract boolean d();

    /** listFiles(). */
    public abstract a_2[] m();

    /** getName(). */
    public abstract String g();

    /** isFile(). */
    public abstract boolean j();

    /** canRead(). */
    public abstract boolean a();

    /** delete(). */
    public abstract boolean c();

    /** getUri(). */
    public abstract Uri h();

    /** length(). */
    public abstract long l();

    /** lastModified(): milliseconds since the epoch, 0 when unknown. */
    public abstract long lastModified();
}
