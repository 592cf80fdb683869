package com.gallalio.android.USBAudio;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.gallalio.android.NativeHandles;
import com.gallalio.android.USBVideo.DeviceStream;
import com.gallalio.android.USBVideo.VirtualUsbCamera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the native side of USBAudio (the USBAudio library, a UAC capture driver): a
 * Robolectric shadow whose methods implement USBAudio's native methods in Java. The device is any
 * plugged-in device with an audio-streaming interface (class 1, subclass 2), such as the
 * microphone of the virtual USB camera (VirtualUsbCamera); each offers that microphone's formats:
 * 16-bit PCM, mono or stereo, at 48 or 44.1 kHz. Capture is a DeviceStream that hands a 1 kHz
 * tone to the audio callback in 20 ms chunks of interleaved 16-bit little-endian samples, until
 * stopped or until the device is unplugged. The library's PCM mixer (nativePcmMixTrack) mixes for real.
 */
@Implements(value = USBAudio.class, isInAndroidSdk = false)
public class ShadowUSBAudio {
    private static final int ERROR_NO_DEVICE = -4;
    private static final int ERROR_NOT_SUPPORTED = -12;
    private static final int TONE_HZ = 1000;
    /** Tone amplitude: a quarter of full scale (-12 dBFS). */
    private static final double TONE_LEVEL = 0.25;

    /** Open capture handles (nativeCreate); 0 and unknown handles are no device. */
    private static final NativeHandles<Capture> CAPTURES = new NativeHandles<>();

    /** One native capture object: the device it opened, the stream format and the tone sent. */
    private static final class Capture extends DeviceStream {
        final int deviceId;
        volatile UsbDevice device;
        volatile IAudioCallback callback;
        volatile int sampleRate = VirtualUsbCamera.AUDIO_RATES[0];
        volatile int channels = VirtualUsbCamera.AUDIO_CHANNELS[0];
        /** The number of the next sample of the tone. */
        private long sample;

        Capture(final int deviceId) {
            super("VirtualUsbMicrophone");
            this.deviceId = deviceId;
        }

        @Override
        protected boolean plugged() {
            return ShadowUSBAudio.plugged(deviceId) == device;
        }

        @Override
        protected long period() {
            return 20_000_000L;
        }

        @Override
        protected void send() {
            final int rate = sampleRate;
            final ByteBuffer chunk = tone(rate, channels, sample);
            sample += rate / 50;
            final IAudioCallback cb = callback;
            if (cb != null) {
                cb.onAudio(chunk);
            }
        }
    }

    /** 20 ms of the tone from sample number first on: interleaved 16-bit little-endian PCM, the
     *  same value in every channel (also the EasyCap stand-in's sound). */
    public static ByteBuffer tone(final int rate, final int channels, final long first) {
        final int frames = rate / 50;
        final ByteBuffer chunk = ByteBuffer.allocateDirect(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (long sample = first; sample < first + frames; sample++) {
            final short value = (short) Math.round(Math.sin(2 * Math.PI * TONE_HZ * sample / rate) * TONE_LEVEL * 32767);
            for (int c = 0; c < channels; c++) {
                chunk.putShort(value);
            }
        }
        chunk.flip();
        return chunk;
    }

    /** The plugged-in device with this device id, or null. */
    private static UsbDevice plugged(final int deviceId) {
        final UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        for (final UsbDevice device : manager.getDeviceList().values()) {
            if (device.getDeviceId() == deviceId) {
                return device;
            }
        }
        return null;
    }

    @Implementation
    protected static long nativeCreate(final int selectedAudioDeviceId) {
        return CAPTURES.add(new Capture(selectedAudioDeviceId));
    }

    @Implementation
    protected static void nativeDestroy(final long handle) {
        final Capture capture = CAPTURES.remove(handle);
        if (capture != null) {
            capture.stop();
        }
    }

    /**
     * Opens the audio function of the device: 0 when it has an audio-streaming interface, else not
     * supported; no device, no such device.
     */
    @Implementation
    protected static int nativeInitDevice(final long handle) {
        final Capture capture = CAPTURES.get(handle);
        if (capture == null) {
            return ERROR_NO_DEVICE;
        }
        final UsbDevice device = plugged(capture.deviceId);
        if (device == null) {
            return ERROR_NO_DEVICE;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == 1 && device.getInterface(i).getInterfaceSubclass() == 2) {
                capture.device = device;
                return 0;
            }
        }
        return ERROR_NOT_SUPPORTED;
    }

