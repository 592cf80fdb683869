/*
 * Applies the choice made in one of several dialogs, working on the activity's camera service. The
 * choice can be a new video size, a new audio format, starting or stopping a live push, opening
 * one of two USB devices, a QR share dialog for the stream server, or new EasyCap settings.
 * Changes to capture happen only when the service says it can reconfigure, and they then run as a
 * SizeChangeTask or CameraTask posted to the service; when it cannot, a toast tells the user why.
 * A missing service makes the size, audio and EasyCap cases do nothing.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.gallalio.android.USBVideo.Size;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.usbcamera.AudioFormatView;
import com.gallalio.android.usbcamera.EasyCapSettingsView;
import com.gallalio.android.usbcamera.MainActivity;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamera.VideoFormatView;
import com.gallalio.android.usbcamerapro.R;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import app.usb.UsbDeviceHandle;
import app.util.QrCodeUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener for several dialogs; mode fixes how first and second are cast. 0: format view and
 * size. 1: audio view and format. 2: entry list and connected URLs. 3: two device handles. 4: URL
 * list and button. Other values: EasyCap view and saved positions.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Object first;
    public final Object second;
    /**
     * Picks the branch in onClick, and so decides how first and second are cast; a mismatched
     * pairing fails with a ClassCastException at the click.
     */
    public final int mode;

    public DialogClickListener(MainActivity activity, Object first, Object second, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int item) {
        Size currentSize = null;
        switch (this.mode) {
            case 0: {
                VideoFormatView videoFormatView = (VideoFormatView) this.first;
                Size size = (Size) this.second;
                MainActivity mainActivity = this.activity;
                Size selectedSize = videoFormatView.getSelectedSize();
                // Nothing happens when no size is selected or the selected one equals the current
                // size, so pressing OK without a change is a no-op.
                if (selectedSize != null && !size.equals(selectedSize)) {
                    USBCameraService service = mainActivity.cameraService;
                    if (service == null) {
                        return;
                    }
                    // The posted task carries the selected width, height, format and frame
                    // interval, all four taken from the one selected Size.
                    if (service.canReconfigure()) {
                        USBCameraService taskService = mainActivity.cameraService;
                        int width = selectedSize.width;
                        int height = selectedSize.height;
                        int type = selectedSize.format;
                        long frameInterval = selectedSize.frameInterval;
                        taskService.postCameraTask(new SizeChangeTask(taskService, width, height, type, frameInterval));
                        return;
                    }
                    // When reconfiguring is refused, connected stream viewers get their own
                    // message; any other reason gets the generic cannot-change message.
                    CameraServer streamServer = mainActivity.cameraService.cameraServer;
                    if (streamServer != null && streamServer.hasViewers()) {
                        Toast.makeText(mainActivity, R.string.client_connected_cannot_control, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(mainActivity, R.string.cannot_change_size, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 1: {
                AudioFormatView audioFormatView = (AudioFormatView) this.first;
                AudioFormatSpec currentFormat = (AudioFormatSpec) this.second;
                MainActivity mainActivity = this.activity;
                // Spinner items are boxed Integers. A missing bit depth becomes 0, but a missing
                // sample rate or channel count leaves selectedFormat null.
                Integer selectedBits = (Integer) audioFormatView.bitSpinner.getSelectedItem();
                Integer selectedSampleRate = (Integer) audioFormatView.sampleRateSpinner.getSelectedItem();
                Integer selectedChannels = (Integer) audioFormatView.channelSpinner.getSelectedItem();
                AudioFormatSpec selectedFormat = null;
                if (selectedSampleRate != null && selectedChannels != null) {
                    if (selectedBits == null) {
                        selectedBits = 0;
                    }
                    selectedFormat = new AudioFormatSpec(selectedBits.intValue(), selectedSampleRate.intValue(), selectedChannels.intValue());
                }
                // An unchanged format returns early, e.g. current 16 bits, 44100 Hz, 2 channels
                // against the same selection. A null selection does not return here: it reaches
                // the reconfigure check, where it is dropped, or, when reconfiguring is refused,
                // still produces a toast.
                if (selectedFormat != null && currentFormat.channels == selectedFormat.channels && currentFormat.sampleRate == selectedFormat.sampleRate && currentFormat.bits == selectedFormat.bits) {
                    return;
                }
                USBCameraService service = mainActivity.cameraService;
                if (service == null) {
                    return;
                }
                if (service.canReconfigure()) {
                    if (selectedFormat != null) {
                        int channels = selectedFormat.channels;
                        int sampleRate = selectedFormat.sampleRate;
                        int bits = selectedFormat.bits;
                        USBCameraService cameraService = mainActivity.cameraService;
                        // The new format goes to the first source present, tried in order: UVC
                        // camera, camera device, network camera. With none of them, the choice is
                        // dropped.
                        UVCCamera camera = cameraService.uvcCamera;
                        if (camera != null) {
                            // With a UVC camera the audio change is carried by posting a
                            // SizeChangeTask with the current width, height, format and frame
                            // interval, so the video settings stay as they are. If the camera
                            // reports no current size, nothing changes, not even the audio fields.
                            currentSize = camera.getCurrentSize();
                            if (currentSize != null) {
                                USBCameraService audioService = mainActivity.cameraService;
                                // The three audio fields are stored on the service before
                                // setAudioFormat and before the task is posted; the other two
                                // branches keep the same order.
                                audioService.audioBits = bits;
                                audioService.audioSampleRate = sampleRate;
                                audioService.audioChannels = channels;
                                audioService.setAudioFormat(channels, bits, sampleRate);
                                USBCameraService taskService = mainActivity.cameraService;
                                int width = currentSize.width;
                                int height = currentSize.height;
                                int type = currentSize.format;
                                long frameInterval = currentSize.frameInterval;
                                taskService.postCameraTask(new SizeChangeTask(taskService, width, height, type, frameInterval));
                                return;
                            }
                            return;
                        }
                        // The camera device and network camera branches store the format the same
                        // way but post a CameraTask, with codes 15 and 0 respectively, instead of
                        // a size change.
                        if (cameraService.cameraDevice != null) {
                            cameraService.audioBits = bits;
                            cameraService.audioSampleRate = sampleRate;
                            cameraService.audioChannels = channels;
                            cameraService.setAudioFormat(channels, bits, sampleRate);
                            USBCameraService taskService = mainActivity.cameraService;
                            taskService.postCameraTask(new CameraTask(taskService, 15));
                            return;
                        }
                        if (cameraService.networkCamera != null) {
                            cameraService.audioBits = bits;
                            cameraService.audioSampleRate = sampleRate;
                            cameraService.audioChannels = channels;
                            cameraService.setAudioFormat(channels, bits, sampleRate);
                            USBCameraService taskService = mainActivity.cameraService;
                            taskService.postCameraTask(new CameraTask(taskService, 0));
                            return;
                        }
                        return;
                    }
                    return;
                }
                CameraServer streamServer = mainActivity.cameraService.cameraServer;
                // Unlike the size case, any connected client, not only a viewer, selects the
                // client-connected message here.
                if (streamServer != null && (streamServer.hasViewers() || streamServer.hasAnyClient())) {
                    Toast.makeText(mainActivity, R.string.client_connected_cannot_control, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mainActivity, R.string.cannot_change_size, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 2: {
                ArrayList streams = (ArrayList) this.first;
                ArrayList connectedUrls = (ArrayList) this.second;
                MainActivity mainActivity = this.activity;
                // item indexes the entry list. Invalid URLs are ignored.
                String pushUrl = CameraUtils.toPushUrl((StreamEntry) streams.get(item));
                if (CameraUtils.isValidUrl(pushUrl)) {
                    // An already connected URL is stopped rather than connected a second time.
                    if (connectedUrls.contains(pushUrl)) {
                        mainActivity.cameraService.stopLivePush(pushUrl);
                    } else {
                        // The close button is disabled before startRtmp is called; nothing in this
                        // listener enables it again.
                        mainActivity.closeButton.setEnabled(false);
                        Toast.makeText(mainActivity, R.string.connecting, Toast.LENGTH_SHORT).show();
                        mainActivity.cameraService.startRtmp(pushUrl);
                    }
                }
                return;
            }
            case 3: {
                UsbDeviceHandle cameraHandle = (UsbDeviceHandle) this.first;
                UsbDeviceHandle externalHandle = (UsbDeviceHandle) this.second;
                MainActivity mainActivity = this.activity;
                // item is the chosen row: 0 opens the first handle, 1 the second, and any other
                // index is ignored. Both calls pass true.
                if (item == 0) {
                    mainActivity.openDevice(cameraHandle, true);
                } else if (item == 1) {
                    mainActivity.openDevice(externalHandle, true);
                }
                return;
            }
            case 4: {
                ArrayList urls = (ArrayList) this.first;
                Button button = (Button) this.second;
                MainActivity mainActivity = this.activity;
                USBCameraService service = mainActivity.cameraService;
                if (service != null) {
                    CameraServer streamServer = service.cameraServer;
                    // The share dialog is built only while the stream server is running; otherwise
                    // the click does nothing.
                    if (streamServer != null && streamServer.running) {
                        String title = streamServer.pageTitle;
                        String url = (String) urls.get(item);
                        String user = streamServer.userName;
                        String password = streamServer.password;
                        // This listener is attached to the share dialog's Back button and is given
                        // the button passed in as second.
                        ActionClickListener actionClickListener = new ActionClickListener(0, button);
                        String shareText;
                        try {
                            // The QR payload is a JSON object with the page title, the chosen URL,
                            // the user name and the password; if building it throws, the bare URL
                            // is encoded instead.
                            JSONObject streamJson = new JSONObject();
                            streamJson.put("title", title);
                            streamJson.put("url", url);
                            streamJson.put("user", user);
                            streamJson.put("password", password);
                            shareText = streamJson.toString();
                        } catch (JSONException e) {
                            shareText = url;
                        }
                        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(mainActivity, com.serenegiant.common.R.style.Theme_AppCompat_Light_Dialog_Alert);
                        View inflate = LayoutInflater.from(contextThemeWrapper).inflate(R.layout.dialog_share, null);
                        ImageView imageView = (ImageView) inflate.findViewById(R.id.imageQR);
                        Bitmap bitmap;
                        try {
                            // The UTF-8 bytes are reread as ISO-8859-1, so each byte becomes one
                            // char. A non-ASCII character such as é, two bytes in UTF-8, reaches
                            // the encoder as two chars.
                            BitMatrix grid = QrCodeUtils.encodeQrCode(new String(shareText.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
                            int w = grid.getWidth();
                            int h = grid.getHeight();
                            // One int pixel per matrix cell, in row-major order: cell (x, y) lands
                            // at y * w + x, so in a 25 by 25 grid cell (3, 2) is index 53.
                            int[] pixels = new int[w * h];
                            for (int y = 0; y < h; y++) {
                                int offset = y * w;
                                for (int x = 0; x < w; x++) {
                                    // Set cells become opaque black (0xFF000000) and clear cells
                                    // opaque white (0xFFFFFFFF), as ARGB ints for Bitmap.
                                    pixels[offset + x] = grid.get(x, y) ? -16777216 : -1;
                                }
                            }
                            // RGB_565 keeps no alpha, which the two opaque colours do not need.
                            bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.RGB_565);
                        } catch (WriterException e) {
                            // When encoding fails, the image view gets a null bitmap and the
                            // dialog is still shown, with the URL as its title.
                            e.printStackTrace();
                            bitmap = null;
                        }
                        imageView.setImageBitmap(bitmap);
                        // OK only dismisses. Back runs the action listener, and the neutral button
                        // uses IntentLauncherClickListener mode 0.
                        new AlertDialog.Builder(contextThemeWrapper).setTitle(url).setPositiveButton(android.R.string.ok, null).setNegativeButton(R.string.back, actionClickListener).setNeutralButton(R.string.learn_more, new IntentLauncherClickListener(mainActivity, 0)).setView(inflate).create().show();
                    }
                }
                return;
            }
            default: {
                EasyCapSettingsView easyCapSettingsView = (EasyCapSettingsView) this.first;
                SparseIntArray sparseIntArray = (SparseIntArray) this.second;
                USBCameraService service = this.activity.cameraService;
                if (service == null) {
                    return;
                }
                // All three spinner positions are handed to the service first, whichever of them
                // changed.
                service.setEasyCapSettings(easyCapSettingsView.standardSpinner.getSelectedItemPosition(), easyCapSettingsView.inputSpinner.getSelectedItemPosition(), easyCapSettingsView.deinterlaceSpinner.getSelectedItemPosition());
                // Key 0 of the saved positions holds the earlier video standard, or 0 when it is
                // absent. Only a change of standard posts CameraTask 15; a change of input or
                // deinterlacing alone is applied by setEasyCapSettings with no task. E.g. saved 0
                // and selected 1 posts the task, while saved 1 and selected 1 does not.
                if (sparseIntArray.get(0, 0) != easyCapSettingsView.standardSpinner.getSelectedItemPosition()) {
                    USBCameraService taskService = this.activity.cameraService;
                    taskService.postCameraTask(new CameraTask(taskService, 15));
                    return;
                }
                return;
            }
        }
    }
}
