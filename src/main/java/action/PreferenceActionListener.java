package action;

import androidx.preference.Preference;
import androidx.preference.k_2;
import androidx.preference.l_2;

import com.gallalio.android.usbcamera.PrefFragment.CommonFragment;

/**
 * Three-argument preference listener of the settings fragments (R8 merged; callers also knew it as
 * listener.ActionListener and listener.ContextListener): kind picks the role, arg is a Context or a
 * preference. 15 FTP url QR scan (QrInputPreference.scanListener; result in
 * FTPFragment.onActivityResult), 16 "display on lock screen" change: needs the overlay permission
 * (GeneralFragment), 17 "rtmp_addr_mgr" click: opens LivePushListActivity (MainFragment), 18 date
 * format change: validate with SimpleDateFormat and set the summary, 19 "text_font" click: font
 * list dialog, 20 "watermark_picker" click: pick an image (ACTION_GET_CONTENT, request 5)
 * (VideoOverlayFragment).
 */
public final class PreferenceActionListener implements l_2, k_2 {
    public final CommonFragment fragment;
    public final int kind;
    public final Object arg;

    public PreferenceActionListener(CommonFragment fragment, int kind, Object arg) {
        this.fragment = fragment;
        this.kind = kind;
        this.arg = arg;
    }

    /** Click listener (kinds 15, 17, 19, 20); true when handled. */
    @Override
    public boolean c(Preference preference) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Change listener (kinds 16, 18); true to accept newValue. */
    @Override
    public boolean a(Preference preference, Object newValue) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
