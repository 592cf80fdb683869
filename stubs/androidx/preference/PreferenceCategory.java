package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for androidx.preference's PreferenceCategory: the framework
 * android.preference.PreferenceCategory, which groups and heads the preferences inside it. Only the
 * XML names it (preferences_video_overlay.xml), so it needs only the inflater's constructor.
 */
public class PreferenceCategory extends android.preference.PreferenceCategory {
    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
