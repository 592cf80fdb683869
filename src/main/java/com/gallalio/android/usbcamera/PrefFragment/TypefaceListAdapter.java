/*
 * Supplies rows for a single-choice font dialog. Each font family name is drawn in its own
 * typeface using the given style, and the row equal to the current selection is checked.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

public final class TypefaceListAdapter extends ArrayAdapter<String> {
    public final Context context;
    public final String selectedItem;
    public final int textStyle;

    /**
     * The first context goes to ArrayAdapter, and appContext is kept for inflating rows. fontNames
     * backs the list.
     */
    public TypefaceListAdapter(Context context, String[] fontNames, Context appContext,
                               int typefaceStyle, String selectedPreference) {
        super(context, android.R.layout.select_dialog_singlechoice, fontNames);
        this.context = appContext;
        this.textStyle = typefaceStyle;
        this.selectedItem = selectedPreference;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows are reused, and new ones use the same single-choice layout given to the
        // superclass.
        if (view == null) {
            view = ((LayoutInflater) this.context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    android.R.layout.select_dialog_singlechoice, parent, false);
        }
        String itemText = getItem(position);
        // A null entry returns the row unchanged, keeping whatever text and check state a recycled
        // row had.
        if (itemText != null) {
            // An unknown family name may still return a fallback family. Only a null result is
            // replaced with Typeface.DEFAULT.
            Typeface typeface = Typeface.create(itemText, this.textStyle);
            if (typeface == null) {
                typeface = Typeface.DEFAULT;
            }

            CheckedTextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);
            // The match is exact and case-sensitive, so a null selectedItem leaves every row
            // unchecked.
            textView.setChecked(itemText.equals(this.selectedItem));
            textView.setText(itemText);
            textView.setTypeface(typeface);
        }
        return view;
    }
}
