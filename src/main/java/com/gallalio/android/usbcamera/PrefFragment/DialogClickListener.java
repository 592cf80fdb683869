/*
 * Handles the button and item clicks of several dialogs through one listener class, choosing the
 * action from mode and casting owner and target to the types that mode expects. Mode 0 resets
 * saved settings and disables a preference, 1 deletes a file and reloads the watermark, 2 stores
 * an EditText's text into a QrInputPreference, 3 saves the picked font family, and 4 shows the
 * client dialog. Any other mode finds the focused text field in a LiveUrlEditorView, stores it in
 * the activity and launches the barcode scanner intent.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.emoji2.text.SettingsPreferenceListener;
import androidx.preference.Preference;

import app.ui.CameraServer;
import app.ui.CameraUtils;

import com.google.android.material.textfield.TextInputLayout;
import com.gallalio.android.usbcamera.LivePushListActivity;
import com.gallalio.android.usbcamera.LiveUrlEditorView;
import com.gallalio.android.usbcamerapro.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * One listener serves several dialogs. mode picks the case and fixes what types owner and target
 * must be; a mismatch throws ClassCastException.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the switch case; values other than 0 to 4 all fall to the default scanner branch.
     */
    public final int mode;
    /**
     * Untyped on purpose of the switch: each case casts them, so the creator must pass the pair
     * that mode expects.
     */
    public final Object owner, target;

    public DialogClickListener(Object owner, int mode, Object target)
    {
        this.mode = mode;
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        String value;

        switch (mode) {
            case 0: {
                // Target is the preference that triggered the reset; disabling it shows the reset
                // has been done.
                MainFragment.resetSavedSettings(((SettingsPreferenceListener) owner).context);
                ((Preference) target).setEnabled(false);
                break;
            }
            case 1: {
                // The watermark is reloaded only when the delete succeeds; a failed delete leaves
                // the preference as it was.
                if (((File) target).delete())
                    ((PicturePickerPreference) owner).loadWatermarkImage();
                break;
            }
            case 2: {
                value = ((EditText) target).getText().toString();
                ((QrInputPreference)owner).setValue(value);
                break;
            }
            case 3: {
                VideoOverlayFragment fragment = (VideoOverlayFragment)owner;
                Context context = (Context)target;

                Preference textFontPreference = fragment.findPreference("text_font");
                // which is the chosen list index, so the dialog items must follow fontFamilies order.
                String font = VideoOverlayFragment.fontFamilies[which];
                textFontPreference.setSummary(font);
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("text_font", font);
                // commit() writes synchronously, so later reads of text_font in this process see
                // the new family at once.
                editor.commit();
                break;
            }
            case 4: {
                ((CameraServer)owner).showClientDialog((Context)target);
                break;
            }
            default:{
                LivePushListActivity activity = (LivePushListActivity)owner;
                LiveUrlEditorView urlEditorView = (LiveUrlEditorView)target;

                CameraUtils.setDialogDismissible(dialogInterface, false);

                // Descend to the innermost focused view
                View curView = urlEditorView.rootView;
                // Stops at the first non-ViewGroup, or at null when a ViewGroup has no focused
                // child.
                while(curView instanceof ViewGroup) {
                    curView = ((ViewGroup) curView).getFocusedChild();
                }

                if (curView != null) {
                    if (curView instanceof TextInputLayout) {
                        EditText et = ((TextInputLayout) curView).editText;
                        // Only a weak reference is stored, so the activity does not keep the field
                        // alive.
                        if (et != null) activity.targetViewRef = new WeakReference<>(et);
                        else {
                            Toast.makeText(activity, R.string.select_input_box_first, Toast.LENGTH_SHORT).show();
                            // Leaving the switch here skips the prompt and the scanner launch.
                            break;
                        }
                    } else if (curView instanceof EditText) {
                        activity.targetViewRef = new WeakReference<>((EditText) curView);
                    } else {
                        Toast.makeText(activity, R.string.select_input_box_first, Toast.LENGTH_SHORT).show();
                        break;
                    }
                } else {
                    Toast.makeText(activity, R.string.select_input_box_first, Toast.LENGTH_SHORT).show();
                    break;
                }

                Toast.makeText(activity, R.string.qr_input_box_prompt, Toast.LENGTH_LONG).show();

                try {
                    // Uses an implicit action, so no scanner app may be installed to handle it.
                    Intent intent = new Intent("BarMaker.Scanner");
                    activity.startActivityForResult(intent, 1);
                } catch (Exception e) {
                    CameraUtils.showScannerUnavailable(activity);
                }
            }
        }

    }
}
