package com.gallalio.android.EasyCap;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.view.Surface;

import app.usb.UsbDeviceHandle;

import com.gallalio.android.USBAudio.ShadowUSBAudio;
import com.gallalio.android.USBVideo.DeviceStream;
import com.gallalio.android.USBVideo.UVCCamera;
import com.gallalio.android.USBVideo.VirtualVideoStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

/**
 * Stand-in for the EasyCap driver library behind EasyCap's natives (a Robolectric shadow), talking
 * to the virtual grabber (VirtualEasyCap). loadFirmware uploads the firmware to the grabber in its
 * firmware stage, which then re-attaches under its capture id; for any other device it logs the
 * driver's "No such device" error. open readies capture from the grabber in its capture stage at
 * the size asked for, at the standard's frame rate (576 lines: PAL, 25 fps; else NTSC, 29.97 fps);
 * no grabber there gives the error callback "No such device". startCapture sends the grabber's
 * picture, the moving test pattern of the USBVideo stand-in (VirtualVideoStream), as I420 to the
 * frame callback (after onFramePreprocess) and onto the preview Surface, and its sound, 20 ms
 * chunks of a 1 kHz tone in 48 kHz stereo 16-bit PCM, to the audio callback, until stopCapture or
 * until the grabber is unplugged (the error callback then gets "No such device"). The audio format
 * is the grabber's 48 kHz stereo only while its device is attached (0 otherwise). The input and
 * deinterlacer choices have no effect on the test pattern, so setInputIndex and setDeinterlaceType
 * stay Robolectric's empty natives.
 */
@Implements(value = EasyCap.class, isInAndroidSdk = false)
public class ShadowEasyCap {
    static final String TAG = "EasyCap";
    static final int LIBUSB_ERROR_NO_DEVICE = -4;
    static final String NO_DEVICE = "No such device";
    static final int SAMPLE_RATE = 48000;
    static final int CHANNELS = 2;

    @RealObject
    private EasyCap real;
    private final Capture capture = new Capture();

    /**
     * The capture of one EasyCap object: the grabber's sound (this stream), its picture (video) and
     * the app's callbacks, to which the picture's frames, frame rate and unplug error are handed on.
     */
    private static final class Capture extends DeviceStream implements VirtualVideoStream.Source,
            com.gallalio.android.USBVideo.IFrameCallback, com.gallalio.android.USBVideo.IErrorCallback {
        final VirtualVideoStream video = new VirtualVideoStream(this);
        volatile UsbDevice device;
        volatile IFrameCallback frameCallback;
        volatile IAudioCallback audioCallback;
        volatile IErrorCallback errorCallback;
        private long sample;

        Capture() {
            super("VirtualEasyCap");
            video.format = UVCCamera.yuy2Format;
            video.frameCallback = this;
            video.errorCallback = this;
        }

        /** The grabber has no picture controls: each at its middle value, which changes nothing. */
        @Override
        public int get(final String name) {
            return 128;
        }

        @Override
        public UsbDevice device() {
            return device;
        }

        @Override
        protected boolean plugged() {
            return VirtualEasyCap.isCaptureStage(device);
        }

        @Override
        protected long period() {
            return 20_000_000L;
        }

        @Override
        protected void send() {
            final ByteBuffer chunk = ShadowUSBAudio.tone(SAMPLE_RATE, CHANNELS, sample);
            sample += SAMPLE_RATE / 50;
            final IAudioCallback callback = audioCallback;
            if (callback != null) {
                callback.onAudio(chunk);
            }
        }

        @Override
        public boolean onFramePreprocess(final ByteBuffer frame, final int width, final int height, final int pixelFormat) {
            final IFrameCallback callback = frameCallback;
            return callback != null && callback.onFramePreprocess();
        }

        @Override
        public void onFrame(final ByteBuffer frame, final int width, final int height) {
            final IFrameCallback callback = frameCallback;
            if (callback != null) {
                callback.onFrame(frame, width, height);
            }
        }

        @Override
        public void onFrameRateUpdated(final float fps) {
            final IFrameCallback callback = frameCallback;
            if (callback != null) {
                callback.onFrameRateUpdated(fps);
            }
        }

        @Override
        public void onFrameSizeChanged(final int width, final int height) {
        }

        @Override
        public void onStillFrame(final ByteBuffer frame, final int width, final int height) {
        }

        /** The picture ended because the grabber was unplugged. */
        @Override
        public void onError(final int error, final String info) {
            final IErrorCallback callback = errorCallback;
            if (callback != null) {
                callback.onError(LIBUSB_ERROR_NO_DEVICE, NO_DEVICE);
            }
        }
    }

    /** The handle's device if the system lists it as attached, else null. */
    private static UsbDevice attached(UsbDeviceHandle handle) {
        if (handle == null) {
            return null;
        }
        final UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        final UsbDevice device = handle.getUsbDevice();
        return manager.getDeviceList().containsValue(device) ? device : null;
    }

    @Implementation
    protected static void loadFirmware(UsbDeviceHandle handle) {
        final UsbDevice device = attached(handle);
        if (!VirtualEasyCap.loadFirmware(device)) {
            Log.e(TAG, "loadFirmware(" + (device != null ? device.getDeviceName() : null) + "): "
                    + LIBUSB_ERROR_NO_DEVICE + " " + NO_DEVICE);
        }
    }

    @Implementation
    protected void open(int width, int height) {
        final UsbDevice device = attached(real.device);
        if (!VirtualEasyCap.isCaptureStage(device)) {
            capture.onError(LIBUSB_ERROR_NO_DEVICE, NO_DEVICE);
            return;
        }
        capture.device = device;
        capture.video.width = width;
        capture.video.height = height;
        capture.video.interval = height == 576 ? 400000 : 333667;
    }

    @Implementation
    protected void setFrameCallback(IFrameCallback callback) {
        capture.frameCallback = callback;
    }

    @Implementation
    protected void setAudioCallback(IAudioCallback callback) {
        capture.audioCallback = callback;
    }

    @Implementation
    protected void setErrorCallback(IErrorCallback callback) {
        capture.errorCallback = callback;
    }

    @Implementation
    protected void setPreviewDisplay(Surface surface) {
        capture.video.surface = surface;
    }

    @Implementation
    protected void startCapture() {
        if (capture.device != null) {
            capture.video.start();
            capture.start();
        }
    }

    @Implementation
    protected void stopCapture() {
        capture.video.stop();
        capture.stop();
    }

    @Implementation
    protected int getSampleRate() {
        return attached(real.device) != null ? SAMPLE_RATE : 0;
    }

    @Implementation
    protected int getChannelCount() {
        return attached(real.device) != null ? CHANNELS : 0;
    }
}
