/*
 * Handles a newly attached USB device. Depending on the device, it loads firmware, pairs an audio
 * device with a video device, or opens a camera through one of three paths: a custom driver, a
 * SuperCamera for one vendor/product pair, or a generic UVCCamera. All state goes into the
 * USBCameraService held by the listener: video and audio weak references, preview size and format,
 * the camera objects and usbAudio. Once a camera is open, audio is attached by trying a remembered
 * device, then devices found for the camera, then every audio device, and the search stops at the
 * first one lacking permission. Paths that don't return early end by posting an action to the main
 * thread.
 */
package app.ui;

import android.hardware.usb.UsbDevice;

import com.gallalio.android.EasyCap.EasyCap;
import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.SuperCamera;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

import app.usb.UsbDeviceHandle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class UsbAttachTask implements Runnable {
    public final androidx.appcompat.app.UsbDeviceListener holder;
    public final UsbDeviceHandle usbInfo;
    public final UsbDevice device;
    public final boolean autoStartAudio;

    public UsbAttachTask(androidx.appcompat.app.UsbDeviceListener holder, UsbDeviceHandle usbInfo, UsbDevice device, boolean autoStartAudio) {
        this.holder = holder;
        this.usbInfo = usbInfo;
        this.device = device;
        this.autoStartAudio = autoStartAudio;
    }

    @Override
    public final void run() {
        ((USBCameraService) this.holder.service).beginAttach();
        int vendorId = this.usbInfo.getVendorId();
        int productId = this.usbInfo.getProductId();
        // EasyCap capture stick
        if (vendorId == 7304 && productId == 7) {
            EasyCap.loadFirmware(this.usbInfo);
            return;
        }
        // A device that is neither video nor audio ends here with a message, and nothing is
        // stored.
        if (!USBCameraService.isVideoDevice(this.device)) {
            if (!USBCameraService.isAudioDevice(this.device)) {
                USBCameraService service = (USBCameraService) this.holder.service;
                service.showMessage(1, service, service.getString(R.string.no_device));
                return;
            }
            // For an audio-only device, this device is stored in audioDeviceRef, but permission is
            // requested for a video device instead. The camera paths below read audioDeviceRef
            // when attaching audio.
            ArrayList<UsbDevice> deviceList = ((USBCameraService) this.holder.service).usbMonitor.getDeviceList();
            UsbDevice videoDevice = (UsbDevice) CameraUtils.getReferent(((USBCameraService) this.holder.service).videoDeviceRef);
            // The contains check keeps a referent that is still in memory but no longer attached
            // from being used.
            if (videoDevice != null && deviceList.contains(videoDevice)) {
                ((USBCameraService) this.holder.service).audioDeviceRef = new WeakReference<>(this.device);
                ((USBCameraService) this.holder.service).usbMonitor.requestPermission(videoDevice);
                return;
            }
            // With no usable remembered video device, the first video device in the monitor's list
            // order is chosen.
            for (UsbDevice candidate : deviceList) {
                if (USBCameraService.isVideoDevice(candidate)) {
                    ((USBCameraService) this.holder.service).audioDeviceRef = new WeakReference<>(this.device);
                    ((USBCameraService) this.holder.service).usbMonitor.requestPermission(candidate);
                    return;
                }
            }
            USBCameraService service = (USBCameraService) this.holder.service;
            service.showMessage(1, service, service.getString(R.string.no_video_devices));
            return;
        }
        // A secondary device is taken as the audio companion only if a non-custom-driver video
        // device is already known and any stored audio device really is an audio device. Otherwise
        // it falls through and is opened as a video device.
        if (USBCameraService.isSecondaryDevice(this.device)) {
            UsbDevice videoDevice = (UsbDevice) CameraUtils.getReferent(((USBCameraService) this.holder.service).videoDeviceRef);
            UsbDevice audioDevice = (UsbDevice) CameraUtils.getReferent(((USBCameraService) this.holder.service).audioDeviceRef);
            if (videoDevice != null && !USBCameraService.isCustomDriverDevice(videoDevice)
                    && (audioDevice == null || USBCameraService.isAudioDevice(audioDevice))) {
                ((USBCameraService) this.holder.service).audioDeviceRef = new WeakReference<>(this.device);
                ((USBCameraService) this.holder.service).usbMonitor.requestPermission(videoDevice);
                return;
            }
        }
        ((USBCameraService) this.holder.service).deviceInfo = USBCameraService.createDeviceInfo(this.device, this.usbInfo);
        ((USBCameraService) this.holder.service).videoDeviceRef = new WeakReference<>(this.device);
        if (USBCameraService.isCustomDriverDevice(this.device)) {
            USBCameraService service = (USBCameraService) this.holder.service;
            service.openCustomDriverDevice(this.usbInfo, this.device, (UsbDevice) CameraUtils.getReferent(service.audioDeviceRef));
            // On the custom-driver path, auto audio only looks at the first device found for this
            // camera, and only requests permission when it is missing. Nothing is opened here.
            if (this.autoStartAudio && ((USBCameraService) this.holder.service).usbAudio == null) {
                ArrayList<UsbDevice> audioDevices = ((USBCameraService) this.holder.service).findAudioDevices(this.device);
                if (!audioDevices.isEmpty()) {
                    UsbDevice audioDevice = audioDevices.get(0);
                    if (!((USBCameraService) this.holder.service).usbMonitor.hasPermission(audioDevice)) {
                        ((USBCameraService) this.holder.service).usbMonitor.requestPermission(audioDevice);
                    }
                }
            }
        } else {
            UsbDevice usbDevice = this.device;
            if (usbDevice.getVendorId() == 11491 && usbDevice.getProductId() == 14376) {
                try {
                    ((USBCameraService) this.holder.service).superCamera = new SuperCamera((USBCameraService) this.holder.service);
                    ((USBCameraService) this.holder.service).superCamera.open(this.usbInfo);
                } catch (Exception e) {
                    // If the SuperCamera constructor itself threw, release may fail. Any exception
                    // from release is swallowed, and the finally block still clears the field,
                    // reports the original message and shows it unless messages are suppressed.
                    try {
                        ((USBCameraService) this.holder.service).superCamera.release();
                    } catch (Exception unused) {
                        // the open failure is reported below either way
                    } finally {
                        USBCameraService service = (USBCameraService) this.holder.service;
                        service.superCamera = null;
                        String message = e.getMessage() + "\n" + service.getString(R.string.please_replug_the_device);
                        service.reportError(message, null);
                        if (!((USBCameraService) this.holder.service).suppressMessages) {
                            USBCameraService messageService = (USBCameraService) this.holder.service;
                            messageService.showMessage(1, messageService, message);
                        }
                    }
                    return;
                }
                USBCameraService service = (USBCameraService) this.holder.service;
                // The SuperCamera decides its own output size. The format is always MJPEG on this
                // path, and no saved or default size is consulted.
                service.previewWidth = service.superCamera.getOutputWidth();
                service.previewHeight = service.superCamera.getOutputHeight();
                service.previewFormat = UVCCamera.mjpegFormat;
                service.superCamera.setFrameCallback(service.frameCallback);
                service.superCamera.startPreview();
                String name = UVCCamera.formatName(service.previewFormat);
                service.showMessage(1, service, name + " " + service.previewWidth + "x" + service.previewHeight);
                if (this.holder.audioEnabled) {
                    UsbDevice audioDevice = (UsbDevice) CameraUtils.getReferent(service.audioDeviceRef);
                    if (audioDevice != null && service.usbMonitor.hasPermission(audioDevice)) {
                        service.openAudio(service.usbMonitor.openDevice(audioDevice), true);
                    }
                    // Auto audio runs only if the remembered audio device did not open. The loop
                    // stops after requesting permission for the first device lacking it, or at the
                    // first device whose open leaves usbAudio set.
                    if (this.autoStartAudio && service.usbAudio == null) {
                        ArrayList<UsbDevice> audioDevices = service.findAudioDevices(this.device);
                        if (audioDevices.isEmpty()) {
                            // If no audio device is found for this camera, every audio device the
                            // service lists is tried.
                            audioDevices = USBCameraService.listAudioDevices(service);
                        }
                        Iterator<UsbDevice> it = audioDevices.iterator();
                        while (it.hasNext()) {
                            UsbDevice next = it.next();
                            if (!service.usbMonitor.hasPermission(next)) {
                                service.usbMonitor.requestPermission(next);
                                break;
                            }
                            service.openAudio(service.usbMonitor.openDevice(next), true);
                            if (service.usbAudio != null) {
                                break;
                            }
                        }
                    }
                    if (service.usbAudio != null) {
                        service.showMessage(1, service, service.getString(R.string.external_usb_audio_input) + "\n" + service.getAudioDescription());
                    }
                }
            } else {
                ((USBCameraService) this.holder.service).uvcCamera = new UVCCamera((USBCameraService) this.holder.service);
                try {
                    ((USBCameraService) this.holder.service).uvcCamera.connect(this.usbInfo,
                            USBCameraService.deviceSelections.get(USBCameraService.getDeviceKey(this.device), 0));
                    USBCameraService service = (USBCameraService) this.holder.service;
                    UVCCamera camera = service.uvcCamera;
                    if (camera != null) {
                        // The sizes are sorted in place with sizeComparator and kept in
                        // supportedSizes for later use.
                        Collections.sort(service.supportedSizes = camera.getSizes(-1), USBCameraService.sizeComparator);
                    }
                    // Size precedence: a saved size first, then the camera's default, then 640x480
                    // MJPEG with a frame interval of 0.
                    Size savedSize = service.getSavedSize();
                    if (savedSize != null) {
                        service.previewWidth = savedSize.width;
                        service.previewHeight = savedSize.height;
                        service.previewFormat = savedSize.format;
                        service.frameInterval = savedSize.frameInterval;
                    } else {
                        Size defaultSize = service.uvcCamera.getDefaultSize();
                        if (defaultSize != null) {
                            service.previewWidth = defaultSize.width;
                            service.previewHeight = defaultSize.height;
                            service.previewFormat = defaultSize.format;
                            service.frameInterval = defaultSize.frameInterval;
                        } else {
                            service.previewWidth = 640;
                            service.previewHeight = 480;
                            service.previewFormat = UVCCamera.mjpegFormat;
                            service.frameInterval = 0L;
                        }
                    }
                    // If the chosen format can't be applied, the descriptions are read before
                    // close because the camera is nulled right after. The return skips the final
                    // main-thread post.
                    if (!service.applyPreviewFormat()) {
                        String descriptions = service.uvcCamera.getDescriptions();
                        service.uvcCamera.close();
                        service.uvcCamera = null;
                        service.reportError(service.getString(R.string.uvc_error_apply_format_and_resolution2), descriptions);
                        if (!service.suppressMessages) {
                            service.showMessage(1, service, service.getString(R.string.uvc_error_apply_format_and_resolution2));
                        }
                        return;
                    }
                } catch (Exception e) {
                    // uvcCamera was assigned before the try, so close acts on the camera that
                    // failed. Unlike the format failure above, this path does not return:
                    // uvcCamera is null, so the block below is skipped, but the main-thread post
                    // still runs.
                    try {
                        ((USBCameraService) this.holder.service).uvcCamera.close();
                    } catch (Exception unused) {
                        // the open failure is reported below either way
                    } finally {
                        USBCameraService service = (USBCameraService) this.holder.service;
                        service.uvcCamera = null;
                        service.onCameraReleased();
                        String message = e.getMessage() + "\n" + service.getString(R.string.please_replug_the_device);
                        service.reportError(message, null);
                        if (!((USBCameraService) this.holder.service).suppressMessages) {
                            USBCameraService messageService = (USBCameraService) this.holder.service;
                            messageService.showMessage(1, messageService, message);
                        }
                    }
                }
                USBCameraService service = (USBCameraService) this.holder.service;
                // Reached with a camera only when connect and applyPreviewFormat both succeeded.
                if (service.uvcCamera != null) {
                    if (this.holder.audioEnabled) {
                        ArrayList<UsbDevice> audioDevices = null;
                        if (this.autoStartAudio) {
                            // With auto start, the remembered audio device is tried first. Then
                            // devices found for this camera are tried, stopping at the first one
                            // that needs permission or opens successfully.
                            UsbDevice audioDevice = (UsbDevice) CameraUtils.getReferent(service.audioDeviceRef);
                            if (audioDevice != null) {
                                service.openAudio(service.usbMonitor.openDevice(audioDevice), true);
                            }
                            if (service.usbAudio == null) {
                                audioDevices = service.findAudioDevices(this.device);
                                for (UsbDevice candidate : audioDevices) {
                                    if (!service.usbMonitor.hasPermission(candidate)) {
                                        service.usbMonitor.requestPermission(candidate);
                                        break;
                                    }
                                    service.openAudio(service.usbMonitor.openDevice(candidate), true);
                                    if (service.usbAudio != null) {
                                        break;
                                    }
                                }
                            }
                        }
                        // Fallback chain: the camera's own USB handle is tried first as built-in
                        // audio, then the remembered audio device, then devices found for the
                        // camera, then every audio device. When both lists are empty, a status
                        // broadcast is sent instead.
                        if (service.usbAudio == null) {
                            service.openAudio(this.usbInfo, false);
                            if (service.usbAudio == null) {
                                UsbDevice audioDevice = (UsbDevice) CameraUtils.getReferent(service.audioDeviceRef);
                                if (audioDevice != null) {
                                    service.openAudio(service.usbMonitor.openDevice(audioDevice), true);
                                }
                                if (service.usbAudio == null) {
                                    // The list from the auto-start search is reused when it
                                    // exists, so findAudioDevices is called at most once.
                                    if (audioDevices == null) {
                                        audioDevices = service.findAudioDevices(this.device);
                                    }
                                    if (audioDevices.isEmpty()) {
                                        audioDevices = USBCameraService.listAudioDevices(service);
                                    }
                                    if (!audioDevices.isEmpty()) {
                                        Iterator<UsbDevice> it = audioDevices.iterator();
                                        while (it.hasNext()) {
                                            UsbDevice next = it.next();
                                            if (!service.usbMonitor.hasPermission(next)) {
                                                service.usbMonitor.requestPermission(next);
                                                break;
                                            }
                                            service.openAudio(service.usbMonitor.openDevice(next), true);
                                            if (service.usbAudio != null) {
                                                // Only this fallback loop stores the device it
                                                // opened in audioDeviceRef.
                                                service.audioDeviceRef = new WeakReference<>(next);
                                                break;
                                            }
                                        }
                                    } else {
                                        service.sendStatusBroadcast(33);
                                    }
                                }
                            }
                        }
                        if (service.usbAudio != null) {
                            UsbDevice cameraDevice = service.uvcCamera.getUsbDevice();
                            if (cameraDevice != null) {
                                // Audio counts as built-in when the audio object's device equals
                                // the camera's device. Otherwise it is reported as external.
                                service.showMessage(1, service, service.getString(cameraDevice.equals(service.usbAudio.getDevice()) ? R.string.uvc_built_in_audio_input : R.string.external_usb_audio_input) + "\n" + service.getAudioDescription());
                            }
                        }
                    } else {
                        service.showMessage(1, service, service.getString(R.string.usb_audio_disabled));
                    }
                    service.onCameraOpened();
                    try {
                        // The prompt shows only for a parsed version strictly between 2.0 and 3.0.
                        // For example, "2.1" shows it, while "2.0" and "3.0" don't. An unparsable
                        // or missing value throws and only skips the prompt.
                        if (Float.parseFloat(this.usbInfo.deviceInfo.usbVersion) > 2.0f) {
                            if (Float.parseFloat(this.usbInfo.deviceInfo.usbVersion) < 3.0f) {
                                service.showMessage(1, service, service.getString(R.string.usb_3_prompt));
                            }
                        }
                    } catch (Exception unused) {
                        // an unreadable USB version only skips the prompt
                    }
                    // The preview is updated with the values chosen above only after audio setup
                    // and onCameraOpened have run.
                    service.updatePreviewFormat(service.frameInterval, service.previewWidth, service.previewHeight, service.previewFormat);
                    service.sendStatusBroadcast(36);
                }
            }
        }
        ((USBCameraService) this.holder.service).runOnMainThread(new androidx.activity.ActionRunnable(28, this));
    }
}
