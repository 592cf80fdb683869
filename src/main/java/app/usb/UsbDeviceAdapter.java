/*
 * Supplies rows for the device picker's single-choice list. Each row shows a display name, the
 * vendor and product IDs and the device path, coloured by whether the dialog's device manager
 * supports the device, and its radio button is checked when the device matches one of the dialog's
 * weakly held selections.
 */
package app.usb;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gallalio.android.usbcamerapro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class UsbDeviceAdapter extends BaseAdapter {

    public final UsbDeviceDialog dialog;
    /**
     * Untyped lists holding UsbDevice and WeakReference<UsbDevice>; selectedRefs is the dialog's
     * own list, so changes to it show on the next getView.
     */
    public final ArrayList devices;
    public final int unsupportedColor;
    public final int supportedColor;
    public final LayoutInflater inflater;
    public final List selectedRefs;
    public UsbDeviceAdapter(UsbDeviceDialog dialog, Activity activity, ArrayList devices, ArrayList selectedRefs) {
        // Fixed opaque ARGB colours: the first marks devices the manager reports as unsupported,
        // the second all others.
        this.unsupportedColor = Color.argb(255, 255, 196, 0);
        this.supportedColor = Color.argb(255, 76, 175, 80);
        this.dialog = dialog;
        this.inflater = LayoutInflater.from(activity);
        this.devices = devices;
        this.selectedRefs = selectedRefs;
    }

    @Override
    public final UsbDevice getItem(int i) {
        // Out-of-range positions give null instead of throwing, which both the row click handler
        // and getView check.
        if (i >= 0 && i < this.devices.size()) {
            return (UsbDevice) this.devices.get(i);
        }

        return null;
    }

    @Override
    public final int getCount() {
        return this.devices.size();
    }

    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = this.inflater.inflate(R.layout.listitem_device, viewGroup, false);
        }

        TextView nameText = (TextView) view.findViewById(android.R.id.text1);
        TextView idText = (TextView) view.findViewById(android.R.id.text2);
        TextView pathText = (TextView) view.findViewById(R.id.text3);

        UsbDevice device = this.getItem(i);
        if (device != null) {
            DeviceList manager = this.dialog.manager;
            String productName = null;
            UsbDeviceHandle handle;

            // The manager's handle name is used only for supported devices that have a handle;
            // otherwise the name reported by the device itself is shown.
            if (manager != null && manager.isSupported(device) && (handle = manager.getHandle(device)) != null) {
                productName = handle.deviceInfo.name;
            } else {
                productName = device.getProductName();
            }

            if (TextUtils.isEmpty(productName) || productName.trim().isEmpty()) {
                // Blank names fall back to the IDs as four-digit uppercase hex, e.g. vendor 0x1234
                // and product 0xAB give USB\VID_1234&PID_00AB.
                productName = String.format("USB\\VID_%04X&PID_%04X", device.getVendorId(), device.getProductId());
            }

            int color;
            nameText.setText(productName);
            idText.setText(String.format("VID_%04X&PID_%04X", device.getVendorId(), device.getProductId()));
            pathText.setText(device.getDeviceName());

            // A null manager counts as supported, so its rows get the supported colour.
            if (manager != null && !manager.isSupported(device)) {
                color = this.unsupportedColor;
                idText.setTextColor(color);
                pathText.setTextColor(color);
            } else {
                color = this.supportedColor;
                idText.setTextColor(color);
                pathText.setTextColor(color);
            }
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.radiobtn);
            // Cleared first because row views are recycled and may still hold another row's
            // checked state; the loop stops at the first reference equal to this device, and
            // cleared references never match.
            radioButton.setChecked(false);

            for(Object selectedRef : this.selectedRefs){
                WeakReference weakReference = (WeakReference) selectedRef;
                if (device.equals(weakReference.get())){
                    radioButton.setChecked(true);
                    return view;
                }
            }
        }

        return view;
    }
}
