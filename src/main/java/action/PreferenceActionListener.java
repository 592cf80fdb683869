package action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.preference.Preference;

import app.ui.CameraUtils;

import com.gallalio.android.usbcamera.LivePushListActivity;
import com.gallalio.android.usbcamera.PrefFragment.CommonFragment;
import com.gallalio.android.usbcamera.PrefFragment.DialogClickListener;
import com.gallalio.android.usbcamera.PrefFragment.PicturePickerPreference;
import com.gallalio.android.usbcamera.PrefFragment.TypefaceListAdapter;
import com.gallalio.android.usbcamera.PrefFragment.VideoOverlayFragment;
import com.gallalio.android.usbcamerapro.R;

import config.PreferenceInputListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Three-argument preference listener of the settings fragments: kind picks the role, arg is a
 * Context or a preference. 15 FTP url QR scan (QrInputPreference.scanListener; result in
 * FTPFragment.onActivityResult), 16 "display on lock screen" change: needs the overlay permission
 * (GeneralFragment), 17 "rtmp_addr_mgr" click: opens LivePushListActivity (MainFragment), 18 date
 * format change: validate with SimpleDateFormat and set the summary, 19 "text_font" click: font
 * list dialog, 20 "watermark_picker" click: pick an image (ACTION_GET_CONTENT, request 5) or
 * remove the one set (VideoOverlayFragment).
 */
public final class PreferenceActionListener implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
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
    public boolean onPreferenceClick(Preference preference) {
        switch (kind) {
            case 15:
                // The scanner answers with the text in EXTRA_TEXT, request 3 (FTPFragment).
                try {
                    fragment.startActivityForResult(new Intent("BarMaker.Scanner"), 3);
                } catch (Exception e) {
                    CameraUtils.showScannerUnavailable(fragment.getActivity());
                }
                return true;
            case 17: {
                final Context context = (Context) arg;
                context.startActivity(new Intent(context, LivePushListActivity.class));
                return true;
            }
            case 19: {
                final Context context = (Context) arg;
                final String current = PreferenceManager.getDefaultSharedPreferences(context).getString("text_font", VideoOverlayFragment.DEFAULT_FONT);
                // font_style values are the Typeface style constants.
                final int style = CameraUtils.parseIntOr(0, PreferenceManager.getDefaultSharedPreferences(context).getString("font_style", "0"));
                new AlertDialog.Builder(context)
                        .setTitle(preference.getTitle())
                        .setAdapter(new TypefaceListAdapter(context, VideoOverlayFragment.fontFamilies, context, style, current),
                                new DialogClickListener(fragment, 3, context))
                        .setNegativeButton(android.R.string.cancel, null)
                        .create().show();
                return true;
            }
            default: {
                // 20: an existing watermark is offered for removal, else an image is picked
                // (request 5, VideoOverlayFragment).
                final File watermark = PicturePickerPreference.getWatermarkFile(preference.mContext);
                if (watermark.exists()) {
                    new AlertDialog.Builder(preference.mContext)
                            .setTitle(preference.getTitle())
                            .setPositiveButton(R.string.delete, new DialogClickListener(arg, 1, watermark))
                            .setNegativeButton(android.R.string.cancel, null)
                            .create().show();
                } else {
                    final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    fragment.startActivityForResult(intent, 5);
                }
                return true;
            }
        }
    }

    /** Change listener (kinds 16, 18); true to accept newValue. */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (kind == 16) {
            // Showing over the lock screen needs the overlay permission: without it the switch
            // stays off and the permission screen opens.
            final Context context = (Context) arg;
            if ((Boolean) newValue && !Settings.canDrawOverlays(context)) {
                context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName())));
                return false;
            }
            return new PreferenceInputListener(20).onPreferenceChange(preference, newValue);
        }
        // 18: an empty format means the default pattern.
        final String format = (String) newValue;
        if (TextUtils.isEmpty(format)) {
            preference.setSummary("yyyy-MM-dd E HH:mm:ss");
            return true;
        }
        try {
            new SimpleDateFormat(format).format(new Date());
        } catch (IllegalArgumentException e) {
            Toast.makeText(preference.mContext, e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
        preference.setSummary(format);
        return true;
    }
}
