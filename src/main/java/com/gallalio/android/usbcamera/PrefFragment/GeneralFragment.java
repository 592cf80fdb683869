/*
 * Sets up the general settings screen and offers a static helper that turns the app's USB intent
 * receiver on or off in the package manager. Most switches share one PreferenceInputListener. The
 * two delay fields get the change and bind listeners used for numeric values elsewhere, and the
 * app-disable entry gets a CallbackHandler bound to this fragment. The lock-screen switch is wired
 * by API level: from 34 it is tied to the overlay permission and a PreferenceActionListener.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import app.callback.CallbackHandler;

import com.gallalio.android.usbcamera.UsbIntentReceiver;
import com.gallalio.android.usbcamerapro.R;

import config.PreferenceInputListener;

import action.PreferenceActionListener;

public class GeneralFragment extends CommonFragment {

    /**
     * Enables or disables the UsbIntentReceiver component declared by this package. The package
     * manager keeps that state across restarts, and DONT_KILL_APP keeps the running process alive
     * when it changes.
     */
    public static void setUsbReceiverEnabled(final FragmentActivity context, final boolean enable) {
        context.getApplicationContext()
                .getPackageManager()
                .setComponentEnabledSetting(
                        new ComponentName(context.getPackageName(), UsbIntentReceiver.class.getName()),
                        enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                );
    }

    @Override
    public final void onCreatePreferences(final String key) {
        setPreferencesFromResource(R.xml.preferences_general, key);

        // These switches are looked up before the context check, so the lookups run even when the
        // method returns early. A missing key yields null and fails only where it is used below.
        final SwitchPreferenceCompat exitAfterDisconnectPreference = (SwitchPreferenceCompat) findPreference("exit_after_disconnect");
        final SwitchPreferenceCompat pipStartupPreference = (SwitchPreferenceCompat) findPreference("pip_startup");
        final SwitchPreferenceCompat startServiceOnBootPreference = (SwitchPreferenceCompat) findPreference("start_service_on_boot");
        final SwitchPreferenceCompat autoMotionDetectAfterConnectedPreference = (SwitchPreferenceCompat) findPreference("auto_motion_detect_after_connected");
        final SwitchPreferenceCompat autoRecordAfterConnectedPreference = (SwitchPreferenceCompat) findPreference("auto_record_after_connected");
        final SwitchPreferenceCompat autoStartServerAfterConnectedPreference = (SwitchPreferenceCompat) findPreference("auto_server_after_connected");
        final SwitchPreferenceCompat autoRTMPAfterConnectedPreference = (SwitchPreferenceCompat) findPreference("auto_rtmp_after_connected");
        final SwitchPreferenceCompat autoRTSPAfterConnectedPreference = (SwitchPreferenceCompat) findPreference("auto_rtsp_after_connected");
        final SwitchPreferenceCompat displayOnLockscreenPreference = (SwitchPreferenceCompat) findPreference("display_on_lockscreen");
        final Preference startupInBackgroundPreference = findPreference("start_background_only");
        final Preference disableAppPreference = findPreference("do_not_open_app");

        final Context context = getContext();

        if (context == null) {
            return;
        }

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Both delays show their stored string as summary, or "0" when unset.
        final String startupDelay = sharedPreferences.getString("startup_delay", "0");
        final EditTextPreference startupDelayPreference = (EditTextPreference) findPreference("startup_delay");
        startupDelayPreference.setSummary(startupDelay);
        startupDelayPreference.mOnChangeListener = delayValidator;
        startupDelayPreference.mOnBindEditTextListener = numericInputValidator;

        final String recordingStartupDelay = sharedPreferences.getString("record_delay", "0");
        final EditTextPreference recordingStartupDelayPreference = (EditTextPreference) findPreference("record_delay");
        recordingStartupDelayPreference.setSummary(recordingStartupDelay);
        recordingStartupDelayPreference.mOnChangeListener = delayValidator;
        recordingStartupDelayPreference.mOnBindEditTextListener = numericInputValidator;

        // The app-disable entry's change listener also receives this fragment.
        disableAppPreference.mOnChangeListener = new CallbackHandler(22, this);

        // This listener is created per screen rather than taken from CommonFragment. One instance
        // serves nine preferences here, or ten below API 34.
        final PreferenceInputListener restartServiceNeededListener = new PreferenceInputListener(20);

        exitAfterDisconnectPreference.mOnChangeListener = restartServiceNeededListener;
        pipStartupPreference.mOnChangeListener = restartServiceNeededListener;
        startServiceOnBootPreference.mOnChangeListener = restartServiceNeededListener;
        autoMotionDetectAfterConnectedPreference.mOnChangeListener = restartServiceNeededListener;
        autoRecordAfterConnectedPreference.mOnChangeListener = restartServiceNeededListener;
        autoStartServerAfterConnectedPreference.mOnChangeListener = restartServiceNeededListener;
        autoRTMPAfterConnectedPreference.mOnChangeListener = restartServiceNeededListener;
        autoRTSPAfterConnectedPreference.mOnChangeListener = restartServiceNeededListener;
        startupInBackgroundPreference.mOnChangeListener = restartServiceNeededListener;

        // From API 34 the switch depends on the overlay permission; older versions treat it like
        // the other switches.
        if (Build.VERSION.SDK_INT >= 34) {
            // No overlay permission
            if (!Settings.canDrawOverlays(context)) {
                // setChecked persists false, so the stored value matches the missing permission.
                // The listener is attached afterwards and is not called for this change.
                displayOnLockscreenPreference.setChecked(false);
            }

            // Later toggles go to a PreferenceActionListener that receives this fragment and the
            // context.
            displayOnLockscreenPreference.mOnChangeListener = new PreferenceActionListener(this, 16, context);
        } else {
            displayOnLockscreenPreference.mOnChangeListener = restartServiceNeededListener;
        }
    }
}
