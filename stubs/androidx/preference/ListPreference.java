package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Stand-in for androidx.preference's ListPreference: a framework preference row whose click opens a
 * framework single-choice AlertDialog of the entries; the picked entry value goes to the change
 * listener and, if accepted, is stored (persistString). mEntries are the entries (android:entries,
 * the texts shown); getEntry() is the entry of the current value. (It cannot extend
 * android.preference.ListPreference: it must be an androidx Preference, whose fields the callers
 * use.)
 */
public class ListPreference extends Preference {
    public CharSequence[] mEntries;
    private final CharSequence[] entryValues;
    private String value;
    private boolean valueSet;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray array = context.obtainStyledAttributes(attrs,
                new int[] {android.R.attr.entries, android.R.attr.entryValues});
        mEntries = array.getTextArray(0);
        entryValues = array.getTextArray(1);
        array.recycle();
    }

    /** The entry shown for the current value, or null. */
    public CharSequence getEntry() {
        final int index = findIndexOfValue(value);
        return index >= 0 && mEntries != null ? mEntries[index] : null;
    }

    private int findIndexOfValue(String value) {
        if (value != null && entryValues != null) {
            for (int i = entryValues.length - 1; i >= 0; i--) {
                if (TextUtils.equals(entryValues[i], value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onClick() {
        new AlertDialog.Builder(mContext)
                .setTitle(getTitle())
                .setSingleChoiceItems(mEntries, findIndexOfValue(value), (dialog, which) -> {
                    dialog.dismiss();
                    final String newValue = entryValues[which].toString();
                    if (callChangeListener(newValue)) {
                        setValue(newValue);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void setValue(String newValue) {
        final boolean changed = !TextUtils.equals(value, newValue);
        if (changed || !valueSet) {
            value = newValue;
            valueSet = true;
            persistString(newValue);
            if (changed) {
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        return array.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setValue(restorePersistedValue ? getPersistedString(value) : (String) defaultValue);
    }
}
