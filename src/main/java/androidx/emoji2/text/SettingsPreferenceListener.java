package androidx.emoji2.text;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.gallalio.android.common.about.AboutActivity;
import com.gallalio.android.usbcamera.PrefFragment.CharacterTypeFilter;
import com.gallalio.android.usbcamera.PrefFragment.DialogClickListener;
import com.gallalio.android.usbcamera.PrefFragment.MainFragment;
import com.gallalio.android.usbcamera.PrefFragment.SmtpVerifyTask;
import com.gallalio.android.usbcamerapro.R;

/**
 * Preference listeners of the settings screens, by kind. 1 FTP url change: summary (FTPFragment);
 * 2 "verify SMTP" click: runs SmtpVerifyTask (MailFragment); 3 "about" click: opens AboutActivity;
 * 4 host-name change: summary "name => name.local"; 5 page-title change: summary (empty = default
 * title); 6 page-title edit box set-up; 7 "reset_camera_resolution" click: confirm dialog
 * (PrefFragment.DialogClickListener(this, 0, preference)); 8 "sdcard_path" click with the fragment
 * and the save_to_sdcard switch: ACTION_OPEN_DOCUMENT_TREE for result 100 (MainFragment).
 */
public final class SettingsPreferenceListener implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener, EditTextPreference.OnBindEditTextListener {
    public final Context context;
    public final int kind;
    public final Object fragment;
    public final Object sdcardSwitch;

    public SettingsPreferenceListener(Context context, int kind) {
        this(null, null, context, kind);
    }

    public SettingsPreferenceListener(Object fragment, Object sdcardSwitch, Context context, int kind) {
        this.fragment = fragment;
        this.sdcardSwitch = sdcardSwitch;
        this.context = context;
        this.kind = kind;
    }

    /** Click listener (kinds 2, 3, 7, 8); true when handled. */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch (kind) {
            case 2:
                new SmtpVerifyTask(context).execute();
                return true;
            case 3: {
                // AboutActivity closes at once unless all three extras are given.
                final Intent intent = new Intent(context, AboutActivity.class);
                intent.putExtra("app_name", R.string.app_name);
                intent.putExtra("app_icon", R.drawable.ic_launcher);
                intent.putExtra("app_ver", AboutActivity.getVersionName(context));
                context.startActivity(intent);
                return true;
            }
            case 7:
                new AlertDialog.Builder(context)
                        .setTitle(R.string.reset_camera_resolution)
                        .setMessage(preference.getSummary())
                        .setPositiveButton(android.R.string.ok, new DialogClickListener(this, 0, preference))
                        .setNegativeButton(android.R.string.cancel, null)
                        .create().show();
                return true;
            default: {
                // 8: the chosen tree comes back to MainFragment.onActivityResult, request 100.
                final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                try {
                    ((MainFragment) fragment).startActivityForResult(intent, 100);
                } catch (Exception e) {
                    // No document picker: saving to a chosen folder is not possible.
                    ((SwitchPreferenceCompat) sdcardSwitch).setChecked(false);
                }
                return true;
            }
        }
    }

    /** Change listener (kinds 1, 4, 5); true to accept newValue. */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String value = (String) newValue;
        if (kind == 4) {
            // Same form as MainFragment shows at start, e.g. "My Phone => my-phone.local".
            preference.setSummary(TextUtils.isEmpty(value) ? MainFragment.getHostName(context) : value + " => " + MainFragment.toLocalHostname(value));
        } else if (kind == 5) {
            preference.setSummary(TextUtils.isEmpty(value) ? MainFragment.getLiveVideoTitle(context) : value);
        } else {
            preference.setSummary(value);
        }
        return true;
    }

    /** Edit-box set-up (kind 6): one line of text without emoji. */
    @Override
    public void onBindEditText(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setFilters(new InputFilter[] {new CharacterTypeFilter()});
        editText.setSelection(editText.getText().length());
    }
}
