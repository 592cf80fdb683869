/*
 * Builds the FTP upload settings: a URL field that can also be filled by scanning, user and
 * password fields, and a verify entry. A scan result comes back through onActivityResult, which
 * writes the scanned text into the URL preference. The verify listener is handed the URL, user and
 * password preference objects.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;

import androidx.emoji2.text.SettingsPreferenceListener;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.gallalio.android.usbcamerapro.R;

import action.PreferenceActionListener;

import verify.ServerVerifyListener;

public class FTPFragment extends CommonFragment {

    @Override
    public final void onCreatePreferences(final String key) {
        setPreferencesFromResource(R.xml.preferences_ftp, key);

        final Context context = getContext();

        if (context == null) {
            return;
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        final QrInputPreference ftpUrlPreference = (QrInputPreference) findPreference("ftp_url");
        // The URL field gets a URI keyboard and a single-line editor. Its change listener is a
        // separate SettingsPreferenceListener rather than one of the shared ones.
        ftpUrlPreference.inputType = InputType.TYPE_TEXT_VARIATION_URI;
        ftpUrlPreference.singleLine = true;
        ftpUrlPreference.setSummary(sharedPreferences.getString("ftp_url", "ftp://"));
        ftpUrlPreference.mOnChangeListener = new SettingsPreferenceListener(context, 1);
        // The scan listener receives this fragment as well as the context.
        ftpUrlPreference.scanListener = new PreferenceActionListener(this, 15, context);

        final EditTextPreference ftpUserPreference = (EditTextPreference) findPreference("ftp_user");
        ftpUserPreference.setSummary(sharedPreferences.getString("ftp_user", ""));
        ftpUserPreference.mOnChangeListener = summaryProvider;
        ftpUserPreference.mOnBindEditTextListener = textValidatorDefault;

        final EditTextPreference ftpPasswordPreference = (EditTextPreference) findPreference("ftp_password");
        // Unlike the user field, the password's stored value is not copied into its summary; it
        // gets only a bind listener.
        ftpPasswordPreference.mOnBindEditTextListener = passwordValidator;

        final Preference verifyFTPServerPreference = findPreference("verify_ftp_server");
        // The verify listener receives the preference objects themselves rather than their current
        // strings.
        verifyFTPServerPreference.mOnClickListener = new ServerVerifyListener(context, ftpUrlPreference, ftpUserPreference, ftpPasswordPreference);
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A result that arrives while the fragment has no context is dropped.
        if (getContext() != null) {
            // Only a successful result for request code 3 is used; any other request, or a cancel,
            // is ignored.
            if (resultCode == Activity.RESULT_OK && requestCode == 3) {
                final String scannedText = data.getStringExtra("android.intent.extra.TEXT");

                // TextUtils.isEmpty covers both a missing extra and an empty string, so the URL is
                // left unchanged in either case.
                if (!TextUtils.isEmpty(scannedText)) {
                    final QrInputPreference ftpUrlPreference = (QrInputPreference) findPreference("ftp_url");
                    ftpUrlPreference.setValue(scannedText);
                }
            }
        }
    }
}
