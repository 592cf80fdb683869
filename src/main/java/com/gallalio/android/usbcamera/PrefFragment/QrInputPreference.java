/*
 * A preference holding one string that the user edits in a dialog with a text box and a scan
 * button. setValue is the only place the value changes: it consults the change listener, persists,
 * and notifies dependents. The open dialog is tracked in a field cleared on dismiss. Its text and
 * visibility survive configuration changes through SavedState, which onSaveInstanceState writes
 * and onRestoreInstanceState reads back.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.AbsSavedState;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.preference.Preference;

import com.gallalio.android.usbcamerapro.R;

import action.PreferenceActionListener;

public class QrInputPreference extends Preference implements DialogInterface.OnDismissListener {

    /**
     * Current string; when empty or null, dependents are disabled.
     */
    public String value;
    /**
     * Holds the dialog while it is open and is null otherwise; showDialog and onSaveInstanceState
     * use it to tell whether one is up.
     */
    public AlertDialog dialog;
    public PreferenceActionListener scanListener;
    public boolean singleLine = false;
    public int inputType = 0;
    /**
     * Becomes true after the first accepted setValue, so the first value is persisted even when it
     * equals the initial null.
     */
    public boolean hasValue;

    public QrInputPreference(Context context) {
        super(context, null);
    }

    public QrInputPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QrInputPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public QrInputPreference(Context context, AttributeSet attrs, int defStyleAttr,
                             int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final boolean shouldDisableDependents() {
        // An empty or null value disables dependents, in addition to whatever the base class
        // decides.
        return TextUtils.isEmpty(this.value) || super.shouldDisableDependents();
    }

    /**
     * Does nothing if the change listener vetoes. Persists when the value differs or on the first
     * call, but sends dependency and change notifications only when it differs; e.g. setting "abc"
     * twice persists once and notifies once.
     */
    public final void setValue(String value) {
        if (callChangeListener(value)) {
            boolean changed = !TextUtils.equals(this.value, value);
            if (changed || !hasValue) {
                this.value = value;
                hasValue = true;
                persistString(value);
                if (changed) {
                    notifyDependencyChange(shouldDisableDependents());
                    notifyChanged();
                }
            }
        }
    }

    /**
     * Returns early if a dialog is already showing, so repeated clicks do not stack dialogs.
     * Builds an EditText with the configured input type, line mode and current value inside a
     * LinearLayout with 40-pixel side margins. A non-null state restores the dialog's earlier
     * contents before it is shown.
     */
    public final void showDialog(Bundle state) {
        if (dialog != null && dialog.isShowing()) return;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(40, 0, 40, 0);
        final EditText editText = new EditText(mContext);
        editText.setInputType(inputType);
        editText.setSingleLine(singleLine);
        editText.setText(value);
        // An id, so the dialog's saved state holds the typed text.
        editText.setId(android.R.id.edit);
        final LinearLayout parent = new LinearLayout(mContext);
        parent.addView(editText, params);
        dialog = new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setView(parent)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(this, 2, editText))
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.scan, new androidx.preference.PreferenceDialogListener(3, this))
                .setOnDismissListener(this)
                .create();
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }
        dialog.show();
    }
    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Clearing the field lets the next click build a fresh dialog and tells
        // onSaveInstanceState that none is open.
        this.dialog = null;
    }

    @Override
    public final void onClick() {
        showDialog(null);
    }

    @Override
    public final Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the XML default as a string, which onSetInitialValue then casts.
        return a.getString(index);
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // Only exact SavedState instances are unpacked; the empty state returned by
        // onSaveInstanceState goes to the base class.
        if (!state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Restores the value through setValue, so the change listener is consulted again, then
        // reopens the dialog if it was showing.
        setValue(myState.value);
        if (myState.dialogShowing) {
            showDialog(myState.dialogState);
        }
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        if (mPersistent && dialog == null) {
            // No need to save instance state since it's persistent and no dialog is open
            return AbsSavedState.EMPTY_STATE;
        }

        final SavedState myState = new SavedState();
        myState.value = value;
        // The dialog's own state is saved whenever a dialog exists, even if hidden; dialogShowing
        // alone decides whether it is reopened.
        myState.dialogShowing = dialog != null && dialog.isShowing();
        if (dialog != null) {
            myState.dialogState = dialog.onSaveInstanceState();
        }
        return myState;
    }

    @Override
    public final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore it reads the persisted string, with the current value as fallback; otherwise
        // it applies the XML default.
        setValue(restoreValue ? getPersistedString(value) : (String) defaultValue);
    }

    public static class SavedState extends BaseSavedState {
        public String value;
        public boolean dialogShowing;
        public Bundle dialogState;

        /**
         * Reads fields in the order writeToParcel writes them: string, int flag, bundle. Changing
         * one order without the other breaks restoration.
         */
        public SavedState(Parcel source) {
            super(source);
            value = source.readString();
            dialogShowing = source.readInt() == 1;
            dialogState = source.readBundle();
        }

        public SavedState() {
            // Used when saving; wraps the empty super state.
            super(EMPTY_STATE);
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
            // The boolean is stored as 1 or 0 because the reader compares with 1.
            dest.writeInt(dialogShowing ? 1 : 0);
            dest.writeBundle(dialogState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new SavedStateCreator();
    }
}
