package androidx.appcompat.widget;

import android.content.Context;

/**
 * Stand-in for androidx.appcompat's SearchView: the framework android.widget.SearchView, built by
 * the menu inflater from a menu item's actionViewClass.
 */
public class SearchView extends android.widget.SearchView {
    public SearchView(Context context) {
        super(context);
    }
}
