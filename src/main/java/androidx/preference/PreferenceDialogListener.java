package androidx.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import com.gallalio.android.usbcamera.LivePushListActivity;
import com.gallalio.android.usbcamera.PrefFragment.OverlayFontHandler;
import com.gallalio.android.usbcamera.PrefFragment.QrInputPreference;
import com.gallalio.android.usbcamera.PrefFragment.VideoOverlayFragment;

import java.io.File;

/**
 * App dialog listener: 3 "scan" button of the QR input dialog (target
 * = PrefFragment.QrInputPreference): starts a QR scanner for the value through the preference's
 * scanListener (its fragment receives the result); 4 confirm removal of the
 * custom overlay font (target = OverlayFontHandler): delete the font file, clear "custom_font",
 * re-enable "text_font"; 7 cancel of the live-url editor (target = LivePushListActivity): restore
 * the screen orientation.
 */
public final class PreferenceDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public PreferenceDialogListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 3: {
                final QrInputPreference preference = (QrInputPreference) target;
                preference.scanListener.onPreferenceClick(preference);
                break;
            }
            case 4: {
                final OverlayFontHandler handler = (OverlayFontHandler) target;
                final File font = VideoOverlayFragment.getCustomFontFile((Context) handler.target);
                if (font != null) {
                    font.delete();
                }
                ((SharedPreferences) handler.source).edit().putString("custom_font", "").commit();
                ((Preference) handler.extra).setEnabled(true);
                ((Preference) handler.entries).setSummary(null);
                break;
            }
            default:
                // 7: a refused save left the editor undismissable; it also locked the orientation.
                app.ui.CameraUtils.setDialogDismissible(dialog, true);
                ((LivePushListActivity) target).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
        }
    }
}
