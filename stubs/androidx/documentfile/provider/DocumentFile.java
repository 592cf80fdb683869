package androidx.documentfile.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Stand-in for androidx.documentfile's DocumentFile, with the members the code calls.
 * RawDocumentFile does the work over java.io.File, TreeDocumentFile over a DocumentsProvider tree.
 */
public abstract class DocumentFile {
    /** The document a tree Uri (from ACTION_OPEN_DOCUMENT_TREE) points at. */
    public static TreeDocumentFile fromTreeUri(Context context, Uri treeUri) {
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        if (DocumentsContract.isDocumentUri(context, treeUri)) {
            documentId = DocumentsContract.getDocumentId(treeUri);
        }
        return new TreeDocumentFile(null, context, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
    }

    /** A new file in this directory, or null. */
    public abstract DocumentFile createFile(String mimeType, String displayName);

    /** The first child with that name, or null. */
    public DocumentFile findFile(String displayName) {
        for (DocumentFile child : listFiles()) {
            if (displayName.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    public abstract boolean exists();

    public abstract DocumentFile[] listFiles();

    public abstract String getName();

    public abstract boolean isFile();

    public abstract boolean canRead();

    public abstract boolean delete();

    public abstract Uri getUri();

    public abstract long length();

    /** Milliseconds since the epoch, 0 when unknown. */
    public abstract long lastModified();
}
