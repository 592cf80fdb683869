/*
 * Wraps a native USB audio capture object referenced by nativeHandle, plus two static PCM helpers.
 * open creates and initialises that object for a device, getAudioInfos turns its JSON format list
 * into sorted AudioInfo entries, startCapture picks a bit resolution the device reports, and
 * release stops and destroys it. Calls that use the handle take readLock, while open and release
 * take writeLock to replace it, so the handle is not swapped during a locked call. The static
 * block loads the library with System.loadLibrary, and the first constructor falls back to
 * ReLinker if that failed.
 */
package com.gallalio.android.USBAudio;

import comparators.AudioInfoComparator;

import android.hardware.usb.UsbDevice;

import com.getkeepsafe.relinker.ReLinkerInstance;

import com.gallalio.android.usbcamera.USBCameraService;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

import audio.AudioInfo;

import app.usb.UsbDeviceHandle;

import app.ui.CameraCallbacks;

public final class USBAudio {
    /**
     * Handle passed to open, or a copy of it when ownsDevice is set; null before open and after
     * release.
     */
    public UsbDeviceHandle device;
    /**
     * Zero means no native object exists; open sets it and release clears it, both under
     * writeLock.
     */
    public long nativeHandle;
    /**
     * Set by the static loader on success. The constructor sets it after ReLinkerInstance.init only
     * if that load had failed.
     */
    public static volatile boolean libraryLoaded;
    public final ReentrantReadWriteLock.ReadLock readLock;
    public final ReentrantReadWriteLock.WriteLock writeLock;
    /**
     * When true, release and open close device; when false, closing it is left to the caller that
     * passed it to open.
     */
    public boolean ownsDevice;
    /**
     * Cached result of getAudioInfos, filled on demand by supportsBitResolution and cleared by
     * open.
     */
    public AudioInfo[] audioInfos;

    /**
     * These static helpers need no handle or lock; FastNative asks ART for a cheaper JNI
     * transition.
     */
    @FastNative
    public static native long nativePcmCalculateDB(ByteBuffer pcmByteBuffer, int bitResolution, int pcmSize);

    @FastNative
    public static native void nativePcmMixTrack(ByteBuffer pcmTargetByteBuffer, float targetVolume, ByteBuffer srcPcmByteBuffer, float srcVolume, int pcmSize);

    public final UsbDevice getDevice() {
        UsbDeviceHandle deviceHandle = this.device;
        // Null when no device has been opened, or after release.
        return deviceHandle != null ? deviceHandle.getUsbDevice() : null;
    }

