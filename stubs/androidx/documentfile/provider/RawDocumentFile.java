/*
 * Each call goes to the wrapped java.io.File, as in androidx; createFile adds the MIME type's
 * known extension before creating the empty file.
 */
package androidx.documentfile.provider;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** Stand-in for androidx.documentfile's RawDocumentFile: a DocumentFile over java.io.File. */
public class RawDocumentFile extends DocumentFile {
    private final File file;

    /** The parent is not kept: nothing asks a document for it. */
    public RawDocumentFile(DocumentFile parent, File file) {
        this.file = file;
    }

    @Override
    public DocumentFile createFile(String mimeType, String displayName) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension != null) {
            displayName += "." + extension;
        }
        File target = new File(file, displayName);
        try {
            target.createNewFile();
            return new RawDocumentFile(this, target);
        } catch (IOException e) {
            // An IOException gives null silently; androidx logs a warning first.
            return null;
        }
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public DocumentFile[] listFiles() {
        ArrayList<DocumentFile> results = new ArrayList<>();
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                results.add(new RawDocumentFile(this, child));
            }
        }
        return results.toArray(new DocumentFile[0]);
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    @Override
    public boolean canRead() {
        return file.canRead();
    }

    @Override
    public boolean delete() {
        deleteContents(file);
        return file.delete();
    }

    @Override
    public Uri getUri() {
        return Uri.fromFile(file);
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public long lastModified() {
        return file.lastModified();
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File child : files) {
                if (child.isDirectory()) {
                    deleteContents(child);
                }
                child.delete();
            }
        }
    }
}
