/*
 * Reads the three FTP preferences when the click happens, not when the listener is built, so edits
 * made after construction are used. It hands them to a new FtpVerifyTask in the order url, user,
 * password.
 */
package verify;

import android.content.Context;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.gallalio.android.usbcamera.PrefFragment.FtpVerifyTask;
import com.gallalio.android.usbcamera.PrefFragment.QrInputPreference;

/**
 * "Verify FTP server" click: runs FtpVerifyTask with the current url, user and password of the
 * three FTP preferences.
 */
public final class ServerVerifyListener implements Preference.OnPreferenceClickListener {
    public final Context context;
    public final QrInputPreference url;
    public final EditTextPreference user;
    public final EditTextPreference password;

    public ServerVerifyListener(Context context, QrInputPreference url, EditTextPreference user, EditTextPreference password) {
        this.context = context;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A new task is built on every click, with the values as they stand at that moment; the
        // argument order must match what FtpVerifyTask expects.
        new FtpVerifyTask(context).execute(url.value, user.mText, password.mText);
        // Returning true marks the click as handled.
        return true;
    }
}
