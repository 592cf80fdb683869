/*
 * A text preference edited in an AlertDialog that holds one EditText, with OK, Cancel and a Scan
 * button handled by TextConfirmListener and ScanClickListener. setText is the one path that
 * stores, persists and announces a value. Initial values come from storage or the XML default, and
 * a non-persistent instance keeps its text and open dialog across state saves through
 * QrInputPreference$SavedState. The dialog field tracks the open dialog and is cleared on dismiss,
 * which is how saving and showDialog tell whether one is showing.
 */
package com.gallalio.android.usbcamera;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.gallalio.android.usbcamerapro.R;

public class QrInputPreference extends Preference implements DialogInterface.OnDismissListener {
	private String text;
	private boolean textSet;
	private Dialog dialog;
    OnPreferenceClickListener clickListener;

	public QrInputPreference(Context context) {
		super(context);
	}

	public QrInputPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QrInputPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public QrInputPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public boolean shouldDisableDependents() {
		// Empty or null text disables dependent preferences.
		return TextUtils.isEmpty(text) || super.shouldDisableDependents();
	}

	private void showDialog(@Nullable Bundle state) {
		// Keeps a click and a state restore from stacking a second dialog.
		if (dialog != null && dialog.isShowing()) {
			return;
		}

		final Context context = getContext();

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Margins are raw pixels, 40 on the left and right, not density-scaled.
		layoutParams.setMargins(40, 0, 40, 0);

		EditText textEdit = new EditText(context);
		textEdit.setText(text);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.addView(textEdit, layoutParams);

		dialog = (new AlertDialog.Builder(context))
				.setTitle(getTitle())
				.setView(linearLayout)
				.setPositiveButton(android.R.string.ok, new TextConfirmListener(this, textEdit))
				.setNegativeButton(android.R.string.cancel, null)
				.setNeutralButton(R.string.scan, new ScanClickListener(this))
				.setOnDismissListener(this)
				.create();

		// Restoring before show() brings the dialog back in the state it was saved in.
		if (state != null) {
			dialog.onRestoreInstanceState(state);
		}

		dialog.show();
	}

	public final String getText() {
		return text;
	}

    public final void setClickListener(OnPreferenceClickListener listener) {
        clickListener = listener;
    }

	public final void setText(String text) {
		if (callChangeListener(text)) {
			final boolean isChanged = !TextUtils.equals(this.text, text);
			// The first call persists even an unchanged value, so a default is written to storage
			// once; dependents and listeners are notified only on a real change. A vetoing change
			// listener stops all of it.
			if (isChanged || !textSet) {
				this.text = text;
				textSet = true;
				persistString(text);
				if (isChanged) {
					notifyDependencyChange(shouldDisableDependents());
					notifyChanged();
				}
			}
		}
	}

	@Override
	protected void onClick() {
		super.onClick();
		showDialog(null);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clearing the reference is what lets onSaveInstanceState report the dialog closed and
		// showDialog build a new one.
		this.dialog = null;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Exact class match, so any other state, including a subclass, goes to the superclass
		// untouched.
		if (state == null || !state.getClass().equals(QrInputPreference$SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}

		QrInputPreference$SavedState savedState = (QrInputPreference$SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setText(savedState.text);
		if (savedState.dialogShowing) {
			showDialog(savedState.dialogState);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference relies on its stored value, so neither the text nor an open
		// dialog is saved in that case.
		if (isPersistent()) {
			return superState;
		}

		final QrInputPreference$SavedState state = new QrInputPreference$SavedState(superState);
		state.text = text;
		state.dialogShowing = dialog != null && dialog.isShowing();
		if (dialog != null) {
			state.dialogState = dialog.onSaveInstanceState();
		}

		return state;
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Restoring uses the current text as the fallback when nothing is persisted; otherwise the
		// XML default, read as a string by onGetDefaultValue, is applied.
		setText(restorePersistedValue ? getPersistedString(text) : (String) defaultValue);
	}
}
