/*
 * Device picker shown as a DialogFragment. show creates it and stores the filter flag and weak
 * references to the preselected devices before the fragment is shown; onAttach then snapshots the
 * device list from the host's camera service into an adapter, and onCreateDialog builds an
 * AlertDialog around that adapter with DeviceDialogClickListener handling every button and row.
 * Cancelling clears the host's dialogReference.
 */
package app.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import com.gallalio.android.usbcamera.MainActivity;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class UsbDeviceDialog extends DialogFragment implements DialogInterface {

    /**
     * Weak references let the selected devices be collected while the dialog is open; the list is
     * shared with the adapter, which draws the checked state from it.
     */
    public final ArrayList<WeakReference<UsbDevice>> selectedRefs;
    public UsbDeviceAdapter adapter;
    public DeviceList manager;
    public boolean showAllDevices;
    public UsbDeviceDialog() {
        this.selectedRefs = new ArrayList<>();
        this.showAllDevices = false;
    }

    @Override
    public final void cancel(){
        // Satisfies DialogInterface by dismissing the fragment.
        dismiss();
    }

    public static UsbDeviceDialog show(Activity activity, boolean showAllDevices, ArrayList selected) {
        if (activity != null) {
            UsbDeviceDialog dialog = new UsbDeviceDialog();
            // Returns null without showing anything when activity is null or showing throws;
            // showAllDevices and selectedRefs are set here, before show, because onAttach reads
            // them.
            dialog.setArguments(new Bundle());

            dialog.showAllDevices = showAllDevices;
            dialog.selectedRefs.clear();
            for (Iterator it = selected.iterator(); it.hasNext(); ) {
                dialog.selectedRefs.add(new WeakReference((UsbDevice) it.next()));
            }
            try {
                dialog.show(activity.getFragmentManager(), "d");
                return dialog;
            } catch(final Exception e){
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            if (activity instanceof HostActivity) {
                final USBCameraService service = ((MainActivity) activity).cameraService;
                this.manager = service != null ? service.usbMonitor : null;

                if (this.manager != null) {
                    ArrayList devices;
                    if (this.showAllDevices) {
                        // The all-devices list is copied while holding its lock, so the adapter
                        // gets a fixed snapshot that later changes to the manager's list don't
                        // affect.
                        synchronized (this.manager.allDevices) {
                            devices = new ArrayList(this.manager.allDevices);
                        }
                    } else {
                        devices = this.manager.getSupportedDevices();
                    }
                    // If the host is not the expected activity, has no service or monitor, or
                    // anything here throws, adapter stays null and onCreateDialog shows the
                    // no-device message.
                    this.adapter = new UsbDeviceAdapter(this, activity, devices, this.selectedRefs);
                }
            }
        } catch (final Exception e){}
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface){

        Activity activity = getActivity();
        if (activity instanceof HostActivity)
            ((MainActivity) activity).dialogReference = null;
        super.onCancel(dialogInterface);
    }

    @Override
    public final Dialog onCreateDialog(final Bundle bundle) {
        Activity activity = getActivity();
        if (activity == null)
            return null;
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.select);
            builder.setPositiveButton(android.R.string.cancel, new DeviceDialogClickListener(this, 0));
            UsbDeviceAdapter adapter = this.adapter;
            if (adapter != null && adapter.devices.size() != 0) {
                // No row starts checked (-1); the checked look comes from the adapter's radio
                // buttons instead.
                builder.setSingleChoiceItems(this.adapter, -1, new DeviceDialogClickListener(this, 1));
            } else {
                builder.setMessage(R.string.no_device);
            }

            if (this.showAllDevices) {
                builder.setNeutralButton(R.string.supported_devices, new DeviceDialogClickListener(this, 2));
            } else {
                builder.setNeutralButton(R.string.all_devices, new DeviceDialogClickListener(this, 3));
            }

            AlertDialog dialog = builder.create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            return dialog;
        }
    }
}
