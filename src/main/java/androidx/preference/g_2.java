package androidx.preference;

import android.content.DialogInterface;

/**
 * App dialog listener R8 placed under this package: 3 "scan" button of the QR input dialog (target
 * = PrefFragment.QrInputPreference): starts a QR scanner for the value; 4 confirm removal of the
 * custom overlay font (target = OverlayFontHandler): delete the font file, clear "custom_font",
 * re-enable "text_font"; 7 cancel of the live-url editor (target = LivePushListActivity): restore
 * the screen orientation.
 */
public final class g_2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public g_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
