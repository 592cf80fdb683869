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
 * fields the code uses mirror the framework state: the context, the change listener (called by the
 * framework change path), the click listener (called by the framework click path), the title, the
 * fragment class name (android:fragment), persistent, the single-line title (whether set, and its
 * value) and the layout resource; onBindViewHolder gets the bound row.
 */
public class Preference extends android.preference.Preference {
    public final Context mContext;
    public OnPreferenceChangeListener mOnChangeListener;
    public OnPreferenceClickListener mOnClickListener;
    public CharSequence mTitle;
    public String mFragment;
    public boolean mPersistent;
    public boolean mHasSingleLineTitleAttribute;
    public boolean mSingleLineTitle;
    public int mLayoutResId;

    {
        mContext = getContext();
        mTitle = getTitle();
        mFragment = getFragment();
        mPersistent = isPersistent();
        mLayoutResId = super.getLayoutResource();
        // The framework calls these on every change / click; they consult the fields as they are then.
        setOnPreferenceChangeListener((preference, newValue) -> mOnChangeListener == null || mOnChangeListener.onPreferenceChange(this, newValue));
        setOnPreferenceClickListener(preference -> mOnClickListener != null && mOnClickListener.onPreferenceClick(this));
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
        mTitle = title;
        super.setTitle(title);
    }

    /** Public as in androidx; a title written straight into mTitle is applied here. */
    @Override
    public void notifyChanged() {
        if (!TextUtils.equals(mTitle, getTitle())) {
            setTitle(mTitle);
        } else {
            super.notifyChanged();
        }
    }

    @Override
    public void setFragment(String fragment) {
        mFragment = fragment;
        super.setFragment(fragment);
    }

    @Override
    public void setPersistent(boolean persistent) {
        mPersistent = persistent;
        super.setPersistent(persistent);
    }

    @Override
    public void setLayoutResource(int layoutResId) {
        mLayoutResId = layoutResId;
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
        if (mHasSingleLineTitleAttribute) {
            final View title = view.findViewById(android.R.id.title);
            if (title instanceof TextView) {
                ((TextView) title).setSingleLine(mSingleLineTitle);
            }
        }
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /** Called with the row each time the framework binds it (after title, summary and icon). */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }

    /** The dialog of the text-entry preferences: the title and the edit box, OK and Cancel. */
    protected final void showEditDialog(EditText editText, DialogInterface.OnClickListener onOk) {
        final FrameLayout container = new FrameLayout(mContext);
        final int margin = Math.round(20 * mContext.getResources().getDisplayMetrics().density);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin / 2, margin, 0);
        container.addView(editText, params);
        new AlertDialog.Builder(mContext)
                .setTitle(getTitle())
                .setView(container)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** A layout resource written straight into mLayoutResId is applied before the row is made. */
    private void syncLayoutResource() {
        if (mLayoutResId != super.getLayoutResource()) {
            super.setLayoutResource(mLayoutResId);
        }
    }
}