    public final AudioInfo[] getAudioInfos() {
        if (this.nativeHandle != 0L) {
            // Only the native read is locked; parsing runs after unlock on the returned string.
            this.readLock.lock();

            String json;
            try {
                json = nativeGetAudioInfoString(this.nativeHandle);
            } finally {
                this.readLock.unlock();
            }

            try {
                JSONArray formatArray = new JSONArray(json);
                int count = formatArray.length();
                AudioInfo[] infos = new AudioInfo[count];

                for(int i = 0; i < count; ++i) {
                    JSONObject formatObject = formatArray.getJSONObject(i);
                    JSONArray rateArray = formatObject.getJSONArray("sampleRates");
                    int rateCount = rateArray.length();
                    AudioInfo info = new AudioInfo();
                    info.bitResolution = formatObject.getInt("bitResolution");
                    info.channels = formatObject.getInt("channels");
                    // sampleRateType 0 marks a continuous range, expanded below only when exactly
                    // two rates, its limits, are given; otherwise the rates are taken as listed.
                    boolean rangeSupport = formatObject.getInt("sampleRateType") == 0;
                    info.isRange = rangeSupport;
                    ArrayList<Integer> list = new ArrayList<>();

                    int m;
                    if (!rangeSupport || rateCount != 2) {
                        for(m = 0; m < rateCount; ++m) {
                            list.add(rateArray.getInt(m));
                        }

                        // Rates are stored highest first.
                        Collections.sort(list, Collections.reverseOrder());
                        info.sampleRates = new int[list.size()];

                        for(int k = 0; k < info.sampleRates.length; ++k) {
                            info.sampleRates[k] = list.get(k);
                        }

                        infos[i] = info;
                    } else {
                        // Example: a range of 16000 to 44100 yields 44100, 32000, 24000, 22050,
                        // 16000; a range of 8000 to 96000 yields 96000 followed by all nine common
                        // rates.
                        final int[] kCommonRates = {48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000};

                        m = rateArray.getInt(0);
                        final int maxRate = rateArray.getInt(1);
                        // Common rates inside the supported range, plus the range limits themselves
                        for (int j : kCommonRates) {
                            if (j >= m && j <= maxRate)
                                list.add(j);
                        }

                        // Limits that are not common rates, such as 96000, are added so both range
                        // ends stay selectable.
                        if (!list.contains(m)) list.add(m);

                        if (!list.contains(maxRate)) list.add(maxRate);

                        Collections.sort(list, Collections.reverseOrder());
                        info.sampleRates = new int[list.size()];

                        for(m = 0; m < info.sampleRates.length; ++m) {
                            info.sampleRates[m] = list.get(m);
                        }

                        infos[i] = info;
                    }
                }

                Arrays.sort(infos, new AudioInfoComparator(5));
                return infos;
            } catch (Exception ex) {
                return null;
            }
        }
        // With no open device the result is also null, which supportsBitResolution treats as no
        // supported formats.
        return null;
    }


    public USBAudio(USBCameraService context) {
        // Nothing is open yet, so device is null and release closes nothing.
        ownsDevice = true;
        ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
        readLock = readWriteLock.readLock();
        writeLock  = readWriteLock.writeLock();

        synchronized(USBAudio.class) {
            // Reached only when the static System.loadLibrary attempt failed; ReLinker then loads
            // the same library through the service context, and if it throws, libraryLoaded stays
            // false and the exception leaves the constructor.
            if (!libraryLoaded) {
                ReLinkerInstance logger = new ReLinkerInstance();
                ReLinkerInstance.log("Beginning load of %s...", "USBAudio");
                logger.loadLibrary(context, "USBAudio");
                libraryLoaded = true;
            }
        }

        nativeHandle = 0L;
    }

    public final void release() {
        writeLock.lock();

        // The handle is taken and zeroed under writeLock so locked calls starting afterwards see
        // 0, while native teardown runs after unlock on the saved value.
        long oldHandle = nativeHandle;
        nativeHandle = 0L;

        writeLock.unlock();

        if (oldHandle != 0L) {
            // Capture stops before the callbacks are cleared and the native object is destroyed.
            nativeStopCapture(oldHandle);
            nativeSetAudioCallback(oldHandle, null);
            nativeSetErrorCallback(oldHandle, null);
            nativeDestroy(oldHandle);
            if (device != null) {
                // Only a copy made by open with own set is closed here.
                if (ownsDevice) device.close();
                device = null;
            }
        }
    }

    public final int getSampleRate() {
        // Holding readLock keeps open and release from replacing nativeHandle during the native
        // call, while other getters may run at the same time.
        readLock.lock();

        try {
            return this.nativeGetSampleRate(this.nativeHandle);
        } finally {
            readLock.unlock();
        }
    }

    public final int getChannelCount() {
        readLock.lock();

        try {
            return this.nativeGetChannelCount(this.nativeHandle);
        } finally {
            readLock.unlock();
        }
    }

    public final int getBitResolution() {
        readLock.lock();

        try {
            return this.nativeGetBitResolution(this.nativeHandle);
        } finally {
            readLock.unlock();
        }
    }

