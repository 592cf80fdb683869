/*
 * Builds the main settings screen of a USB camera app from an XML preference resource, seeding
 * each summary from the stored value and attaching change, click and input listeners. Static
 * helpers derive a .local host name and a live-video title from the device name or ID, blank saved
 * camera settings, and test whether a storage-folder grant is still held. Permission replies
 * (codes 201 and 202) and the code-100 reply carrying a document tree URI arrive through the two
 * callbacks. They write back to the same default SharedPreferences and preference views that
 * onCreatePreferences reads.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.system.Os;
import android.system.StructStatVfs;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import androidx.emoji2.text.SettingsPreferenceListener;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import config.PreferenceInputListener;
import action.PreferenceActionListener;
import content.ContentUtils;

import com.gallalio.android.common.about.AboutActivity;
import com.gallalio.android.usbcamerapro.R;

import java.net.IDN;

public class MainFragment extends CommonFragment {
    /**
     * Prefers the global device_name setting, turned into a host name by toLocalHostname.
     * Otherwise it packs the ANDROID_ID two hex digits per byte, Base64-encodes the bytes and
     * keeps only lower-case letters and digits, so the name is shorter than the hex. If any step
     * throws, the ID as it stood at that point is kept. In both of these cases .local is appended.
     */
    public static String getHostName(Context context) {
        String hn = Settings.Global.getString(context.getContentResolver(), "device_name");
        if (!TextUtils.isEmpty(hn)) {
            return toLocalHostname(hn);
        }
        hn = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // Pads an odd-length ID with a trailing 0 so the digits pair up; e.g. "abc" becomes
            // "abc0", giving two bytes.
            if ((hn.length() & 0x1) != 0) {
                hn += '0';
            }
            final char[] chars = hn.toCharArray();
            final int length = chars.length;
            if ((length & 0x1) != 0) {
                throw new Exception("Odd number of characters.");
            }
            // decode the hexadecimal id into bytes
            final byte[] data = new byte[length >> 1];
            for (int i = 0, j = 0; i < length; i += 2, j++) {
                // Each pair becomes one byte, high digit first: "a3" gives 0xa3.
                final int value = Character.digit(chars[i], 16) << 4 | Character.digit(chars[i + 1], 16);
                data[j] = (byte) (value & 0xff);
            }
            // Base64 output may hold + and /, which host names cannot use, and without NO_WRAP it
            // also ends in a line break, so every non-alphanumeric character is stripped before
            // lower-casing.
            hn = Base64.encodeToString(data, Base64.NO_PADDING).replaceAll("[^a-zA-Z0-9]", "").toLowerCase();
        } catch (Throwable e) {
        }
        return hn + ".local";
    }
    /**
     * Uses device_name, falling back to Build.MODEL when it is unset or empty, and inserts it into
     * the live_video string resource.
     */
    public static String getLiveVideoTitle(Context context) {
        String title = Settings.Global.getString(context.getContentResolver(), "device_name");
        if (TextUtils.isEmpty(title)) title = Build.MODEL;
        return context.getString(R.string.live_video, title);
    }
    /**
     * Blanks six stored camera and capture settings under one shared key prefix by writing empty
     * strings rather than removing the keys; commit() writes synchronously before returning.
     */
    public static void resetSavedSettings(Context context) {
        final String key = "com.gallalio.android.usbcamerapro_com.gallalio.android.usbcamera_USBCameraService";
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key + "_camera_resolution_v1", "");
        editor.putString(key + "_camera_still_size", "");
        editor.putString(key + "_camera_settings", "");
        editor.putString(key + "_camera_audio_settings", "");
        editor.putString(key + "_frame_settings", "");
        editor.putString(key + "_easycap_settings", "");
        editor.commit();
    }
    /**
     * Converts the name with IDN.toASCII, drops the first xn-- marker, trims, turns whitespace
     * runs into hyphens and lower-cases, then appends .local unless already present; e.g. "My Cam"
     * gives "my-cam.local". Returns an empty string when IDN rejects the input.
     */
    public static String toLocalHostname(String hn) {
        try {
            hn = IDN.toASCII(hn).replaceFirst("xn--", "").trim().replaceAll("\\s+", "-").toLowerCase();
            return hn.endsWith(".local") ? hn : (hn + ".local");
        } catch (Exception e) {
        }
        return "";
    }
    /**
     * True only if a persisted grant's URI string equals the argument exactly, carries both read
     * and write, and its tree still exists. The first grant matching URI and both permissions
     * decides: if its tree is gone, the loop stops and false is returned. An empty or unknown
     * string matches nothing.
     */
    public static boolean hasPersistedUriPermission(Context context, String uri) {
        final ContentResolver contentResolver = context.getContentResolver();
        for (UriPermission uriPermission : contentResolver.getPersistedUriPermissions()) {
            final Uri u = uriPermission.getUri();
            if (u.toString().equals(uri) &&
                    uriPermission.isReadPermission() && uriPermission.isWritePermission()) {
                if (DocumentFile.fromTreeUri(context, u).exists()) {
                    return true;
                }
                break;
            }
        }

        return false;
    }
    /**
     * Mirrors the grant result into the matching switch: code 201 handles fine location for
     * exif_location and code 202 handles audio recording for enable_mic. A denial unchecks the
     * switch and shows a toast. Looping to the shorter of the two arrays keeps indexing within
     * both.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        if (requestCode == 201) {
            for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                final String permission = permissions[i];
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                    SwitchPreferenceCompat pref = (SwitchPreferenceCompat) findPreference("exif_location");
                    pref.setChecked(grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(context, R.string.exif_disable_by_permission, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else if (requestCode == 202) {
            for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                final String permission = permissions[i];
                if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                    SwitchPreferenceCompat pref = (SwitchPreferenceCompat) findPreference("enable_mic");
                    pref.setChecked(grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(context, R.string.mic_disable_by_permission, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }
    /**
     * Inflates preferences_main and configures each preference in its own block. findPreference
     * results are cast without null checks, so every key used here must exist in that XML with the
     * expected type. Without a context only the XML is loaded.
     */
    @Override
    public final void onCreatePreferences(String rootKey) {
        setPreferencesFromResource(R.xml.preferences_main, rootKey);
        final Context context = getContext();
        if (context == null) {
            return;
        }
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // About
        {
            Preference preference = findPreference("app_about");

            // Shows the app version in the About title; notifyChanged runs only when the text
            // differs, avoiding a needless rebind.
            final String title = getString(R.string.about) + " (" + AboutActivity.getVersionName(context) + ')';
            if (!TextUtils.equals(title, preference.mTitle)) {
                preference.mTitle = title;
                preference.notifyChanged();
            }

            preference.mOnClickListener = new SettingsPreferenceListener(context, 3);
        }

        // video_aspect_ratio
        {
            // For each list preference the summary is seeded here from the current entry, since a
            // change listener only runs on later changes.
            final ListPreference preference = (ListPreference) findPreference("video_aspect_ratio");
            preference.mOnChangeListener = listSummaryProvider;
            preference.setSummary(preference.getEntry());
        }

        // easycap_deinterlace
        {
            final ListPreference preference = (ListPreference) findPreference("easycap_deinterlace");
            preference.mOnChangeListener = listSummaryProvider;
            preference.setSummary(preference.getEntry());
        }

        // uvc_deinterlace
        {
            final ListPreference preference = (ListPreference) findPreference("uvc_deinterlace");
            preference.mOnChangeListener = listSummaryProvider;
            preference.setSummary(preference.getEntry());
        }

        // custom_app_title
        {
            final EditTextPreference preference = (EditTextPreference) findPreference("custom_app_title");
            // An empty custom title shows the app name in the summary instead.
            final String customTitle = preference.mText;
            preference.setSummary(TextUtils.isEmpty(customTitle) ? getString(R.string.app_name) : customTitle);
            preference.mOnBindEditTextListener = textValidatorDefault;
            preference.mOnChangeListener = new PreferenceEventHandler(this, 3);
        }

        // bitrate
        {
            EditTextPreference preference = (EditTextPreference) findPreference("bitrate");
            // The summary falls back to 10 when no bitrate is stored; this affects only the text
            // shown, not the stored value.
            preference.setSummary(pref.getString("bitrate", "10"));
            preference.mOnChangeListener = bitrateSummaryProvider;
            preference.mOnBindEditTextListener = bitrateValidator;
        }

        // mp4_format
        {
            // All five output-format lists (mp4, rtsp, srt, flv, rtmp) share one
            // videoFormatListener.
            final ListPreference preference = (ListPreference) findPreference("mp4_format");
            preference.mOnChangeListener = videoFormatListener;
            preference.setSummary(preference.getEntry());
        }

        // rtsp_format
        {
            final ListPreference preference = (ListPreference) findPreference("rtsp_format");
            preference.mOnChangeListener = videoFormatListener;
            preference.setSummary(preference.getEntry());
        }

        // srt_format
        {
            final ListPreference preference = (ListPreference) findPreference("srt_format");
            preference.mOnChangeListener = videoFormatListener;
            preference.setSummary(preference.getEntry());
        }

        // flv_format
        {
            final ListPreference preference = (ListPreference) findPreference("flv_format");
            preference.mOnChangeListener = videoFormatListener;
            preference.setSummary(preference.getEntry());
        }

        // rtmp_format
        {
            final ListPreference preference = (ListPreference) findPreference("rtmp_format");
            preference.mOnChangeListener = videoFormatListener;
            preference.setSummary(preference.getEntry());
        }

        // Port
        {
            final EditTextPreference preference = (EditTextPreference) findPreference("Port");
            // Port summaries fall back to 8081 here and 8554 for RtspPort when nothing is stored;
            // both ports share portValidator on change and numericInputValidator when the edit box
            // is bound.
            preference.setSummary(pref.getString("Port", "8081"));
            preference.mOnChangeListener = portValidator;
            preference.mOnBindEditTextListener = numericInputValidator;
        }

        // RtspPort
        {
            final EditTextPreference preference = (EditTextPreference) findPreference("RtspPort");
            preference.setSummary(pref.getString("RtspPort", "8554"));
            preference.mOnChangeListener = portValidator;
            preference.mOnBindEditTextListener = numericInputValidator;
        }

        // User
        {
            final EditTextPreference preference = (EditTextPreference) findPreference("User");
            preference.setSummary(pref.getString("User", "admin"));
            preference.mOnChangeListener = summaryProvider;
            preference.mOnBindEditTextListener = textValidatorDefault;
        }

        // Password
        {
            final EditTextPreference preference = (EditTextPreference) findPreference("Password");
            // Password gets no summary, so its stored value is not displayed.
            preference.mOnBindEditTextListener = passwordValidator;
        }

        // hostname
        {
            final EditTextPreference preference = (EditTextPreference) findPreference("hostname");

            final String userHostName = preference.mText;
            // With no custom name the summary shows the derived host name; otherwise it shows the
            // typed name and the form it becomes, e.g. "My Cam => my-cam.local".
            preference.setSummary(TextUtils.isEmpty(userHostName) ? getHostName(context) : userHostName + " => " + toLocalHostname(userHostName));
            preference.mOnBindEditTextListener = new PreferenceInputListener(22);
            preference.mOnChangeListener = new SettingsPreferenceListener(context, 4);
        }

        // PageTitle
        {
            final EditTextPreference preference = (EditTextPreference) findPreference("PageTitle");
            final String userTitle = preference.mText;
            // An empty page title shows the computed live-video title instead.
            preference.setSummary(TextUtils.isEmpty(userTitle) ? getLiveVideoTitle(context) : userTitle);
            preference.mOnChangeListener = new SettingsPreferenceListener(context, 5);
            preference.mOnBindEditTextListener = new SettingsPreferenceListener(context, 6);
        }

        // save_to_sdcard
        // sdcard_path
        {
            final SwitchPreferenceCompat savetoSdCard = (SwitchPreferenceCompat) findPreference("save_to_sdcard");
            final Preference prefSDCardPath = findPreference("sdcard_path");
            prefSDCardPath.mOnClickListener = new SettingsPreferenceListener(this, savetoSdCard, context, 8);
            // The stored folder path is shown only while its grant is held and its tree exists;
            // otherwise the summary from the XML stays.
            String uriString = pref.getString("sdcard_path_uri", "");
            if (hasPersistedUriPermission(context, uriString)) {
                prefSDCardPath.setSummary(ContentUtils.getDisplayPath(context, Uri.parse(uriString)));
            }
        }

        // reset_camera_resolution
        {
            findPreference("reset_camera_resolution").mOnClickListener = new SettingsPreferenceListener(context, 7);
        }

        // rtmp_addr_mgr
        {
            findPreference("rtmp_addr_mgr").mOnClickListener = new PreferenceActionListener(this, 17, context);
        }

        // get_more_experience
        {
            final Preference preference = findPreference("get_more_experience");
            preference.mOnClickListener = new PreferenceEventHandler(this, 0);
        }

        // enable_mic
        {
            final SwitchPreferenceCompat enableMic = (SwitchPreferenceCompat) findPreference("enable_mic");
            // A microphone switch stored as on is turned off at startup if the recording
            // permission is no longer granted, with a toast giving the reason.
            if (enableMic.mChecked) {
                if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    enableMic.setChecked(false);
                    Toast.makeText(context, R.string.mic_disable_by_permission, Toast.LENGTH_LONG).show();
                }
            }
            enableMic.mOnChangeListener = new PreferenceEventHandler(this, 1);
        }

        // mix_with_output
        {
            final SwitchPreferenceCompat mixWithOutput = (SwitchPreferenceCompat) findPreference("mix_with_output");
            mixWithOutput.mOnChangeListener = new PreferenceInputListener(21);
        }

        // exif_location
        {
            final SwitchPreferenceCompat location = (SwitchPreferenceCompat) findPreference("exif_location");
            // Same startup check for exif_location against the fine location permission.
            if (location.mChecked) {
                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    location.setChecked(false);
                    Toast.makeText(context, R.string.exif_disable_by_permission, Toast.LENGTH_LONG).show();
                }
            }
            location.mOnChangeListener = new PreferenceEventHandler(this, 2);
        }

        // Another screen can pass "_extra_scroll_to_key" to open this one at a given preference.
        // When mList is still null, the scroll is stored in mSelectPreferenceRunnable to run later;
        // otherwise it runs at once.
        final Activity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                final String targetPreference = intent.getStringExtra("_extra_scroll_to_key");
                if (!TextUtils.isEmpty(targetPreference)) {
                    final Runnable scrollToPreference = new androidx.fragment.app.ArgActionRunnable(this, 1, targetPreference);
                    if (mList == null) {
                        mSelectPreferenceRunnable = scrollToPreference;
                    } else {
                        scrollToPreference.run();
                    }
                }
            }
        }
    }
    /**
     * Acts only on code 100 with RESULT_OK. It takes a persistable read-write grant for the
     * returned tree URI if none is held and stores the URI under sdcard_path_uri. Then it shows
     * the folder's display path, probes the free space, and warns in a dialog when that probe
     * fails.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 100) {
            final Uri uri = data.getData();
            final ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null || uri == null) return;

            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // takePersistableUriPermission keeps access across restarts; it is skipped when a
            // matching live grant already exists.
            if (!hasPersistedUriPermission(context, uri.toString())) {
                contentResolver.takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("sdcard_path_uri", uri.toString());
            // commit() writes synchronously, so the URI is stored before the display path and
            // space probe run.
            editor.commit();

            final String path = ContentUtils.getDisplayPath(context, uri);
            final Preference sdPath = findPreference("sdcard_path");
            sdPath.setSummary(path);

            // left stays -1 as the failure marker unless fstatvfs succeeds on the tree's root
            // document.
            long left = -1;
            try {
                final Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri,
                        DocumentsContract.getTreeDocumentId(uri));
                final ParcelFileDescriptor pfd =
                        context.getContentResolver().openFileDescriptor(docUri, "r");
                if (pfd != null) {
                    final StructStatVfs sv;
                    try {
                        sv = Os.fstatvfs(pfd.getFileDescriptor());
                    } finally {
                        // Closing in finally releases the descriptor even when fstatvfs throws.
                        pfd.close();
                    }
                    // Free bytes are block size times blocks available to unprivileged callers,
                    // e.g. 4096 × 1,000,000 = 4,096,000,000; the value is only compared with -1
                    // here.
                    left = sv.f_bsize * sv.f_bavail;
                }
            } catch (Exception e) {
            }
            // Only a failed probe warns; the chosen folder stays saved either way.
            if (left == -1) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.save_to_sdcard)
                        .setMessage(R.string.get_free_space_failed_prompt)
                        .setPositiveButton(android.R.string.ok, null)
                        .setCancelable(false)
                        .create()
                        .show();
            }
        }
    }
}
