package com.gallalio.android.usbcamera;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamerapro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The video-size dialog's view (like AudioFormatView): a spinner of the UVC formats and sizes the
 * camera offers and one of the frame rates of the chosen size; getSelectedSize returns the chosen
 * size (format, width, height, frame interval) or null when nothing is chosen. The sizes are those
 * of the camera open in the service of the MainActivity this view is built with.
 */
public class VideoFormatView extends LinearLayout implements AdapterView.OnItemSelectedListener {
    public Spinner sizeSpinner, frameRateSpinner;
    /** The camera's sizes (USBCameraService.supportedSizes), in the sizeSpinner's order. */
    public List<Size> sizes = new ArrayList<>();
    /** Frame intervals (100 ns units) listed in frameRateSpinner, of the size at shownSize. */
    public long[] intervals = new long[0];
    public int shownSize = -1;

    public VideoFormatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoFormatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /** Builds the two spinners and fills them from the camera, with the size in use selected. */
    public final void init() {
        setOrientation(VERTICAL);
        final int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        sizeSpinner = addSpinner(getContext().getString(R.string.size));
        frameRateSpinner = addSpinner("Frame rate");

        Context context = getContext();
        while (!(context instanceof MainActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        final USBCameraService service = context instanceof MainActivity ? ((MainActivity) context).cameraService : null;
        Size current = null;
        if (service != null && service.uvcCamera != null && service.supportedSizes != null) {
            sizes = service.supportedSizes;
            current = service.uvcCamera.getCurrentSize();
        }

        final String[] names = new String[sizes.size()];
        int selected = 0;
        for (int i = 0; i < names.length; i++) {
            final Size size = sizes.get(i);
            names[i] = UVCCamera.formatName(size.format) + " " + size.width + "x" + size.height;
            if (current != null && current.format == size.format && current.width == size.width && current.height == size.height) {
                selected = i;
            }
        }
        sizeSpinner.setAdapter(newAdapter(names));
        if (names.length > 0) {
            sizeSpinner.setSelection(selected);
            showFrameRates(selected, current != null ? current.frameInterval : sizes.get(selected).frameInterval);
        }
        sizeSpinner.setOnItemSelectedListener(this);
    }

    public Size getSelectedSize() {
        final int position = sizeSpinner.getSelectedItemPosition();
        if (position < 0 || position >= sizes.size()) {
            return null;
        }
        final Size size = new Size(sizes.get(position));
        final int rate = frameRateSpinner.getSelectedItemPosition();
        // Until the size spinner's selection has been handled, the frame rates shown belong to
        // the previous size: the new size then keeps its own default interval.
        if (position == shownSize && rate >= 0 && rate < intervals.length) {
            size.frameInterval = intervals[rate];
        }
        return size;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position != shownSize) {
            showFrameRates(position, sizes.get(position).frameInterval);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }

    /** Lists the frame rates of the size at position, selecting the one of interval. */
    public final void showFrameRates(int position, long interval) {
        final Size size = sizes.get(position);
        intervals = size.frameIntervals != null && size.frameIntervals.length > 0 ? size.frameIntervals : new long[]{size.frameInterval};
        final String[] rates = new String[intervals.length];
        int selected = 0;
        for (int i = 0; i < intervals.length; i++) {
            // Same rate as Size.toString: 333333 (100 ns units) gives 30.0 FPS.
            rates[i] = intervals[i] > 0 ? 10000000000L / intervals[i] / 1000.0F / (size.interlaced ? 2 : 1) + " FPS" : "-";
            if (intervals[i] == interval) {
                selected = i;
            }
        }
        frameRateSpinner.setAdapter(newAdapter(rates));
        frameRateSpinner.setSelection(selected);
        shownSize = position;
    }

    private Spinner addSpinner(String label) {
        final TextView labelView = new TextView(getContext());
        labelView.setText(label);
        addView(labelView);
        final Spinner spinner = new Spinner(getContext());
        addView(spinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return spinner;
    }

    private ArrayAdapter<String> newAdapter(String[] items) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }
}
