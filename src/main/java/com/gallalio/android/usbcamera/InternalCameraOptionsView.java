/*
 * Builds a panel of picture-in-picture overlay settings by inflating a layout into this
 * LinearLayout and keeping public references to its controls. Every constructor runs initViews, so
 * the controls exist before any caller reads them. While a seek bar moves, its label is rewritten
 * to show the value as a percentage. fillSettings later copies the current selections into a
 * PipOverlay.
 */
package com.gallalio.android.usbcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import app.http.PipOverlay;

import com.gallalio.android.usbcamerapro.R;

public class InternalCameraOptionsView extends LinearLayout implements SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener {
    public TextView sizeLabel, paddingLabel, opacityLabel;
    public SwitchCompat screenSwitch;
    public AppCompatSpinner cameraSpinner, positionSpinner, overlayQualitySpinner, rotateSpinner;
    public AppCompatSeekBar pipWidthSeekBar, paddingSeekBar, opacitySeekBar;
    public CheckBox keepOnBackgroundCheckBox;

    public InternalCameraOptionsView(MainActivity context) {
        super(context);
        initViews();
    }

    public InternalCameraOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InternalCameraOptionsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Must run once for each instance before any public field is used. Inflating with this as the
     * root attaches the layout's children here, so a second call would add another copy of them.
     */
    public final void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.dialog_internal_camera_options, this);

        sizeLabel = findViewById(R.id.tv_pip_size);
        paddingLabel = findViewById(R.id.tv_pip_padding);
        opacityLabel = findViewById(R.id.tv_ui_opacity);
        screenSwitch = findViewById(R.id.sw_screen);
        cameraSpinner = findViewById(R.id.sp_camera);
        positionSpinner = findViewById(R.id.sp_position);
        overlayQualitySpinner = findViewById(R.id.sp_overlay_quality);
        rotateSpinner = findViewById(R.id.sp_rotate);
        pipWidthSeekBar = findViewById(R.id.sb_pip_w_percent);
        paddingSeekBar = findViewById(R.id.sb_pip_padding_percent);
        opacitySeekBar = findViewById(R.id.sb_ui_opacity_percent);
        keepOnBackgroundCheckBox = findViewById(R.id.cb_keep_on_background);

        // Listeners are attached only after every lookup, so the callbacks can rely on the label
        // fields already being set.
        cameraSpinner.setOnItemSelectedListener(this);
        pipWidthSeekBar.setOnSeekBarChangeListener(this);
        paddingSeekBar.setOnSeekBarChangeListener(this);
        opacitySeekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Spinner values are written as positions, not item values, so what each number means to the
     * overlay follows the order of items in the layout's spinners. A spinner with nothing selected
     * gives -1. Seek bar progress is copied unchanged, so a width bar at 35 sets sizePercent to
     * 35.
     */
    public final void fillSettings(PipOverlay pipOverlay) {
        pipOverlay.positionMode = positionSpinner.getSelectedItemPosition();
        pipOverlay.quality = overlayQualitySpinner.getSelectedItemPosition();
        pipOverlay.rotation = rotateSpinner.getSelectedItemPosition();
        pipOverlay.sizePercent = pipWidthSeekBar.getProgress();
        pipOverlay.marginPercent = paddingSeekBar.getProgress();
        pipOverlay.uiOpacity = opacitySeekBar.getProgress();
        pipOverlay.keepOnBackground = keepOnBackgroundCheckBox.isChecked();
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // All three bars share this listener, so the view id picks the label, and a bar with any
        // other id changes nothing. For example, the padding bar at 8 shows the pip_padding string
        // followed by " (8%)". The callback also fires for setProgress calls made in code, so the
        // labels follow programmatic values too.
        int seekbarId = seekBar.getId();
        if (seekbarId == R.id.sb_pip_w_percent) {
            sizeLabel.setText(getContext().getString(R.string.pip_size) + " (" + seekBar.getProgress() + "%)");
        }
        else if (seekbarId == R.id.sb_pip_padding_percent) {
            paddingLabel.setText(getContext().getString(R.string.pip_padding) + " (" + seekBar.getProgress() + "%)");
        }
        else if (seekbarId == R.id.sb_ui_opacity_percent) {
            opacityLabel.setText(getContext().getString(R.string.overlay_ui_opacity) + " (" + seekBar.getProgress() + "%)");
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {

    }
}
