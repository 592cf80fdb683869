/*
 * Handles clicks on the overlay's custom-font preference. When the stored "custom_font" value is
 * empty, it opens the system picker for a TTF file, and the result returns to the fragment with
 * request code 6. Otherwise it asks the user whether to remove the font. The class also describes
 * a font-provider request (authority, package, query, certificate lists), which toString prints.
 * The constructor fixes the role in kind, and the untyped fields hold different objects for each
 * role.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;

import com.gallalio.android.usbcamerapro.R;

import java.util.ArrayList;
import java.util.List;

public final class OverlayFontHandler implements Preference.OnPreferenceClickListener {
    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Only the kind 0 constructor puts SharedPreferences in source, so a kind 2 instance fails
        // this cast with ClassCastException.
        if (TextUtils.isEmpty(((SharedPreferences) this.source).getString("custom_font", ""))) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("font/ttf");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            ((VideoOverlayFragment) this.holder).startActivityForResult(intent, 6);
        } else {
            // The positive button passes this handler to a listener built with 4. Choosing no only
            // dismisses the dialog.
            new AlertDialog.Builder((Context) this.target).setTitle(R.string.custom_font).setMessage(R.string.custom_font_remove_prompt).setPositiveButton(android.R.string.yes, new androidx.preference.PreferenceDialogListener(4, this)).setNegativeButton(android.R.string.no, null).create().show();
        }
        // Returning true marks the click as handled, so the preference does no default action.
        return true;
    }

    // Selects which of the roles of this class the instance plays; only 2 changes toString.
    public final int kind;
    /**
     * Holds the fragment for kind 0, or the joined identifier string for kind 2.
     */
    public Object holder;
    /**
     * Holds SharedPreferences for kind 0, or the provider authority for kind 2.
     */
    public final Object source;
    public final Object target;
    public Object extra;
    public Object entries;

    /**
     * Authority, package and certificates must be non-null, but the query may be null. For
     * example, "a", "b" and "q" give holder "a-b-q", and a null query gives "a-b-null".
     */
    public OverlayFontHandler(String providerAuthority, String providerPackage, String query, List certificates) { kind = 2; if (providerAuthority == null) throw new NullPointerException(); this.source = providerAuthority; if (providerPackage == null) throw new NullPointerException(); this.target = providerPackage; this.extra = query; if (certificates == null) throw new NullPointerException(); this.entries = certificates; this.holder = providerAuthority + "-" + providerPackage + "-" + query; }
    public OverlayFontHandler(VideoOverlayFragment videoOverlayFragment, SharedPreferences sharedPreferences, Context context, Preference textFontPreference, Preference customFontPreference) { kind = 0; this.holder = videoOverlayFragment; this.source = sharedPreferences; this.target = context; this.extra = textFontPreference; this.entries = customFontPreference; }
    /**
     * Each certificate list becomes a bracketed group of quoted Base64 strings. Flag 0 is
     * Base64.DEFAULT, which ends each string with a newline. "mCertificatesArray: 0" follows the
     * closing brace. Other kinds use Object.toString.
     */
    @Override public String toString() { switch (kind) { default: return super.toString(); case 2: { List certs = ((List) this.entries); StringBuilder sb = new StringBuilder(); sb.append("FontRequest {mProviderAuthority: " + ((String) this.source) + ", mProviderPackage: " + ((String) this.target) + ", mQuery: " + ((String) this.extra) + ", mCertificates:"); for (int i = 0; i < certs.size(); ++i) { sb.append(" ["); List certSet = (List) certs.get(i); for (int j = 0; j < certSet.size(); ++j) { sb.append(" \""); byte[] bytes = (byte[]) certSet.get(j); sb.append(Base64.encodeToString(bytes, 0)); sb.append("\""); } sb.append(" ]"); } sb.append("}"); sb.append("mCertificatesArray: " + 0); return sb.toString(); } } }
}
