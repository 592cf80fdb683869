/*
 * Inflates the audio format dialog layout into itself and exposes its bit, sample rate and channel
 * spinners. It sets no adapters or listeners, so the caller fills the spinners and reads their
 * choices.
 */
package com.gallalio.android.usbcamera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatSpinner;

import com.gallalio.android.usbcamerapro.R;

public class AudioFormatView extends LinearLayout {
    public AppCompatSpinner bitSpinner, sampleRateSpinner, channelSpinner;

    /**
     * Both constructors call this, so the spinner fields are set as soon as the view is built from
     * XML.
     */
    public final void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.dialog_audio_format, this);
        bitSpinner = (AppCompatSpinner)findViewById(R.id.sp_bit);
        sampleRateSpinner = (AppCompatSpinner)findViewById(R.id.sp_sample_rate);
        channelSpinner = (AppCompatSpinner)findViewById(R.id.sp_channel);
    }

    public AudioFormatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AudioFormatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
