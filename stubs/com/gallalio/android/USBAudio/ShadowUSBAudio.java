package com.gallalio.android.USBAudio;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.gallalio.android.USBVideo.VirtualUsbCamera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native side of USBAudio (the USBAudio library, a UAC capture driver): a
 * Robolectric shadow whose methods implement USBAudio's native methods in Java. The device is the
 * microphone of the virtual USB camera (VirtualUsbCamera): 16-bit PCM, mono or stereo, at 48 or
 * 44.1 kHz. Capture runs on a thread that hands a 1 kHz tone to the audio callback in 20 ms chunks
 * of interleaved 16-bit little-endian samples, until stopped or until the camera is unplugged.
 * The PCM helpers measure a level in dB and mix two tracks.
 */
@Implements(value = USBAudio.class, isInAndroidSdk = false)
public class ShadowUSBAudio {
    private static final int ERROR_NO_DEVICE = -4;
    private static final int ERROR_NOT_SUPPORTED = -12;
    private static final int TONE_HZ = 1000;
    /** Tone amplitude: a quarter of full scale (-12 dBFS). */
    private static final double TONE_LEVEL = 0.25;

    /** Open capture handles (nativeCreate); 0 and unknown handles are no device. */
    private static final Map<Long, Capture> CAPTURES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong();

    /** One native capture object: the device it opened, the stream format and the capture thread. */
    private static final class Capture {
        final int deviceId;
        volatile UsbDevice device;
        volatile IAudioCallback callback;
        volatile int sampleRate = VirtualUsbCamera.AUDIO_RATES[0];
        volatile int channels = VirtualUsbCamera.AUDIO_CHANNELS[0];
        volatile int bits = VirtualUsbCamera.AUDIO_BITS;
        volatile boolean running;
        Thread thread;

        Capture(final int deviceId) {
            this.deviceId = deviceId;
        }

        synchronized void start() {
            if (running) {
                return;
            }
            running = true;
            thread = new Thread(this::run, "VirtualUsbMicrophone");
            thread.setDaemon(true);
            thread.start();
        }

        void stop() {
            final Thread t;
            synchronized (this) {
                running = false;
                t = thread;
                thread = null;
            }
            if (t != null && t != Thread.currentThread()) {
                try {
                    t.join(2000);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        private void run() {
            final int rate = sampleRate, ch = channels;
            final int frames = rate / 50;
            long sample = 0;
            long next = System.nanoTime();
            while (running && plugged(deviceId) == device) {
                final ByteBuffer chunk = ByteBuffer.allocateDirect(frames * ch * 2).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < frames; i++, sample++) {
                    final short value = (short) Math.round(Math.sin(2 * Math.PI * TONE_HZ * sample / rate) * TONE_LEVEL * 32767);
                    for (int c = 0; c < ch; c++) {
                        chunk.putShort(value);
                    }
                }
                chunk.flip();
                final IAudioCallback cb = callback;
                if (cb != null) {
                    cb.onAudio(chunk);
                }
                next += 20_000_000L;
                final long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                    } catch (final InterruptedException e) {
                        break;
                    }
                }
            }
            running = false;
        }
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

    private static boolean hasAudioStreaming(final UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            final UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == 1 && usbInterface.getInterfaceSubclass() == 2) {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected static long nativeCreate(final int selectedAudioDeviceId) {
        final long id = NEXT_HANDLE.incrementAndGet();
        CAPTURES.put(id, new Capture(selectedAudioDeviceId));
        return id;
    }

    @Implementation
    protected static void nativeDestroy(final long handle) {
        final Capture capture = CAPTURES.remove(handle);
        if (capture != null) {
            capture.stop();
        }
    }

    /**
     * Opens the audio function of the device: 0 for the virtual camera's microphone; a device
     * without one the driver can stream from is not supported; no device, no such device.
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
        if (device != VirtualUsbCamera.device() || !hasAudioStreaming(device)) {
            return ERROR_NOT_SUPPORTED;
        }
        capture.device = device;
        return 0;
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
        return capture != null && capture.running;
    }

    /**
     * Starts capture in the format asked for, or the nearest the microphone has: the rate it
     * has, else 48 kHz; mono or stereo; 16 bits.
     */
    @Implementation
    protected static void nativeStartCapture(final long handle, final int bitResolution, final int sampleRate, final int channels) {
        final Capture capture = CAPTURES.get(handle);
        if (capture == null || capture.device == null || capture.running) {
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
        capture.bits = VirtualUsbCamera.AUDIO_BITS;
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
        return capture != null && capture.device != null ? capture.bits : 0;
    }

    /**
     * The level of a PCM chunk (pcmSize bytes of little-endian signed samples of bitResolution
     * bits) in dB relative to full scale: 20 log10(rms / full scale), -100 for silence.
     */
    @Implementation
    protected static long nativePcmCalculateDB(final ByteBuffer pcmByteBuffer, final int bitResolution, final int pcmSize) {
        final int bytes = Math.max(1, bitResolution / 8);
        final int count = Math.min(pcmSize, pcmByteBuffer.capacity()) / bytes;
        if (count == 0) {
            return -100;
        }
        double sum = 0;
        for (int i = 0; i < count; i++) {
            final double value = sample(pcmByteBuffer, i * bytes, bytes);
            sum += value * value;
        }
        final double rms = Math.sqrt(sum / count) / Math.pow(2, bytes * 8 - 1);
        return rms > 0 ? Math.max(-100, Math.round(20 * Math.log10(rms))) : -100;
    }

    private static long sample(final ByteBuffer pcm, final int at, final int bytes) {
        if (bytes == 1) {
            return (pcm.get(at) & 0xff) - 128;
        }
        long value = 0;
        for (int b = 0; b < bytes; b++) {
            value |= (long) (pcm.get(at + b) & 0xff) << (8 * b);
        }
        final int shift = 64 - 8 * bytes;
        return value << shift >> shift;
    }

    /** Mixes 16-bit PCM into the target: target = target * targetVolume + src * srcVolume, saturated. */
    @Implementation
    protected static void nativePcmMixTrack(final ByteBuffer pcmTargetByteBuffer, final float targetVolume,
                                            final ByteBuffer srcPcmByteBuffer, final float srcVolume, final int pcmSize) {
        final ByteBuffer target = pcmTargetByteBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        final ByteBuffer src = srcPcmByteBuffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        final int size = Math.min(pcmSize, Math.min(target.capacity(), src.capacity())) & ~1;
        for (int i = 0; i < size; i += 2) {
            final long mixed = Math.round(target.getShort(i) * targetVolume + src.getShort(i) * srcVolume);
            target.putShort(i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed)));
        }
    }
}
