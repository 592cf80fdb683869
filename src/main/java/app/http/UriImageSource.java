package app.http;

import android.content.Context;
import android.net.Uri;

/**
 * A saved image to hand to the media scanner: the context, the image's uri and its file name.
 */
public final class UriImageSource {
    public final Context context;
    public final Uri uri;
    public final String name;

    public UriImageSource(Context context, Uri uri, String name) {
        this.context = context;
        this.uri = uri;
        this.name = name;
    }
}
