package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for androidx.preference's EditTextPreference: a framework preference row whose click
 * opens a framework AlertDialog with an EditText; OK hands the text to the change listener and, if
 * accepted, stores it (persistString) and notifies dependents. mText is the text (kept equal to the
 * stored value); mOnBindEditTextListener is called on the dialog's EditText before it shows.
 * (It cannot extend android.preference.EditTextPreference: it must be an androidx Preference,
 * whose fields the callers use.)
 */
public class EditTextPreference extends Preference {
    public String mText;
    public OnBindEditTextListener mOnBindEditTextListener;

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Stand-in for EditTextPreference.OnBindEditTextListener. */
    public interface OnBindEditTextListener {
        void onBindEditText(EditText editText);
    }

    @Override
    protected void onClick() {
        final EditText editText = new EditText(mContext);
        editText.setText(mText);
        editText.setSelection(editText.getText().length());
        if (mOnBindEditTextListener != null) {
            mOnBindEditTextListener.onBindEditText(editText);
        }
        showEditDialog(editText, (dialog, which) -> {
            final String value = editText.getText().toString();
            if (callChangeListener(value)) {
                setText(value);
            }
        });
    }

    private void setText(String text) {
        final boolean wasBlocking = shouldDisableDependents();
        mText = text;
        persistString(text);
        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
        notifyChanged();
    }

    @Override
    public boolean shouldDisableDependents() {
        return TextUtils.isEmpty(mText) || super.shouldDisableDependents();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        return array.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setText(restorePersistedValue ? getPersistedString(mText) : (String) defaultValue);
    }
}
