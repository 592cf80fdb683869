/*
 * Presents video standard, input and deinterlace spinners filled from string arrays. Choices in
 * the input and deinterlace spinners go to the EasyCap held by the USBCameraService in serviceRef;
 * standardSpinner has no listener here. The caller sets serviceRef, which is held weakly. Until it
 * is set, or once the service or its EasyCap is gone, selections are dropped.
 */
package com.gallalio.android.usbcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;

import com.gallalio.android.EasyCap.EasyCap;
import com.gallalio.android.usbcamerapro.R;

import java.lang.ref.WeakReference;

/**
 * Easycap setting view
 */
public class EasyCapSettingsView  extends LinearLayout implements AdapterView.OnItemSelectedListener {

    /**
     * Camera service reference
     */
    public WeakReference serviceRef;

    /**
     * spinner
     */
    public AppCompatSpinner standardSpinner, inputSpinner, deinterlaceSpinner;

    /**
     * inflate layout and set up spinners
     */
    public final void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.dialog_easycap_settings, this);
        standardSpinner = (AppCompatSpinner)findViewById(R.id.sp_standard);
        inputSpinner = (AppCompatSpinner)findViewById(R.id.sp_input);
        deinterlaceSpinner = (AppCompatSpinner)findViewById(R.id.sp_deinterlace);

        // Each array's order defines the positions: the index of an entry is the index passed to
        // EasyCap.
        final String[] norms = getResources().getStringArray(R.array.list_norms);
        final String[] inputs = getResources().getStringArray(R.array.list_inputs_title);
        final String[] deinterlaces = getResources().getStringArray(R.array.list_deinterlace_title);
        final ArrayAdapter<String> normsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, norms);
        // Each adapter uses one layout for the closed spinner and another for its dropdown rows.
        normsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final ArrayAdapter<String> inputsAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, inputs);
        inputsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final ArrayAdapter<String> deinterlacesAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, deinterlaces);
        deinterlacesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        standardSpinner.setAdapter(normsAdapter);
        inputSpinner.setAdapter(inputsAdapter);
        deinterlaceSpinner.setAdapter(deinterlacesAdapter);

        // Each spinner starts at its first entry.
        standardSpinner.setSelection(0);
        inputSpinner.setSelection(0);
        deinterlaceSpinner.setSelection(0);
        inputSpinner.setOnItemSelectedListener(this);
        deinterlaceSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Easycap setting view
     * @param context context
     * @param attrs attrs
     */
    public EasyCapSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Easycap setting view
     * @param context context
     * @param attrs attrs
     * @param defStyleAttr style attr
     */
    public EasyCapSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * item selected callback
     * @param parent parent
     * @param view view
     * @param position position
     * @param id id
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The selection is dropped without error if there is no reference, the service has been
        // collected, or it has no EasyCap.
        if (this.serviceRef != null) {
            // The referent must be a USBCameraService; anything else makes this cast throw
            // ClassCastException.
            USBCameraService service = ((USBCameraService)this.serviceRef.get());
            if (service == null) return;
            EasyCap cap = service.easyCap;
            if (cap == null) return;
            // The position is passed straight through: choosing the third input entry calls
            // setInputIndex(2).
            if (parent == inputSpinner) cap.setInputIndex(position);
            else if (parent == deinterlaceSpinner) cap.setDeinterlaceType(position);
        }
    }

    /**
     * item not selected callback
     * @param parent parent
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent) { }
}
