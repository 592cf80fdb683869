package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

/**
 * Stand-in for androidx.preference's SwitchPreferenceCompat: a framework preference row with a
 * framework Switch in its widget frame; a click offers the flipped value to the change listener
 * and, if accepted, stores it (persistBoolean) and notifies dependents. mChecked is the state (kept
 * equal to the stored value), set by setChecked(boolean). (It cannot extend
 * android.preference.SwitchPreference: it must be an androidx Preference, whose fields the callers
 * use.)
 */
public class SwitchPreferenceCompat extends Preference {
    public boolean mChecked;
    private boolean checkedSet;

    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChecked(boolean checked) {
        final boolean changed = mChecked != checked;
        if (changed || !checkedSet) {
            mChecked = checked;
            checkedSet = true;
            persistBoolean(checked);
            if (changed) {
                notifyDependencyChange(shouldDisableDependents());
                notifyChanged();
            }
        }
    }

    @Override
    protected void onClick() {
        final boolean newValue = !mChecked;
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }

    @Override
    public boolean shouldDisableDependents() {
        return !mChecked || super.shouldDisableDependents();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        final View view = super.onCreateView(parent);
        final ViewGroup widgetFrame = view.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            final Switch switchWidget = new Switch(getContext());
            switchWidget.setId(android.R.id.switch_widget);
            // The row takes the clicks; the switch only shows the state.
            switchWidget.setFocusable(false);
            switchWidget.setClickable(false);
            widgetFrame.addView(switchWidget);
            widgetFrame.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        final View switchWidget = view.findViewById(android.R.id.switch_widget);
        if (switchWidget instanceof Switch) {
            ((Switch) switchWidget).setChecked(mChecked);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        return array.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setChecked(restorePersistedValue ? getPersistedBoolean(mChecked) : (Boolean) defaultValue);
    }
}
