/*
 * Provides a dialog body with three sliders whose positions become mix gains on the bound
 * USBCameraService: the USB audio, built-in microphone and audio output shares. The view listens
 * to all three seek bars. On each user drag it writes progress/100 into the matching service field
 * and updates that slider's percentage label. MainActivity.showMixVolume sets serviceRef and the
 * starting positions and labels after constructing it.
 */
package com.gallalio.android.usbcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.gallalio.android.usbcamerapro.R;

import java.lang.ref.WeakReference;

import app.ui.CameraUtils;

public class MixVolumeView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    public TextView usbAudioLabel;
    public TextView usbAudioVolText;
    public TextView builtInMicVolText;
    public TextView audioOutputVolText;
    public AppCompatSeekBar usbAudioSeekBar;
    public AppCompatSeekBar builtInMicSeekBar;
    public AppCompatSeekBar audioOutputSeekBar;
    /**
     * When getReferent yields null for this reference, a drag changes nothing, the label included.
     */
    public WeakReference serviceRef;

    public MixVolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews();
    }

    public MixVolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews();
    }

    /**
     * Both constructors run this, inflating the layout into this view itself before the child
     * lookups.
     */
    public final void initViews() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_mix_volume, this);
        this.usbAudioLabel = (TextView)this.findViewById(R.id.tv_usb_audio);
        this.usbAudioVolText = (TextView)this.findViewById(R.id.tv_usb_audio_vol);
        this.builtInMicVolText = (TextView)this.findViewById(R.id.tv_built_in_mic_vol);
        this.audioOutputVolText = (TextView)this.findViewById(R.id.tv_audio_output_vol);
        this.usbAudioSeekBar = (AppCompatSeekBar)this.findViewById(R.id.sb_usb_audio);
        this.builtInMicSeekBar = (AppCompatSeekBar)this.findViewById(R.id.sb_built_in_mic);
        this.audioOutputSeekBar = (AppCompatSeekBar)this.findViewById(R.id.sb_audio_output);
        this.usbAudioSeekBar.setOnSeekBarChangeListener(this);
        this.builtInMicSeekBar.setOnSeekBarChangeListener(this);
        this.audioOutputSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls arrive with fromUser false and are ignored, which is why
        // the caller sets the initial labels itself.
        if (fromUser) {
            USBCameraService service;
            if ((service = (USBCameraService)CameraUtils.getReferent(this.serviceRef)) != null) {
                // Progress 75 becomes a gain of 0.75; the upper bound depends on the seek bar's
                // max.
                float volume = 1.0F * (float)progress / 100.0F;
                StringBuilder builder;
                TextView volumeText;
                // Bars are matched by view id; a bar with any other id updates nothing.
                if (seekBar.getId() == R.id.sb_usb_audio) {
                    service.usbAudioMixVolume = volume;
                    volumeText = this.usbAudioVolText;
                    builder = new StringBuilder();
                    volumeText.setText(builder.append(progress).append("%").toString());
                } else if (seekBar.getId() == R.id.sb_built_in_mic) {
                    service.builtInMicMixVolume = volume;
                    volumeText = this.builtInMicVolText;
                    builder = new StringBuilder();
                    volumeText.setText(builder.append(progress).append("%").toString());
                } else if (seekBar.getId() == R.id.sb_audio_output) {
                    service.outputMixVolume = volume;
                    volumeText = this.audioOutputVolText;
                    builder = new StringBuilder();
                    volumeText.setText(builder.append(progress).append("%").toString());
                }

            }
        }
    }
}
