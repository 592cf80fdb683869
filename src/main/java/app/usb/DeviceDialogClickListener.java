/*
 * Handles every button and row click of the USB device picker; the mode given by the dialog picks
 * the branch. A row click either has the host's camera service open the chosen device or, when the
 * device has several sub-devices, shows a second single-choice dialog. The neutral modes reopen
 * the picker with its device filter flipped, carrying over the current selection.
 */
package app.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;

import com.gallalio.android.usbcamera.MainActivity;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.ui.ChoiceClickListener;

public final class DeviceDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Mode 0 is the cancel button and 1 a list row. Mode 2 is the neutral button when
     * showAllDevices is set, and any other value is the neutral button otherwise.
     */
    public final int mode;
    public final UsbDeviceDialog dialog;

    public DeviceDialogClickListener(UsbDeviceDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Arrow cases do not fall through, so each click runs exactly one branch.
        switch (this.mode) {
            case 0 -> {
                // Clears the host's dialogReference so it stops pointing at the closed dialog.
                Activity activity = dialog.getActivity();
                if (activity instanceof HostActivity)
                    ((MainActivity) activity).dialogReference = null;
            }

            case 1 -> {
                // which is the list position; the adapter returns null for out-of-range positions,
                // and then nothing happens and the dialog stays open.
                UsbDevice device = dialog.adapter.getItem(which);
                if (device != null) {
                    Activity activity = dialog.getActivity();
                    if (activity instanceof HostActivity) { // MainActivity
                        MainActivity hostActivity = (MainActivity) activity;
                        hostActivity.dialogReference = null;

                        final USBCameraService service = hostActivity.cameraService;
                        if (service != null) {
                            // A device with no sub-devices, or with at most one sub-device name,
                            // is opened directly: the current camera is closed first, then a task
                            // carrying code 7 and the device is queued on the service.
                            if (!DeviceList.hasSubDevices(device)) {
                                service.closeCamera();
                                service.postCameraTask(new androidx.fragment.app.ArgActionRunnable(service, 7, device));
                            } else {
                                ArrayList<String> names = DeviceList.getSubDeviceNames(device);
                                if (names.size() <= 1) {
                                    service.closeCamera();
                                    service.postCameraTask(new androidx.fragment.app.ArgActionRunnable(service, 7, device));
                                } else {
                                    String[] nameArray = new String[names.size()];
                                    names.toArray(nameArray);
                                    // -1 leaves every choice unchecked; only when a camera is
                                    // already open is the stored selection for this device's key
                                    // preselected, defaulting to the first entry.
                                    int checked = -1;
                                    if (hostActivity.cameraService.cameraDevice != null) {
                                        checked = USBCameraService.deviceSelections.get(USBCameraService.getDeviceKey(device), 0);
                                    }
                                    hostActivity.showDialog(new AlertDialog.Builder(hostActivity)
                                            .setTitle(R.string.select_sub_device)
                                            .setSingleChoiceItems(nameArray, checked, new ChoiceClickListener(hostActivity, checked, device))
                                            .setPositiveButton(android.R.string.cancel, null)
                                            .create());
                                }
                            }
                        }
                    }
                    // Dismissed whenever a device was found, even if the host is not the expected
                    // activity or has no service.
                    dialogInterface.dismiss();
                }
            }

            case 2 -> {
                // Weak references may have been cleared, so only devices still alive are carried
                // over as the new dialog's selection.
                ArrayList<UsbDevice> devices = new ArrayList<>();
                for (WeakReference<UsbDevice> deviceRef : this.dialog.selectedRefs) {
                    UsbDevice d = deviceRef.get();
                    if (d != null) {
                        devices.add(d);
                    }
                }
                // Leaving the all-devices view reopens the picker with supported devices only.
                UsbDeviceDialog.show(this.dialog.getActivity(), false, devices);
            }
            default -> {
                ArrayList<UsbDevice> devices = new ArrayList<>();
                for (WeakReference<UsbDevice> deviceRef : this.dialog.selectedRefs) {
                    UsbDevice d = deviceRef.get();
                    if (d != null) {
                        devices.add(d);
                    }
                }
                // Otherwise the supported-only picker reopens listing all devices.
                UsbDeviceDialog.show(this.dialog.getActivity(), true, devices);
            }
        }
    }
}