    public final boolean isRunning() {
        readLock.lock();
        try {
            return this.nativeIsRunning(nativeHandle);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Any previous handle is destroyed and a previously owned copy closed first, and audioInfos is
     * cleared so formats are queried again. With own set, a copy of the handle is kept and closed
     * on release; otherwise the caller keeps ownership.
     */
    public final int open(UsbDeviceHandle handle, boolean own) {
        writeLock.lock();
        try {
            nativeSetAudioCallback(nativeHandle, null);
            nativeSetErrorCallback(nativeHandle, null);
            nativeDestroy(nativeHandle);
            nativeHandle = 0L;
            audioInfos = null;
            if (device != null && ownsDevice) device.close();

            try {
                ownsDevice = own;
                device = ownsDevice ? new UsbDeviceHandle(handle) : handle;

                // nativeHandle is assigned before nativeInitDevice runs, so release can destroy
                // the object even when init returns an error code; that init result is what open
                // returns.
                return (nativeInitDevice(nativeHandle = nativeCreate(handle.getDeviceId())));
            } catch (Exception ex) {
                // Any exception thrown in this block returns -1; the outer finally still releases
                // writeLock.
                return -1;
            }
        } finally {
            writeLock.unlock();
        }
    }

    public final void startCapture(int bitResolution, int sampleRate, int channels) {
        readLock.lock();

        try {
            // Falls back to 16 bits when the request is zero, negative or not listed by the
            // device, and to 0 when 16 is not listed either. Example: asking for 24 on a device
            // listing only 16 captures at 16; a device listing only 24 asked for 32 gets 0.
            // supportsBitResolution may call getAudioInfos, which takes the reentrant read lock
            // again on this thread.
            if (bitResolution <= 0 || !supportsBitResolution(bitResolution)) {
                bitResolution = 16;
                if (!supportsBitResolution(bitResolution)) {
                    bitResolution = 0;
                }
            }

            nativeStartCapture(nativeHandle, bitResolution, sampleRate, channels);
        } finally {
            readLock.unlock();
        }
    }

    public final void stopCapture() {
        readLock.lock();
        try {
            nativeStopCapture(nativeHandle);
        } finally {
            readLock.unlock();
        }
    }

    public final void setAudioCallback(CameraCallbacks callback) {
        readLock.lock();
        try {
            nativeSetAudioCallback(nativeHandle, callback);
        } finally {
            readLock.unlock();
        }
    }

    public final boolean supportsBitResolution(int bits) {
        // A null result is not cached, so a later call queries the device again.
        if (audioInfos == null) {
            audioInfos = getAudioInfos();
        }

        if (audioInfos != null) {
            for (AudioInfo info : audioInfos) {
                if (info.bitResolution == bits) {
                    return true;
                }
            }
        }

        return false;
    }

    private static native String nativeGetAudioInfoString(long mNativeHandle);

    private static native int nativeSetAudioCallback(long mNativeHandle, IAudioCallback audioCallback);

    private static native int nativeSetErrorCallback(long mNativeHandle, IErrorCallback errorCallback);

    private static native long nativeCreate(int selectedAudioDeviceId);

    private static native void nativeDestroy(long mNativeHandle);

    private static native boolean nativeIsRunning(long mNativeHandle);

    private static native void nativeStartCapture(long mNativeHandle, int bitResolution, int sampleRate, int channels);

    private static native void nativeStopCapture(long mNativeHandle);

    private static native int nativeGetSampleRate(long mNativeHandle);

    private static native int nativeGetChannelCount(long mNativeHandle);

    private static native int nativeGetBitResolution(long mNativeHandle);

    private static native int nativeInitDevice(long mNativeHandle);

    private static native String nativeGetCurrentStreamName(long mNativeHandle);

    static {
        // A failed load leaves libraryLoaded false so the first constructor retries with ReLinker;
        // both use this class monitor.
        synchronized(USBAudio.class) {
            if (!libraryLoaded) {
                try {
                    System.loadLibrary("USBAudio");
                    libraryLoaded = true;
                } catch (UnsatisfiedLinkError e) {
                    libraryLoaded = false;
                }
            }
        }
    }
}
