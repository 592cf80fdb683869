package app.ui;

import android.net.Uri;

/**
 * One MediaStore row listed by CameraUtils.queryMedia: display name, relative path (e.g.
 * "DCIM/USBCamera/MD/"), content uri and size in bytes.
 */
public final class MediaItem {
    public String name;
    public String path;
    public Uri uri;
    public long size;
}
