/*
 * Fills the mail settings screen with stored values and attaches the shared listeners from
 * CommonFragment. Port, recipient, server and user show their stored text as summary, while the
 * password gets only a bind listener. The verify entry gets a SettingsPreferenceListener created
 * from the context alone, unlike the FTP screen's verify listener, which is passed the preference
 * objects.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.emoji2.text.SettingsPreferenceListener;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import com.gallalio.android.usbcamerapro.R;

/**
 * Mail settings: SMTP server, port, login and recipient address, plus an entry that verifies them.
 */
public class MailFragment extends CommonFragment {

    @Override
    public final void onCreatePreferences(final String key) {
        setPreferencesFromResource(R.xml.preferences_mail, key);

        final Context context = getContext();

        // Returning here leaves every field without a stored summary or listener.
        if (context == null) {
            return;
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        final EditTextPreference mailSMTPPortPreference = (EditTextPreference) findPreference("mail_smtp_server_port");
        // The port summary falls back to "25" when nothing is stored.
        mailSMTPPortPreference.setSummary(sharedPreferences.getString("mail_smtp_server_port", "25"));
        // Port changes go to portValidator, while editing uses numericInputValidator, the same
        // bind listener as the numeric delay fields.
        mailSMTPPortPreference.mOnChangeListener = portValidator;
        mailSMTPPortPreference.mOnBindEditTextListener = numericInputValidator;

        // The recipient address has its own validator. Server and user share the default text
        // validator.
        final EditTextPreference recipientAddressPreference = (EditTextPreference) findPreference("mail_address");
        recipientAddressPreference.setSummary(sharedPreferences.getString("mail_address", ""));
        recipientAddressPreference.mOnChangeListener = summaryProvider;
        recipientAddressPreference.mOnBindEditTextListener = mailAddressValidator;

        final EditTextPreference mailSMTPServerPreference = (EditTextPreference) findPreference("mail_smtp_server");
        mailSMTPServerPreference.setSummary(sharedPreferences.getString("mail_smtp_server", ""));
        mailSMTPServerPreference.mOnChangeListener = summaryProvider;
        mailSMTPServerPreference.mOnBindEditTextListener = textValidatorDefault;

        final EditTextPreference mailSMTPUserPreference = (EditTextPreference) findPreference("mail_smtp_user");
        mailSMTPUserPreference.setSummary(sharedPreferences.getString("mail_smtp_user", ""));
        mailSMTPUserPreference.mOnChangeListener = summaryProvider;
        mailSMTPUserPreference.mOnBindEditTextListener = textValidatorDefault;

        final EditTextPreference mailSMTPPasswordPreference = (EditTextPreference) findPreference("mail_smtp_password");
        // Unlike the other fields, the password's stored value is not copied into its summary.
        mailSMTPPasswordPreference.mOnBindEditTextListener = passwordValidator;

        final Preference verifySMTPServerPreference = findPreference("verify_smtp_settings");
        // This listener is built only from the context and a constant, with no reference to the
        // field preferences above.
        verifySMTPServerPreference.mOnClickListener = new SettingsPreferenceListener(context, 2);
    }
}
