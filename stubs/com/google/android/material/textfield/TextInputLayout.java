package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for Material's TextInputLayout: a LinearLayout around one EditText (field editText, set
 * when the EditText child is added) whose hint setHint sets.
 */
public class TextInputLayout extends LinearLayout {
    public EditText editText;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof EditText) {
            editText = (EditText) child;
        }
    }

    /** The hint, shown by the EditText. */
    public void setHint(CharSequence hint) {
        if (editText != null) {
            editText.setHint(hint);
        }
    }
}
