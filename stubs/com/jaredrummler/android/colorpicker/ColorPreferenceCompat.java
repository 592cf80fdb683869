package com.jaredrummler.android.colorpicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.Preference;

/**
 * Stand-in for the jaredrummler colorpicker's ColorPreferenceCompat: an androidx Preference (a
 * framework preference row) that stores an ARGB int (persistInt) and shows it as a swatch in the
 * widget frame. A click opens a framework AlertDialog where the colour is entered as #AARRGGBB or
 * #RRGGBB; as in the library, a picked colour is stored first and then handed to the change
 * listener.
 */
public class ColorPreferenceCompat extends Preference {
    private int color = Color.BLACK;

    public ColorPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        final EditText editText = new EditText(mContext);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setSingleLine(true);
        editText.setText(String.format("#%08X", color));
        showEditDialog(editText, (dialog, which) -> {
            final int picked;
            try {
                picked = Color.parseColor(editText.getText().toString().trim());
            } catch (IllegalArgumentException e) {
                Toast.makeText(mContext, editText.getText(), Toast.LENGTH_SHORT).show();
                return;
            }
            saveValue(picked);
        });
    }

    private void saveValue(int newColor) {
        color = newColor;
        persistInt(color);
        notifyChanged();
        callChangeListener(color);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        final View view = super.onCreateView(parent);
        final ViewGroup widgetFrame = view.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null) {
            final int size = Math.round(32 * mContext.getResources().getDisplayMetrics().density);
            widgetFrame.addView(new View(mContext), new ViewGroup.LayoutParams(size, size));
            widgetFrame.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        final ViewGroup widgetFrame = view.findViewById(android.R.id.widget_frame);
        if (widgetFrame != null && widgetFrame.getChildCount() > 0) {
            widgetFrame.getChildAt(0).setBackgroundColor(color);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        // The XML gives the colour as text ("#FFFFFFFF"), which TypedArray.getInteger cannot read.
        final String value = array.getString(index);
        return value != null && value.startsWith("#") ? Color.parseColor(value) : array.getInteger(index, Color.BLACK);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            color = getPersistedInt(color);
        } else {
            color = (Integer) defaultValue;
            persistInt(color);
        }
    }
}
