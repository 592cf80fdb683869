/*
 * Builds the video overlay settings screen from XML, seeds each summary from the stored value and
 * attaches change and click listeners. It also handles the location permission result for
 * display_gps_location (request 200). onActivityResult copies a picked image into the watermark
 * file (request 5) or a picked font into app storage (request 6). The custom_font key is shared
 * state: onActivityResult writes it, and onCreatePreferences and getCustomFontFile read it to
 * disable the family picker or find the file. fontFamilies is indexed by DialogClickListener mode
 * 3.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import action.PreferenceActionListener;

import app.callback.CallbackHandler;

import app.ui.CameraUtils;

import com.gallalio.android.usbcamerapro.R;

import content.ContentUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import config.PreferenceInputListener;

public class VideoOverlayFragment extends CommonFragment {
    @Override
    public final void onCreatePreferences(String rootKey) {
        Preference preference;
        Context context;
        // Must come first; the findPreference calls below expect every key from this XML and have
        // no null checks.
        setPreferencesFromResource(R.xml.preferences_video_overlay, rootKey);

        preference = findPreference("speed_unit");
        preference.mOnChangeListener = listSummaryProvider;
        // The first summary is the label of the current entry; the listener keeps it updated
        // later.
        preference.setSummary(((ListPreference) preference).getEntry());

        preference = findPreference("text_position");
        preference.mOnChangeListener = listSummaryProvider;
        preference.setSummary(((ListPreference) preference).getEntry());

        preference = findPreference("animate_long_text");
        preference.mOnChangeListener = listSummaryProvider;
        preference.setSummary(((ListPreference) preference).getEntry());

        preference = findPreference("text_custom");
        preference.mOnChangeListener = summaryProvider;
        preference.setSummary(((EditTextPreference) preference).mText);

        EditTextPreference editTextPreference = (EditTextPreference) preference;
        editTextPreference.mHasSingleLineTitleAttribute = true;
        // Lets the title wrap to several lines.
        editTextPreference.mSingleLineTitle = false;
        editTextPreference.mOnBindEditTextListener = new PreferenceInputListener(23);

        context = getContext();
        // Without a Context only the preferences above are set up.
        if(context == null) return;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        final EditTextPreference dtFormatPreference = (EditTextPreference)findPreference("custom_dt_format");
        // An empty stored format shows the default pattern as its summary.
        dtFormatPreference.setSummary(!TextUtils.isEmpty(dtFormatPreference.mText) ? dtFormatPreference.mText : "yyyy-MM-dd E HH:mm:ss");
        dtFormatPreference.mOnBindEditTextListener = textValidatorDefault;
        dtFormatPreference.mOnChangeListener = new PreferenceActionListener(this, 18, dtFormatPreference);
        
        SwitchPreferenceCompat displayGpsLocationPreference = (SwitchPreferenceCompat)findPreference("display_gps_location");
        // A switch saved as on while the permission has since been revoked is turned off, with a
        // toast.
        if(displayGpsLocationPreference.mChecked && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            displayGpsLocationPreference.setChecked(false);
            Toast.makeText(context, R.string.gps_disable_by_permission, Toast.LENGTH_LONG).show();
        }
        displayGpsLocationPreference.mOnChangeListener = new CallbackHandler(23, this);


        preference = findPreference("text_color");
        // Shown as ARGB hex: Color.WHITE, the int -1, formats as #FFFFFFFF.
        preference.setSummary(String.format("#%08X", sharedPref.getInt("text_color", Color.WHITE)));
        preference.mOnChangeListener = new PreferenceInputListener(24);


        preference = findPreference("background_color");
        // Color.TRANSPARENT is 0 and formats as #00000000.
        preference.setSummary(String.format("#%08X", sharedPref.getInt("background_color", Color.TRANSPARENT)));
        preference.mOnChangeListener = new PreferenceInputListener(25);

        final Preference textFontPreference = findPreference("text_font");
        textFontPreference.mOnClickListener = new PreferenceActionListener(this, 19, context);
        // With no saved font, the first family, sans-serif, is shown.
        textFontPreference.setSummary(sharedPref.getString("text_font", DEFAULT_FONT));


        Preference customFontPreference = findPreference("custom_font");
        String customFont = sharedPref.getString("custom_font", "");
        // A chosen custom font disables the family picker and shows the file name.
        if(!TextUtils.isEmpty(customFont)) {
            textFontPreference.setEnabled(false);
            customFontPreference.setSummary(customFont);
        } else {
            textFontPreference.setEnabled(true);
        }
        // Gets both preferences, so the handler can update their enabled state and summaries.
        customFontPreference.mOnClickListener = new OverlayFontHandler(this, sharedPref, context, textFontPreference, customFontPreference);
        

        preference = findPreference("font_style");
        preference.mOnChangeListener = listSummaryProvider;
        preference.setSummary(((ListPreference)preference).getEntry());

        preference = findPreference("watermark_position");
        preference.mOnChangeListener = listSummaryProvider;
        preference.setSummary(((ListPreference)preference).getEntry());

        preference = findPreference("watermark_picker");
        preference.mOnClickListener = new PreferenceActionListener(this, 20, preference);

        final Activity hostActivity = getActivity();
        if(hostActivity != null) {
            Intent intent = hostActivity.getIntent();
            if(intent != null) {
                // Supplied by whatever started this screen; empty or missing means no scroll.
                final String scrollToKey = intent.getStringExtra("_extra_scroll_to_key");
                if(!TextUtils.isEmpty(scrollToKey)) {
                    final Runnable runnable = new androidx.fragment.app.ArgActionRunnable(this, 1, scrollToKey);
                    // While mList is still null the scroll is parked in mSelectPreferenceRunnable
                    // instead of running at once.
                    if(mList == null) mSelectPreferenceRunnable = runnable;
                    else runnable.run();
                }
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Context context = getContext();
        if(context == null) return;

        if (requestCode == 200) {
            // Bounded by the shorter array; empty arrays, as on a cancelled request, change
            // nothing.
            for (int i = 0, count = Math.min(permissions.length, grantResults.length); i < count; i++)
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                    SwitchPreferenceCompat displayGpsLocationPreference = (SwitchPreferenceCompat) findPreference("display_gps_location");
                    boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                    // The switch follows the grant, so a denial leaves it off.
                    displayGpsLocationPreference.setChecked(granted);
                    if (!granted)
                        Toast.makeText(context, R.string.gps_disable_by_permission, Toast.LENGTH_LONG).show();
                }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Context context = getContext();
        // A cancelled picker does nothing; an OK result with null data throws, and the exception
        // is dropped below.
        if(context == null || resultCode != Activity.RESULT_OK) return;
        InputStream is = null;
        OutputStream os = null;
        // One 8 KB buffer serves both copy loops.
        byte[] readBuf = new byte[8192];
        try {
            if(requestCode == 5) {
                Uri uri = data.getData();
                if (uri != null) {
                    is = context.getContentResolver().openInputStream(uri);
                    if (is != null) {
                        File outputFile = PicturePickerPreference.getWatermarkFile(context);
                        // The old watermark is removed before the new bytes are written.
                        if(outputFile.exists()) //noinspection ResultOfMethodCallIgnored
                            outputFile.delete();
                        os = new FileOutputStream(outputFile);
                        int readLen;
                        while ((readLen = is.read(readBuf)) != -1) {
                            os.write(readBuf, 0, readLen);
                        }
                        is.close();
                        os.close();

                        ((PicturePickerPreference) findPreference("watermark_picker")).loadWatermarkImage();
                        // The finally block still runs after this return.
                        return;
                    }
                }
            } else if(requestCode == 6) {
                Uri uri = data.getData();
                if (uri != null) {
                    // Tries the display name, then the last path segment, then custom.ttf; only
                    // the non-empty names are sanitized.
                    String fileName = ContentUtils.queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
                    if(TextUtils.isEmpty(fileName)) fileName = uri.getLastPathSegment();

                    if(TextUtils.isEmpty(fileName)) fileName = "custom.ttf";
                    else fileName = CameraUtils.sanitizeFileName(fileName);

                    is = context.getContentResolver().openInputStream(uri);
                    if (is != null) {
                        File extDir = context.getExternalFilesDir(null);
                        if(extDir == null) extDir = context.getFilesDir();
                        // Same folder choice as getCustomFontFile; a file with the same name is
                        // overwritten.
                        File outputFile = new File(extDir, fileName);
                        os = new FileOutputStream(outputFile);
                        int readLen;
                        while ((readLen = is.read(readBuf)) != -1) {
                            os.write(readBuf, 0, readLen);
                        }
                        is.close();
                        os.close();

                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("custom_font", fileName);
                        // commit() is synchronous, so getCustomFontFile finds the new name at
                        // once.
                        editor.commit();

                        // Matches what onCreatePreferences does when custom_font is set.
                        findPreference("text_font").setEnabled(false);
                        findPreference("custom_font").setSummary(fileName);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Closed also after a failed read or write.
            try {
                // Runs also after a failed read or write; close errors are ignored.
                if (is != null) is.close();
            } catch (Exception e) {
            }
            try {
                if (os != null) os.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Order is fixed: the font dialog returns an index into this array.
     */
    public final static String[] fontFamilies;
    public final static String DEFAULT_FONT;
    static {
        fontFamilies = new String[] {
                "sans-serif",

                "sans-serif-condensed",
                "sans-serif-smallcaps",
                "serif",
                "serif-monospace",
                "monospace",

                "casual",

                "cursive"
        };
        // The first family, sans-serif, is the default.
        DEFAULT_FONT = fontFamilies[0];
    }

    /**
     * Returns null when no custom font is saved or its file is gone. It looks in the external
     * files folder, or in internal storage when that is missing, the same rule used when the font
     * was copied.
     */
    public static File getCustomFontFile(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String fileName = sharedPref.getString("custom_font", "");

        if(!TextUtils.isEmpty(fileName)) {
            File extDir = context.getExternalFilesDir(null);
            if(extDir == null) extDir = context.getFilesDir();
            File file = new File(extDir, fileName);
            if(file.exists()) return file;
        }
        return  null;
    }
}
