/*
 * Provides a scrollable form for one streaming destination: title, server, stream key and SRT
 * options. initViews inflates the layout, fills the mode and key-length spinners and starts
 * watching the server field. From then on, every change to that text runs updateForUrl, which
 * switches the form between its SRT and non-SRT states. openEditor in LivePushListActivity writes
 * into the public fields, and buildEntry reads them back into a StreamEntry.
 */
package com.gallalio.android.usbcamera;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatSpinner;

import app.ui.CameraUtils;
import app.ui.StreamEntry;

import com.google.android.material.textfield.TextInputLayout;
import com.gallalio.android.usbcamerapro.R;

import listener.CheckedChangeListener;

public class LiveUrlEditorView extends ScrollView implements TextWatcher {
    public View rootView;
    public EditText titleEdit, serverEdit, streamKeyEdit;
    public AppCompatSpinner modeSpinner;
    public EditText latencyEdit, lossMaxTtlEdit;
    public EditText maxBwEdit, overheadBwEdit;
    public AppCompatSpinner pbkeylenSpinner;
    public EditText passphraseEdit;
    public TextInputLayout streamKeyLayout;
    public CheckBox moreOptionsCheckBox;
    public View srtOptionsView;

    /**
     * Order matters here: openEditor and buildEntry both map spinner positions to these arrays by
     * index.
     */
    public static final String[] SRT_MODES = { "caller", "listener", "rendezvous" };
    public static final String[] PBKEYLEN_VALUES = { "16", "24", "32" };

    public LiveUrlEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public LiveUrlEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LiveUrlEditorView(Context context) {
        super(context);
        initViews();
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    public final void updateForUrl(final String url) {
        if (url.toLowerCase().startsWith("srt:")) {
            if (!moreOptionsCheckBox.isEnabled()) {
                moreOptionsCheckBox.setEnabled(true);
                srtOptionsView.setVisibility(moreOptionsCheckBox.isChecked() ? VISIBLE : GONE);
                streamKeyLayout.setHint(streamKeyLayout.getResources().getText(R.string.stream_id_opt));
            }
        }
        else if (moreOptionsCheckBox.isEnabled()) {
            // Leaving SRT hides the options whatever the checkbox says, but the checked state is
            // kept for when the URL becomes SRT again.
            moreOptionsCheckBox.setEnabled(false);
            srtOptionsView.setVisibility(GONE);
            streamKeyLayout.setHint(streamKeyLayout.getResources().getText(R.string.stream_key_opt));
        }
    }

    @Override
    public final void afterTextChanged(Editable s) {
        updateForUrl(s.toString());
    }

    /**
     * Returns null and moves focus to the server field when the built URL fails
     * CameraUtils.isValidUrl, so callers have to check the result.
     */
    public final StreamEntry buildEntry() {
        final StreamEntry entry = new StreamEntry();

        entry.title = titleEdit.getText().toString();
        entry.server = serverEdit.getText().toString();
        entry.streamKey = streamKeyEdit.getText().toString();

        final int modeSelIdx = modeSpinner.getSelectedItemPosition();
        // Guards against the -1 position when nothing is selected; srtMode then keeps the
        // StreamEntry default.
        if (modeSelIdx >= 0 && modeSelIdx < 3) {
            entry.srtMode = SRT_MODES[modeSelIdx];
        }

        // Empty or non-numeric text gives -1, the same marker parseStreams uses for an absent
        // value, so both "" and "abc" store -1.
        long latency;
        try {
            latency = Long.parseLong(latencyEdit.getText().toString());
        } catch (Exception e) {
            latency = -1L;
        }
        entry.srtLatency = latency;
        // The 0 passed here is the same default parseStreams uses for loss TTL, and overhead below
        // uses -1 the same way.
        entry.srtLossMaxTtl = CameraUtils.parseIntOr(0, lossMaxTtlEdit.getText().toString());

        long maxBw = -1L;
        try {
            maxBw = Long.parseLong(maxBwEdit.getText().toString());
        } catch (Exception ignored) {
        }
        entry.srtMaxBw = maxBw;
        entry.srtOverheadBw = CameraUtils.parseIntOr(-1, overheadBwEdit.getText().toString());

        // Position 0, shown as 16, is stored as -1, so only 24 and 32 are written out explicitly.
        entry.srtPbkeyLen = -1;
        if (pbkeylenSpinner.getSelectedItemPosition() == 1) {
            entry.srtPbkeyLen = 24;
        }
        else if (pbkeylenSpinner.getSelectedItemPosition() == 2) {
            entry.srtPbkeyLen = 32;
        }

        entry.srtPassphrase = passphraseEdit.getText().toString();

        entry.url = CameraUtils.buildUrl(entry);
        if (!CameraUtils.isValidUrl(entry.url)) {
            serverEdit.requestFocus();
            return null;
        }

        return entry;
    }

    public final void initViews() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_editor_rtmp, this);

        srtOptionsView = rootView.findViewById(R.id.ll_srt_options);
        titleEdit = (EditText) rootView.findViewById(R.id.editTextTitle);
        serverEdit = (EditText) rootView.findViewById(R.id.editTextLiveServer);
        streamKeyEdit = (EditText) rootView.findViewById(R.id.editTextLiveStreamKey);
        streamKeyLayout = (TextInputLayout) rootView.findViewById(R.id.textInputLayoutLiveStreamKey);
        latencyEdit = (EditText) rootView.findViewById(R.id.editTextSrtLatency);
        lossMaxTtlEdit = (EditText) rootView.findViewById(R.id.editTextSrtLossmaxttl);
        maxBwEdit = (EditText) rootView.findViewById(R.id.editTextSrtMaxbw);
        overheadBwEdit = (EditText) rootView.findViewById(R.id.editTextSrtOheadbw);
        passphraseEdit = (EditText) rootView.findViewById(R.id.editTextSrtPassphrase);
        moreOptionsCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_more_options);

        moreOptionsCheckBox.setOnCheckedChangeListener(new CheckedChangeListener(this, 1));

        final ArrayAdapter modeAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, SRT_MODES);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final ArrayAdapter pbkeylenAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, PBKEYLEN_VALUES);
        pbkeylenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        modeSpinner = (AppCompatSpinner) rootView.findViewById(R.id.sp_mode);
        modeSpinner.setAdapter(modeAdapter);
        modeSpinner.setSelection(0);

        pbkeylenSpinner = (AppCompatSpinner) rootView.findViewById(R.id.sp_pbkeylen);
        pbkeylenSpinner.setAdapter(pbkeylenAdapter);
        pbkeylenSpinner.setSelection(0);

        // Runs before the watcher is attached and puts the form into the non-SRT state if the
        // layout's checkbox starts out enabled.
        updateForUrl("");

        // Attached last, so later setText calls, such as openEditor filling in the server, also
        // run updateForUrl and enable the SRT options for srt: servers.
        serverEdit.addTextChangedListener(this);
    }
}
