package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Stand-in for Material's TextInputLayout: a LinearLayout around one EditText (field e_2, set when
 * the EditText child is added) whose hint r(CharSequence) (= setHint) sets.
 */
public class TextInputLayout extends LinearLayout {
    public EditText e_2;

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof EditText) {
            e_2 = (EditText) child;
        }
    }

    /** setHint(hint): shown by the EditText. */
    public void r(CharSequence hint) {
        if (e_2 != null) {
            e_2.setHint(hint);
        }
    }
}