    /** The microphone's formats (see USBAudio.getAudioInfos): discrete rates, one entry per channel count. */
    @Implementation
    protected static String nativeGetAudioInfoString(final long handle) {
        final Capture capture = CAPTURES.get(handle);
        if (capture == null || capture.device == null) {
            return null;
        }
        final StringBuilder json = new StringBuilder("[");
        for (int c = 0; c < VirtualUsbCamera.AUDIO_CHANNELS.length; c++) {
            json.append(c > 0 ? "," : "").append("{\"bitResolution\":").append(VirtualUsbCamera.AUDIO_BITS)
                    .append(",\"channels\":").append(VirtualUsbCamera.AUDIO_CHANNELS[c])
                    .append(",\"sampleRateType\":").append(VirtualUsbCamera.AUDIO_RATES.length)
                    .append(",\"sampleRates\":[");
            for (int r = 0; r < VirtualUsbCamera.AUDIO_RATES.length; r++) {
                json.append(r > 0 ? "," : "").append(VirtualUsbCamera.AUDIO_RATES[r]);
            }
            json.append("]}");
        }
        return json.append("]").toString();
    }

    @Implementation
    protected static int nativeSetAudioCallback(final long handle, final IAudioCallback audioCallback) {
        final Capture capture = CAPTURES.get(handle);
        if (capture == null) {
            return ERROR_NO_DEVICE;
        }
        capture.callback = audioCallback;
        return 0;
    }

    @Implementation
    protected static boolean nativeIsRunning(final long handle) {
        final Capture capture = CAPTURES.get(handle);
        return capture != null && capture.isRunning();
    }

    /**
     * Starts capture in the format asked for, or the nearest the microphone has: the rate it
     * has, else 48 kHz; mono or stereo; 16 bits.
     */
    @Implementation
    protected static void nativeStartCapture(final long handle, final int bitResolution, final int sampleRate, final int channels) {
        final Capture capture = CAPTURES.get(handle);
        if (capture == null || capture.device == null || capture.isRunning()) {
            return;
        }
        int rate = VirtualUsbCamera.AUDIO_RATES[0];
        for (final int supported : VirtualUsbCamera.AUDIO_RATES) {
            if (supported == sampleRate) {
                rate = supported;
            }
        }
        capture.sampleRate = rate;
        capture.channels = channels == 1 ? 1 : 2;
        capture.start();
    }

    @Implementation
    protected static void nativeStopCapture(final long handle) {
        final Capture capture = CAPTURES.get(handle);
        if (capture != null) {
            capture.stop();
        }
    }

    @Implementation
    protected static int nativeGetSampleRate(final long handle) {
        final Capture capture = CAPTURES.get(handle);
        return capture != null && capture.device != null ? capture.sampleRate : 0;
    }

    @Implementation
    protected static int nativeGetChannelCount(final long handle) {
        final Capture capture = CAPTURES.get(handle);
        return capture != null && capture.device != null ? capture.channels : 0;
    }

    @Implementation
    protected static int nativeGetBitResolution(final long handle) {
        final Capture capture = CAPTURES.get(handle);
        return capture != null && capture.device != null ? VirtualUsbCamera.AUDIO_BITS : 0;
    }

    /**
     * The library's mixer: each 16-bit sample of the target, from the buffers' starts over
     * pcmSize bytes, becomes target * targetVolume + src * srcVolume, clipped to 16 bits.
     */
    @Implementation
    protected static void nativePcmMixTrack(final ByteBuffer pcmTarget, final float targetVolume, final ByteBuffer srcPcm,
                                            final float srcVolume, final int pcmSize) {
        final ByteBuffer target = pcmTarget.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        final ByteBuffer src = srcPcm.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i + 1 < pcmSize; i += 2) {
            final int value = Math.round(target.getShort(i) * targetVolume + src.getShort(i) * srcVolume);
            target.putShort(i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value)));
        }
    }
}
