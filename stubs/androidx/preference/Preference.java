package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for androidx.preference's Preference: the framework android.preference.Preference, which
 * shows the row, persists the value, handles dependencies and dispatches clicks and changes. The
 * fields the code uses mirror the framework state: a = context,
 * e = OnPreferenceChangeListener (called by the framework change path), f =
 * OnPreferenceClickListener (called by the framework click path), h = title, n = fragment
 * class name (android:fragment), r = persistent, z/A = single-line title set/value, F = layout
 * resource; onBindViewHolder gets the bound row.
 */
public class Preference extends android.preference.Preference {
    public final Context a;
    public OnPreferenceChangeListener e;
    public OnPreferenceClickListener f;
    public CharSequence h;
    public String n;
    public boolean r;
    public boolean z;
    public boolean A;
    public int F;

    {
        a = getContext();
        h = getTitle();
        n = getFragment();
        r = isPersistent();
        F = super.getLayoutResource();
        // The framework calls these on every change / click; they consult the fields as they are then.
        setOnPreferenceChangeListener((preference, newValue) -> e == null || e.onPreferenceChange(this, newValue));
        setOnPreferenceClickListener(preference -> f != null && f.onPreferenceClick(this));
    }

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /** Told of a change before it is stored; false refuses newValue. */
    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    /** Told of a click; true when handled. */
    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    @Override
    public void setTitle(CharSequence title) {
        h = title;
        super.setTitle(title);
    }

    /** Public as in androidx; a title written straight into h is applied here. */
    @Override
    public void notifyChanged() {
        if (!TextUtils.equals(h, getTitle())) {
            setTitle(h);
        } else {
            super.notifyChanged();
        }
    }

    @Override
    public void setFragment(String fragment) {
        n = fragment;
        super.setFragment(fragment);
    }

    @Override
    public void setPersistent(boolean persistent) {
        r = persistent;
        super.setPersistent(persistent);
    }

    @Override
    public void setLayoutResource(int layoutResId) {
        F = layoutResId;
        super.setLayoutResource(layoutResId);
    }

    @Override
    public int getLayoutResource() {
        syncLayoutResource();
        return super.getLayoutResource();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        syncLayoutResource();
        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        if (z) {
            final View title = view.findViewById(android.R.id.title);
            if (title instanceof TextView) {
                ((TextView) title).setSingleLine(A);
            }
        }
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /** Called with the row each time the framework binds it (after title, summary and icon). */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }

    /** The dialog of the text-entry preferences: the title and the edit box, OK and Cancel. */
    protected final void showEditDialog(EditText editText, DialogInterface.OnClickListener onOk) {
        final FrameLayout container = new FrameLayout(a);
        final int margin = Math.round(20 * a.getResources().getDisplayMetrics().density);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin / 2, margin, 0);
        container.addView(editText, params);
        new AlertDialog.Builder(a)
                .setTitle(getTitle())
                .setView(container)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** A layout resource written straight into F is applied before the row is made. */
    private void syncLayoutResource() {
        if (F != super.getLayoutResource()) {
            super.setLayoutResource(F);
        }
    }
}
