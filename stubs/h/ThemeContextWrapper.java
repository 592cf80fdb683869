package h;

import android.content.Context;

/** Stand-in for androidx.appcompat's ContextThemeWrapper: the framework android.view.ContextThemeWrapper. */
public class ThemeContextWrapper extends android.view.ContextThemeWrapper {
    public ThemeContextWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
