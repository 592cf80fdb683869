package v0;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** Stand-in for androidx.documentfile's RawDocumentFile (v0.b_2): a DocumentFile over java.io.File. */
public class b_2 extends a_2 {
    private final File file;

    /** The parent is not kept: nothing asks a document for it. */
    public b_2(a_2 parent, File file) {
        this.file = file;
    }

    @Override
    public a_2 b(String mimeType, String displayName) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension != null) {
            displayName += "." + extension;
        }
        File target = new File(file, displayName);
        try {
            target.createNewFile();
            return new b_2(this, target);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean d() {
        return file.exists();
    }

    @Override
    public a_2[] m() {
        ArrayList<a_2> results = new ArrayList<>();
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                results.add(new b_2(this, child));
            }
        }
        return results.toArray(new a_2[0]);
    }

    @Override
    public String g() {
        return file.getName();
    }

    @Override
    public boolean j() {
        return file.isFile();
    }

    @Override
    public boolean a() {
        return file.canRead();
    }

    @Override
    public boolean c() {
        deleteContents(file);
        return file.delete();
    }

    @Override
    public Uri h() {
        return Uri.fromFile(file);
    }

    @Override
    public long l() {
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
