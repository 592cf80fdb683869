/*
 * Wraps one native USB video camera, held as the handle mNativePtr, and guards native calls with a
 * read/write lock. connect and the release step in close take the write lock, while control,
 * preview and callback calls take the read lock, and a few frame and callback setters take no
 * lock. connect opens the device, reads control support masks and a supported-size JSON string,
 * and may fill the control ranges from a process-wide cache. startTask then queues loadParams
 * ahead of the caller's task, so ranges are queried and cached once. Control getters and setters
 * map each device range to 0–100, size lists are parsed from the JSON and cached until the next
 * connect or close, and static helpers name FOURCC codes and feed frames to the native pipeline.
 */
package com.gallalio.android.USBVideo;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.usb.UsbDevice;
import android.support.v4.media.PercentScale;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.SparseArray;
import android.view.Surface;

import com.getkeepsafe.relinker.ReLinkerInstance;

import com.gallalio.android.usbcamera.USBCameraService;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.usb.UsbDeviceHandle;

import app.ui.CameraTask;
import app.ui.CameraCallbacks;

/**
 * Each instance owns one native object, created by nativeCreate in the constructor and destroyed
 * in close, which sets mNativePtr to 0. Nothing in this class creates a new one afterwards, so the
 * connect and preview calls here all keep passing 0 to the native side once close has run.
 */
public class UVCCamera {

    /**
     * Checked under the class lock both here and in the constructor, so the library is loaded once
     * per process. If System.loadLibrary fails the flag stays false, and the first constructor
     * call then loads the library through ReLinkerInstance.
     */
    public static volatile boolean libraryLoaded = false;

    static {

        // Locks the same monitor as the constructor, so a thread loading the library here and a
        // thread constructing an instance cannot both run a load at the same time.
        synchronized (UVCCamera.class) {
            if (!libraryLoaded) {
                try {
                    System.loadLibrary("USBVideo");
                    libraryLoaded = true;
                } catch (final UnsatisfiedLinkError e) {
                    libraryLoaded = false;
                }
            }
        }
        // paramsCache is declared final further down and assigned only here. It is one table for
        // the whole process, shared by every instance, and connect and loadParams read and write
        // it only while synchronized on it.
        paramsCache = new LongSparseArray();
    }

    /**
     * Returns "H.264" or "H.265" for those two codes, four fixed names for four specific byte
     * patterns, and otherwise the four bytes of the code read as characters, most significant
     * first. For mjpegFormat the bytes are 'M','J','P','G', giving "MJPG". hevcFormat matches none
     * of the early checks, so it comes back as "HEVC".
     */
    public static String formatName(final int format) {
        if (format == h264Format) return "H.264";
        if (format == h265Format) return "H.265";
        // The code is split big-endian into b[0]..b[3]. The fifth, zero byte is never part of the
        // result, because the final String is built from the first four bytes only.
        final byte[] b = new byte[]{(byte) (format >> 24), (byte) (format >> 16), (byte) (format >> 8), (byte) format, 0};
        // Each byte is masked with 0xFF before comparing, because the bytes are signed in Java and
        // values from 0x80 up would otherwise compare as negative numbers.
        if ((b[0] & 0xFF) == 0x7d && (b[1] & 0xFF) == 0xeb &&
                (b[2] & 0xFF) == 0x36 && (b[3] & 0xFF) == 0xe4)
            return "BGR24";
        if ((b[0] & 0xFF) == 0x7e && (b[1] & 0xFF) == 0xeb &&
                (b[2] & 0xFF) == 0x36 && (b[3] & 0xFF) == 0xe4)
            return "BGRX";
        if ((b[0] & 0xFF) == 0x32 && (b[1] & 0xFF) == 0x00 &&
                (b[2] & 0xFF) == 0x00 && (b[3] & 0xFF) == 0x00)
            return "L8/IR";
        if ((b[0] & 0xFF) == 0x51 && (b[1] & 0xFF) == 0x00 &&
                (b[2] & 0xFF) == 0x00 && (b[3] & 0xFF) == 0x00)
            return "L16/IR";
        return new String(b, 0, 4);
    }

    /**
     * Packs four characters into one int, with the first character in the top byte. For
     * 'Y','U','Y','2' the result is 0x59 << 24 | 0x55 << 16 | 0x59 << 8 | 0x32 = 0x59555932. Each
     * mask keeps only the low eight bits of its character, so a character above 0xFF loses its
     * upper bits.
     */
    public static int fourcc(final char a, final char b, final char c, final char d) {
        return ((a << 24) & 0xff000000)
                | ((b << 16) & 0x00ff0000)
                | ((c << 8) & 0x0000ff00)
                | (d & 0x000000ff);
    }

    /**
     * These codes are the keys used in the size maps and the values compared with previewFormat.
     * getDefaultSize tries the first five in a fixed order: MJPG, then YUY2, H264, H265 and HEVC.
     */
    public static final int yuy2Format = fourcc('Y', 'U', 'Y', '2');
    public static final int mjpegFormat = fourcc('M', 'J', 'P', 'G');
    public static final int h264Format = fourcc('H', '2', '6', '4');
    public static final int h265Format = fourcc('H', '2', '6', '5');
    public static final int hevcFormat = fourcc('H', 'E', 'V', 'C');

    /**
     * Maps a key built from vendor id, product id and device index to the 51-int array from
     * collectParams. This lets a second connect to the same device restore the ranges without
     * querying the device again.
     */
    public static final LongSparseArray<int[]> paramsCache;

    /**
     * Like the other read-locked calls, this can run alongside other readers but waits while
     * connect, or the release step in close, holds the write lock. That keeps mNativePtr from
     * changing during the call.
     */
    public final String getCurrentTransferMethod() {
        final Lock readLock = this.readLock;
        readLock.lock();
        try {
            return nativeGetCurrentTransferMethod(mNativePtr);
        } finally {
            readLock.unlock();
        }
    }

    public final String getDescriptions() {
        final Lock readLock = this.readLock;
        readLock.lock();
        try {
            return nativeGetDescriptions(mNativePtr);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * outputRotation is updated after the native call and records whatever degree was passed; the
     * value is not checked here.
     */
    public final void setOutputRotate(final int degree) {
        final Lock readLock = this.readLock;
        readLock.lock();
        try {
            nativeSetOutputRotate(mNativePtr, degree);
            outputRotation = degree;
        } finally {
            readLock.unlock();
        }
    }

    public final String getVersion() {
        final Lock readLock = this.readLock;
        readLock.lock();
        try {
            return nativeGetVersion(mNativePtr);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Maps the raw device value to a percentage with round((raw - min) * 100 / |max - min|). With
     * min 0, max 255 and raw 128 this is 12800 / 255 = 50.2, so 50. A zero range returns 0 without
     * calling the device. A raw value outside the stored range gives a result below 0 or above
     * 100.
     */
    public final int getBrightness() {
        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            final float rangeFloat = Math.abs(mBrightnessMax - mBrightnessMin);
            result = rangeFloat > 0 ?
                    Math.round((nativeGetBrightness(mNativePtr) - mBrightnessMin) * 100f / rangeFloat) : 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }

    /**
     * Same percentage mapping over the contrast range. With min 0, max 95 and raw 32: 3200 / 95 =
     * 33.7, rounded to 34.
     */
    public final int getContrast() {
        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            final float rangeFloat = Math.abs(mContrastMax - mContrastMin);
            result = rangeFloat > 0 ?
                    Math.round((nativeGetContrast(mNativePtr) - mContrastMin) * 100f / rangeFloat) : 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }

    /**
     * Same mapping over the sharpness range. With min 0, max 7 and raw 3: 300 / 7 = 42.9, so 43. A
     * small range like this makes each raw step worth about 14 percent.
     */
    public final int getSharpness() {
        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            final float rangeFloat = Math.abs(mSharpnessMax - mSharpnessMin);
            result = rangeFloat > 0 ?
                    Math.round((nativeGetSharpness(mNativePtr) - mSharpnessMin) * 100f / rangeFloat) : 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }


    /**
     * Same mapping over the gain range. With min 0 and max 100, the percentage equals the raw
     * value.
     */
    public final int getGain() {

        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            final float rangeFloat = Math.abs(mGainMax - mGainMin);
            result = rangeFloat > 0 ?
                    Math.round((nativeGetGain(mNativePtr) - mGainMin) * 100f / rangeFloat) : 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }


    /**
     * Same mapping over the gamma range. With min 100, max 500 and raw 300: (300 - 100) * 100 /
     * 400 = 50.
     */
    public final int getGamma() {

        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            final float rangeFloat = Math.abs(mGammaMax - mGammaMin);
            result = rangeFloat > 0 ?
                    Math.round((nativeGetGamma(mNativePtr) - mGammaMin) * 100f / rangeFloat) : 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }

    /**
     * Same mapping over the white balance range. With min 2800, max 6500 and raw 4650: 1850 * 100
     * / 3700 = 50.
     */
    public final int getWhiteBalance() {
        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            final float rangeFloat = Math.abs(mWhiteBalanceMax - mWhiteBalanceMin);
            result = rangeFloat > 0 ?
                    Math.round((nativeGetWhiteBalance(mNativePtr) - mWhiteBalanceMin) * 100f / rangeFloat) : 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }

    /**
     * Same mapping over the backlight compensation range. With min 0, max 2 and raw 1 the result
     * is 50, so only 0, 50 and 100 can occur.
     */
    public final int getBacklightComp() {
        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            final float rangeFloat = Math.abs(mBacklightCompMax - mBacklightCompMin);
            result = rangeFloat > 0 ?
                    Math.round((nativeGetBacklightComp(mNativePtr) - mBacklightCompMin) * 100f / rangeFloat) : 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }


    /**
     * Same mapping over the hue range, which may start below zero. With min -180, max 180 and raw
     * 90: 270 * 100 / 360 = 75.
     */
    public final int getHue() {

        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            final float rangeFloat = Math.abs(mHueMax - mHueMin);
            result = rangeFloat > 0 ?
                    Math.round((nativeGetHue(mNativePtr) - mHueMin) * 100f / rangeFloat) : 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }


    /**
     * Same mapping over the saturation range. With min 0, max 200 and raw 64: 6400 / 200 = 32.
     */
    public final int getSaturation() {
        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            final float rangeFloat = Math.abs(mSaturationMax - mSaturationMin);
            result = rangeFloat > 0 ?
                    Math.round((nativeGetSaturation(mNativePtr) - mSaturationMin) * 100f / rangeFloat) : 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }


    /**
     * Same mapping over the iris range. A zero range, which is what the fields hold before any
     * ranges are loaded, gives 0.
     */
    public final int getIris() {

        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            final float rangeFloat = Math.abs(mIrisMax - mIrisMin);
            result = rangeFloat > 0 ?
                    Math.round((nativeGetIris(mNativePtr) - mIrisMin) * 100f / rangeFloat) : 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }


    /**
     * Same mapping over the exposure range. With min 3, max 2047 and raw 156: 153 * 100 / 2044 =
     * 7.49, so 7.
     */
    public final int getExposure() {

        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            final float rangeFloat = Math.abs(mExposureMax - mExposureMin);
            result = rangeFloat > 0 ?
                    Math.round((nativeGetExposure(mNativePtr) - mExposureMin) * 100f / rangeFloat) : 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }


    /**
     * Same mapping over the zoom range. With min 100, max 500 and raw 100 the result is 0, because
     * the minimum maps to 0 whatever its raw value.
     */
    public final int getZoom() {

        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            final float rangeFloat = Math.abs(mZoomMax - mZoomMin);
            result = rangeFloat > 0 ?
                    Math.round((nativeGetZoom(mNativePtr) - mZoomMin) * 100f / rangeFloat) : 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }


    /**
     * Same mapping over the pan range. With min -36000, max 36000 and raw 3600: 39600 * 100 /
     * 72000 = 55.
     */
    public final int getPan() {

        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            final float rangeFloat = Math.abs(mPanMax - mPanMin);
            result = rangeFloat > 0 ?
                    Math.round((nativeGetPan(mNativePtr) - mPanMin) * 100f / rangeFloat) : 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }


    /**
     * Same mapping over the tilt range. With min -36000, max 36000 and raw -3600: 32400 * 100 /
     * 72000 = 45.
     */
    public final int getTilt() {

        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            final float rangeFloat = Math.abs(mTiltMax - mTiltMin);
            result = rangeFloat > 0 ?
                    Math.round((nativeGetTilt(mNativePtr) - mTiltMin) * 100f / rangeFloat) : 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }


    /**
     * Same mapping over the roll range, from the mRollMin and mRollMax fields.
     */
    public final int getRoll() {

        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            final float rangeFloat = Math.abs(mRollMax - mRollMin);
            result = rangeFloat > 0 ?
                    Math.round((nativeGetRoll(mNativePtr) - mRollMin) * 100f / rangeFloat) : 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }


    /**
     * Same mapping over the focus range. With min 0, max 1023 and raw 512: 51200 / 1023 = 50.05,
     * so 50.
     */
    public final int getFocus() {

        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            final float rangeFloat = Math.abs(mFocusMax - mFocusMin);
            result = rangeFloat > 0 ?
                    Math.round((nativeGetFocus(mNativePtr) - mFocusMin) * 100f / rangeFloat) : 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }


    /**
     * The raw value sent is mGammaMin plus PercentScale.toRaw(value, 100f, range). When the range
     * is zero, as when no ranges were ever loaded, nothing is sent and the call returns quietly.
     * The range fields are read before the lock is taken.
     */
    public final void setGamma(final int value) {
        final float rangeFloat = Math.abs(mGammaMax - mGammaMin);
        if (rangeFloat > 0) {
            final Lock readLock = this.readLock;
            readLock.lock();
            nativeSetGamma(mNativePtr, mGammaMin + PercentScale.toRaw(value, 100f, rangeFloat));
            readLock.unlock();
        }
    }


    /**
     * Sends mExposureDef directly, with no range check and no percentage scaling. Before any
     * ranges have been loaded, that field is 0.
     */
    public final void resetExposure() {
        final Lock readLock = this.readLock;
        readLock.lock();
        nativeSetExposure(mNativePtr, mExposureDef);
        readLock.unlock();
    }

    /**
     * Percentage setter for exposure. The raw value is mExposureMin plus PercentScale.toRaw
     * against the exposure range, and it is skipped when the range is zero.
     */
    public final void setExposure(final int value) {
        final float rangeFloat = Math.abs(mExposureMax - mExposureMin);
        if (rangeFloat > 0) {
            final Lock readLock = this.readLock;
            readLock.lock();
            nativeSetExposure(mNativePtr, mExposureMin + PercentScale.toRaw(value, 100f, rangeFloat));
            readLock.unlock();
        }
    }


    /**
     * Percentage setter for gain, built like setGamma, with mGainMin as the offset.
     */
    public final void setGain(final int value) {
        final float rangeFloat = Math.abs(mGainMax - mGainMin);
        if (rangeFloat > 0) {
            final Lock readLock = this.readLock;
            readLock.lock();
            nativeSetGain(mNativePtr, mGainMin + PercentScale.toRaw(value, 100f, rangeFloat));
            readLock.unlock();
        }
    }


    /**
     * Percentage setter for brightness, built like setGamma. Each setter here is paired with the
     * getter of the same name, which reads its result back through the same min and max fields.
     */
    public final void setBrightness(final int value) {

        final float rangeFloat = Math.abs(mBrightnessMax - mBrightnessMin);
        if (rangeFloat > 0) {
            final Lock readLock = this.readLock;
            readLock.lock();
            nativeSetBrightness(mNativePtr, mBrightnessMin + PercentScale.toRaw(value, 100f, rangeFloat));
            readLock.unlock();
        }
    }


    /**
     * Percentage setter for contrast, offset by mContrastMin and skipped on a zero range.
     */
    public final void setContrast(final int value) {

        final float rangeFloat = Math.abs(mContrastMax - mContrastMin);
        if (rangeFloat > 0) {
            final Lock readLock = this.readLock;
            readLock.lock();
            nativeSetContrast(mNativePtr, mContrastMin + PercentScale.toRaw(value, 100f, rangeFloat));
            readLock.unlock();
        }
    }


    /**
     * Percentage setter for sharpness, offset by mSharpnessMin and skipped on a zero range.
     */
    public final void setSharpness(final int value) {

        final float rangeFloat = Math.abs(mSharpnessMax - mSharpnessMin);
        if (rangeFloat > 0) {
            final Lock readLock = this.readLock;
            readLock.lock();
            nativeSetSharpness(mNativePtr, mSharpnessMin + PercentScale.toRaw(value, 100f, rangeFloat));
            readLock.unlock();
        }
    }

    /**
     * Percentage setter for white balance, offset by mWhiteBalanceMin. The separate
     * WhiteBalanceCompo range fields are not used here.
     */
    public final void setWhiteBalance(final int value) {

        final float rangeFloat = Math.abs(mWhiteBalanceMax - mWhiteBalanceMin);
        if (rangeFloat > 0) {
            final Lock readLock = this.readLock;
            readLock.lock();
            nativeSetWhiteBalance(mNativePtr, mWhiteBalanceMin + PercentScale.toRaw(value, 100f, rangeFloat));
            readLock.unlock();
        }
    }

    /**
     * Percentage setter for backlight compensation, offset by mBacklightCompMin.
     */
    public final void setBacklightComp(final int value) {

        final float rangeFloat = Math.abs(mBacklightCompMax - mBacklightCompMin);
        if (rangeFloat > 0) {
            final Lock readLock = this.readLock;
            readLock.lock();
            nativeSetBacklightComp(mNativePtr, mBacklightCompMin + PercentScale.toRaw(value, 100f, rangeFloat));
            readLock.unlock();
        }
    }

    /**
     * Percentage setter for hue. The offset mHueMin may be negative, so a low percentage can
     * produce a negative raw value.
     */
    public final void setHue(final int value) {

        final float rangeFloat = Math.abs(mHueMax - mHueMin);
        if (rangeFloat > 0) {
            final Lock readLock = this.readLock;
            readLock.lock();
            nativeSetHue(mNativePtr, mHueMin + PercentScale.toRaw(value, 100f, rangeFloat));
            readLock.unlock();
        }
    }

    /**
     * Percentage setter for saturation, offset by mSaturationMin.
     */
    public final void setSaturation(final int value) {

        final float rangeFloat = Math.abs(mSaturationMax - mSaturationMin);
        if (rangeFloat > 0) {
            final Lock readLock = this.readLock;
            readLock.lock();
            nativeSetSaturation(mNativePtr, mSaturationMin + PercentScale.toRaw(value, 100f, rangeFloat));
            readLock.unlock();
        }
    }

    /**
     * Percentage setter for iris, offset by mIrisMin.
     */
    public final void setIris(final int value) {

        final float rangeFloat = Math.abs(mIrisMax - mIrisMin);
        if (rangeFloat > 0) {
            final Lock readLock = this.readLock;
            readLock.lock();
            nativeSetIris(mNativePtr, mIrisMin + PercentScale.toRaw(value, 100f, rangeFloat));
            readLock.unlock();
        }
    }

    /**
     * Percentage setter for focus, offset by mFocusMin. It does not change the auto focus setting,
     * which setAutoFocus controls.
     */
    public final void setFocus(final int value) {

        final float rangeFloat = Math.abs(mFocusMax - mFocusMin);
        if (rangeFloat > 0) {
            final Lock readLock = this.readLock;
            readLock.lock();
            nativeSetFocus(mNativePtr, mFocusMin + PercentScale.toRaw(value, 100f, rangeFloat));
            readLock.unlock();
        }
    }

    /**
     * Percentage setter for zoom, offset by mZoomMin.
     */
    public final void setZoom(final int value) {

        final float rangeFloat = Math.abs(mZoomMax - mZoomMin);
        if (rangeFloat > 0) {
            final Lock readLock = this.readLock;
            readLock.lock();
            nativeSetZoom(mNativePtr, mZoomMin + PercentScale.toRaw(value, 100f, rangeFloat));
            readLock.unlock();
        }
    }

    /**
     * Percentage setter for pan, offset by mPanMin.
     */
    public final void setPan(final int value) {

        final float rangeFloat = Math.abs(mPanMax - mPanMin);
        if (rangeFloat > 0) {
            final Lock readLock = this.readLock;
            readLock.lock();
            nativeSetPan(mNativePtr, mPanMin + PercentScale.toRaw(value, 100f, rangeFloat));
            readLock.unlock();
        }
    }

    /**
     * Percentage setter for tilt, offset by mTiltMin.
     */
    public final void setTilt(final int value) {

        final float rangeFloat = Math.abs(mTiltMax - mTiltMin);
        if (rangeFloat > 0) {
            final Lock readLock = this.readLock;
            readLock.lock();
            nativeSetTilt(mNativePtr, mTiltMin + PercentScale.toRaw(value, 100f, rangeFloat));
            readLock.unlock();
        }
    }

    /**
     * Percentage setter for roll, offset by mRollMin.
     */
    public final void setRoll(final int value) {

        final float rangeFloat = Math.abs(mRollMax - mRollMin);
        if (rangeFloat > 0) {
            final Lock readLock = this.readLock;
            readLock.lock();
            nativeSetRoll(mNativePtr, mRollMin + PercentScale.toRaw(value, 100f, rangeFloat));
            readLock.unlock();
        }
    }

    /**
     * The value goes to the device as it is, with no percentage scaling and no range check.
     */
    public final void setPowerlineFrequency(final int value) {
        final Lock readLock = this.readLock;
        readLock.lock();
        nativeSetPowerlineFrequency(mNativePtr, value);
        readLock.unlock();
    }

    public final int getPowerlineFrequency() {
        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            result = nativeGetPowerlineFrequency(mNativePtr);
        } finally {
            readLock.unlock();
        }
        return result;
    }

    public final void setExposureMode(final int value) {
        final Lock readLock = this.readLock;
        readLock.lock();
        nativeSetExposureMode(mNativePtr, value);
        readLock.unlock();
    }

    /**
     * Returns the device's raw mode number, the same kind of value that restoreDefaults sets and
     * then reads back.
     */
    public final int getExposureMode() {
        final Lock readLock = this.readLock;
        int result;
        readLock.lock();
        try {
            result = nativeGetExposureMode(mNativePtr);
        } finally {
            readLock.unlock();
        }
        return result;
    }

    public final void setAutoFocus(final boolean focus) {

        final Lock readLock = this.readLock;
        readLock.lock();
        nativeSetAutoFocus(mNativePtr, focus);
        readLock.unlock();
    }

    /**
     * Any native result above zero counts as on; zero or a negative result reads as off.
     */
    public final boolean isAutoFocus() {
        final Lock readLock = this.readLock;
        boolean result;
        readLock.lock();
        try {
            result = nativeGetAutoFocus(mNativePtr) > 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }


    public final void setAutoWhiteBalance(final boolean autoWhiteBlance) {

        final Lock readLock = this.readLock;
        readLock.lock();
        nativeSetAutoWhiteBalance(mNativePtr, autoWhiteBlance);
        readLock.unlock();
    }

    /**
     * Native result above zero means on, as in isAutoFocus.
     */
    public final boolean isAutoWhiteBalance() {
        final Lock readLock = this.readLock;
        boolean result;
        readLock.lock();
        try {
            result = nativeGetAutoWhiteBalance(mNativePtr) > 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }

    public final void setAutoHue(final boolean autoHue) {

        final Lock readLock = this.readLock;
        readLock.lock();
        nativeSetAutoHue(mNativePtr, autoHue);
        readLock.unlock();
    }

    /**
     * Native result above zero means on, as in isAutoFocus.
     */
    public final boolean isAutoHue() {
        final Lock readLock = this.readLock;
        boolean result;
        readLock.lock();
        try {
            result = nativeGetAutoHue(mNativePtr) > 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }

    public final void setAutoContrast(final boolean autoContrast) {

        final Lock readLock = this.readLock;
        readLock.lock();
        nativeSetAutoContrast(mNativePtr, autoContrast);
        readLock.unlock();
    }

    /**
     * Native result above zero means on, as in isAutoFocus.
     */
    public final boolean isAutoContrast() {
        final Lock readLock = this.readLock;
        boolean result;
        readLock.lock();
        try {
            result = nativeGetAutoContrast(mNativePtr) > 0;
        } finally {
            readLock.unlock();
        }
        return result;
    }

    /**
     * The type code is passed through unchanged under the read lock.
     */
    public final void setDeinterlaceType(final int type) {
        final Lock readLock = this.readLock;
        readLock.lock();
        nativeSetDeinterlaceType(mNativePtr, type);
        readLock.unlock();
    }

    /**
     * Holds the native object's handle and is passed to every instance native call. It is 0 after
     * close; loadParams, restoreDefaults and close check for 0, while other calls pass it as it
     * is.
     */
    protected long mNativePtr;
    /**
     * Each control has a Min, Max and Def triple. applyParams fills them from a cached array, and
     * loadParams calls collectParams right after nativeUpdateCameraParams, so that native call is
     * the other path by which they change. connect and close leave them as they were.
     */
    protected int mWhiteBalanceCompoMin, mWhiteBalanceCompoMax, mWhiteBalanceCompoDef;
    protected int mWhiteBalanceMin, mWhiteBalanceMax, mWhiteBalanceDef;

    protected int mBrightnessMin, mBrightnessMax, mBrightnessDef;
    protected int mContrastMin, mContrastMax, mContrastDef;
    protected int mSharpnessMin, mSharpnessMax, mSharpnessDef;
    protected int mGainMin, mGainMax, mGainDef;
    protected int mGammaMin, mGammaMax, mGammaDef;
    protected int mSaturationMin, mSaturationMax, mSaturationDef;
    protected int mHueMin, mHueMax, mHueDef;
    protected int mBacklightCompMin, mBacklightCompMax, mBacklightCompDef;
    protected int mFocusMin, mFocusMax, mFocusDef;
    protected int mIrisMin, mIrisMax, mIrisDef;
    protected int mZoomMin, mZoomMax, mZoomDef;
    protected int mPanMin, mPanMax, mPanDef;
    protected int mTiltMin, mTiltMax, mTiltDef;
    protected int mRollMin, mRollMax, mRollDef;
    protected int mExposureMin, mExposureMax, mExposureDef;

    /**
     * Set by loadParams before it queries the device, or by connect on a cache hit; cleared by
     * connect and close. restoreDefaults does nothing while it is false, and the loader task
     * queued by startTask skips its work while it is true.
     */
    public boolean paramsLoaded = false;

    /**
     * True only when every bit of x is set in ctrlSupports. With ctrlSupports 0b111, x 0b101 gives
     * true and x 0b1000 gives false. x = 0 gives true.
     */
    public final boolean isCtrlSupported(final long x) {
        return (ctrlSupports & x) == x;
    }

    /**
     * For x below 0x80000000 this is the same all-bits test as isCtrlSupported. Bits of x at
     * position 31 and above are masked out of the right side, so the test holds only if those bits
     * are clear in procSupports.
     */
    public final boolean isProcSupported(final long x) {
        return (procSupports & x) == (x & 0x7fffffffL);
    }
    /**
     * Bit masks of supported controls read from the device in connect. They are zero before
     * connect, after close, and after loadParams finds no native object. A zero pair makes connect
     * skip the cache and loadParams skip the query.
     */
    public long ctrlSupports;
    public long procSupports;

    /**
     * Collects Size entries for one fourcc, or for every format when format is -1. Null JSON gives
     * an empty list. A format entry missing a field is skipped by the inner catch, but any sizes
     * parseFrameSizes added before the failure stay in the list. A malformed document or a missing
     * "formats" array ends parsing and returns what was gathered so far.
     */
    public static ArrayList<Size> parseSizes(final int format, final String jsonSizes) {
        final ArrayList<Size> list = new ArrayList<>();
        if (jsonSizes == null) return list;
        try {
            final JSONArray jsonFormats = new JSONObject(jsonSizes)
                    .getJSONArray("formats");
            final int numFormats = jsonFormats.length();
            for (int i = 0; i < numFormats; i++) {
                final JSONObject formatObj = jsonFormats.getJSONObject(i);
                try {
                    final int fmt = formatObj.getInt("formatFourcc");
                    if (fmt == format || format == -1) {
                        parseFrameSizes(formatObj, fmt, list);
                    }
                } catch (final JSONException ignored) {
                }
            }
        } catch (final Throwable ignored) {
        }
        return list;
    }

    /**
     * Reads the format-level fields first, so if any of them is missing nothing is added for that
     * format. Frames are added one by one, so a frame missing a field throws after the earlier
     * frames are already in out. Every Size gets the format's fourcc, interlace flag and still
     * capture method.
     */
    public static void parseFrameSizes(final JSONObject formatObj,
                                       final int fourcc, final ArrayList<Size> out)
            throws JSONException {
        final JSONArray sizes = formatObj.getJSONArray("sizes");
        final boolean interlaced = formatObj.getBoolean("interlaced");
        final int defaultIdx = formatObj.getInt("defaultFrameIndex");
        final int captureMethod = formatObj.getInt("bStillCaptureMethod");

        final int n = sizes.length();
        for (int j = 0; j < n; j++) {
            final JSONObject frameObj = sizes.getJSONObject(j);
            final int frameIndex = frameObj.getInt("frameIndex");
            final int width = frameObj.getInt("width");
            final int height = frameObj.getInt("height");
            final long interval = frameObj.getLong("interval");

            final long minInterval = frameObj.getLong("minInterval");

            final JSONArray intervalsArray = frameObj.getJSONArray("intervals");
            final int numIntervals = intervalsArray.length();
            final long[] frameIntervals = new long[numIntervals];
            for (int k = 0; k < numIntervals; k++)
                frameIntervals[k] = intervalsArray.getLong(k);

            // Marks only the frame whose frameIndex equals the format's defaultFrameIndex. With
            // defaultFrameIndex 2 and frames indexed 1, 2, 3, only the second is enabled, and
            // getDefaultSize picks it. If no index matches, the format has no enabled size.
            final boolean enabled = defaultIdx == frameIndex;

            final Size size = new Size();
            size.format = fourcc;
            size.width = width;
            size.height = height;
            size.interlaced = interlaced;
            size.enabled = enabled;
            size.frameInterval = interval;
            size.frameIntervals = frameIntervals;
            size.type = captureMethod;
            out.add(size);
        }
    }

    /**
     * Cache of fourcc to list of Size, built once by getSizesByFormat and cleared by connect and
     * close.
     */
    public SparseArray sizesByFormat;

    /**
     * Returns the cached map if present. Otherwise it parses every format into its own list.
     * Unlike parseSizes, a format that throws part way is left out entirely, because map.put comes
     * after parseFrameSizes. A repeated fourcc replaces the earlier list. A null or unparseable
     * document still caches an empty map, so it is not parsed again until connect or close clears
     * the cache.
     */
    public final SparseArray getSizesByFormat() {
        if (sizesByFormat != null)
            return sizesByFormat;

        final String jsonSizes = getSupportedSizeJson();
        final SparseArray map = new SparseArray<>();
        if (jsonSizes != null) {
            try {
                final JSONArray jsonFormats = new JSONObject(jsonSizes)
                        .getJSONArray("formats");
                final int numFormats = jsonFormats.length();
                for (int i = 0; i < numFormats; i++) {
                    final JSONObject formatObj = jsonFormats.getJSONObject(i);
                    try {
                        final int fmt = formatObj.getInt("formatFourcc");
                        final ArrayList<Size> list = new ArrayList<>();
                        parseFrameSizes(formatObj, fmt, list);
                        map.put(fmt, list);
                    } catch (final JSONException ignored) {
                    }
                }
            } catch (final Throwable ignored) {

            }
        }
        sizesByFormat = map;
        return map;
    }

    /**
     * Cache for getCurrentSize. setPreviewSize, connect and close clear it.
     */
    public Size currentSize;

    /**
     * Searches the list for the current preview width, height and format, and stores a new Size
     * built from the first match. Its frameInterval is set to the requested frameInterval, or to
     * the size's own interval when that is 0. The list entry itself is not assigned. If nothing
     * matches, null is returned and the cache stays empty, so the next call searches again.
     */
    public final Size getCurrentSize() {
        if (currentSize != null) return currentSize;
        final SparseArray sizesByFormat = getSizesByFormat();
        // previewFormat is -1 after connect until setPreviewSize runs, so this lookup finds no
        // list. The parseSizes fallback then collects every format, since -1 matches all.
        List<Size> list = (List<Size>) sizesByFormat.get(previewFormat);
        if (list == null)
            list = parseSizes(previewFormat, getSupportedSizeJson());
        for (final Size size : list)
            if (size.width == previewWidth && size.height == previewHeight && size.format == previewFormat) {
                currentSize = new Size(size);
                currentSize.frameInterval = frameInterval > 0 ? frameInterval : size.frameInterval;
                break;
            }
        return currentSize;
    }

    /**
     * Returns the list held in the cached map when the format is there, so changes a caller makes
     * to that list change the cache. Otherwise it returns a freshly parsed list. A format missing
     * from both gives an empty list.
     */
    public final List getSizes(final int format) {
        final SparseArray sizesByFormat = getSizesByFormat();
        List<Size> list = (List<Size>) sizesByFormat.get(format);
        if (list == null)
            list = parseSizes(format, getSupportedSizeJson());
        return list;
    }

    /**
     * Fetches the still-size JSON under the read lock and parses it after releasing it. Sizes are
     * produced only when bStillCaptureMethod is 2; any other method returns an empty list. Each
     * still_sizes entry adds one Size per image size pattern, all with the document's format. A
     * parse error returns what was collected before it.
     */
    public final ArrayList<Size> getStillSizes() {
        final ArrayList<Size> list = new ArrayList<>();
        String jsonSizes;
        {
            final Lock readLock = this.readLock;
            readLock.lock();
                try {
                    jsonSizes = nativeGetSupportedStillSize(mNativePtr);
                } finally {
                    readLock.unlock();
                }
        }
            if (!TextUtils.isEmpty(jsonSizes))
                try {
                    final JSONObject obj = new JSONObject(jsonSizes);
                    final int format = obj.getInt("formatFourcc");
                    final int method = obj.getInt("bStillCaptureMethod");
                    if (method == 2) {
                        final JSONArray sizes = obj.getJSONArray("still_sizes");
                        final int numSizes = sizes.length();
                        for (int i = 0; i < numSizes; i++) {
                            final JSONObject sizeObj = sizes.getJSONObject(i);
                            final JSONArray patterns = sizeObj
                                    .getJSONArray("imageSizePatterns");
                            final int numPatterns = patterns.length();
                            for (int j = 0; j < numPatterns; j++) {
                                final JSONObject pattern = patterns
                                        .getJSONObject(j);
                                final int width = pattern.getInt("wWidth");
                                final int height = pattern.getInt("wHeight");
                                final Size size = new Size(format, width, height, 0, method);
                                list.add(size);
                            }
                        }
                    }
                } catch (final Throwable ignored) {
                }
        return list;
    }

    /**
     * Looks for the first enabled size in the fixed format order MJPG, YUY2, H264, H265, HEVC,
     * then in the other formats in the map's ascending key order. For example, if MJPG has no
     * enabled size but YUY2 does, YUY2's is returned. The result is null when no format has an
     * enabled size.
     */
    public final Size getDefaultSize() {
        final int[] formats = new int[]{mjpegFormat, yuy2Format, h264Format, h265Format, hevcFormat};
        // Works on a clone so that removing the preferred formats below does not remove them from
        // the cached map.
        final SparseArray sizesByFormat = getSizesByFormat().clone();
        for (final int format : formats) {
            final List sizeList = (List) sizesByFormat.get(format);
            if (sizeList != null)
                for (final Size size : (List<Size>) sizeList)
                    if (size.enabled) return size;
        }
        for (final int format : formats)
            sizesByFormat.remove(format);
        final int n = sizesByFormat.size();
        for (int i = 0; i < n; i++) {
            final List sizeList = (List) sizesByFormat.valueAt(i);
            if (sizeList != null)
                for (final Size size : (List<Size>) sizeList)
                    if (size.enabled) return size;
        }
        return null;
    }

    /**
     * Last value passed to setOutputRotate; nothing here reads it back from the device.
     */
    public int outputRotation;
    public int deviceIndex = 0;
    /**
     * Handle built in connect from the caller's handle. close closes this one and sets the field
     * to null.
     */
    public UsbDeviceHandle connection;

    /**
     * A single worker thread, so tasks from startTask run one at a time in the order submitted.
     * close shuts it down, and tasks submitted afterwards are rejected by the executor.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Both come from one ReentrantReadWriteLock made in the constructor. Readers run together, and
     * the writer waits for every reader to finish and blocks new ones.
     */
    public final ReentrantReadWriteLock.ReadLock readLock;
    public final ReentrantReadWriteLock.WriteLock writeLock;

    /**
     * Instance natives and static natives alike take the handle as id_camera; callers here always
     * pass mNativePtr.
     */
    private native long nativeCreate();

    private native void nativeDestroy(long id_camera);

    private native int nativeConnect(long id_camera, int fileDescriptor, int deviceIndex, float max_bandwidth);

    private native int nativeUpdateCameraParams(long id_camera);

    /**
     * close calls this and then nativeDestroy, in that order, under the write lock.
     */
    private native static int nativeRelease(long id_camera);

    private native static int nativeSetPreviewSize(long id_camera, int width, int height,
                                                   long interval, int format);

    private native static String nativeGetSupportedSize(long id_camera);

    private native static String nativeGetSupportedStillSize(long id_camera);

    private native static long nativeGetProcSupports(long id_camera);

    private native static long nativeGetCtrlSupports(long id_camera);

    private native static int nativeGetAutoWhiteBalance(long id_camera);

    private native static int nativeSetAutoWhiteBalance(long id_camera, boolean autoWhiteBlance);

    private native static int nativeGetAutoWhiteBalanceCompo(long id_camera);

    private native static int nativeSetAutoWhiteBalanceCompo(long id_camera, boolean autoWhiteBlanceCompo);

    private native static int nativeSetWhiteBalance(long id_camera, int whiteBalance);

    private native static int nativeGetWhiteBalance(long id_camera);

    private native static int nativeSetWhiteBalanceCompo(long id_camera, int whiteBalance);

    private native static int nativeGetWhiteBalanceCompo(long id_camera);

    private native static int nativeSetBacklightComp(long id_camera, int backlight_comp);

    private native static int nativeGetBacklightComp(long id_camera);

    private native static int nativeSetBrightness(long id_camera, int brightness);

    private native static int nativeGetBrightness(long id_camera);

    private native static int nativeSetContrast(long id_camera, int contrast);

    private native static int nativeGetContrast(long id_camera);

    private native static int nativeSetSharpness(long id_camera, int sharpness);

    private native static int nativeGetSharpness(long id_camera);

    private native static int nativeSetGain(long id_camera, int gain);

    private native static int nativeGetGain(long id_camera);

    private native static int nativeSetGamma(long id_camera, int gamma);

    private native static int nativeGetGamma(long id_camera);

    private native static int nativeSetSaturation(long id_camera, int saturation);

    private native static int nativeGetSaturation(long id_camera);

    private native static int nativeSetHue(long id_camera, int hue);

    private native static int nativeGetHue(long id_camera);

    private native static int nativeSetAutoHue(long id_camera, boolean autohue);

    private native static int nativeGetAutoHue(long id_camera);

    private native static int nativeSetAutoContrast(long id_camera, boolean autocontrast);

    private native static int nativeGetAutoContrast(long id_camera);

    private native static int nativeSetPowerlineFrequency(long id_camera, int frequency);

    private native static int nativeGetPowerlineFrequency(long id_camera);

    private native static int nativeSetExposureMode(long id_camera, int exposureMode);

    private native static int nativeGetExposureMode(long id_camera);

    private native static int nativeSetExposurePriority(long id_camera, int priority);

    private native static int nativeGetExposurePriority(long id_camera);

    private native static int nativeSetExposure(long id_camera, int exposure);

    private native static int nativeGetExposure(long id_camera);

    private native static int nativeSetAutoFocus(long id_camera, boolean autofocus);

    private native static int nativeGetAutoFocus(long id_camera);

    private native static int nativeSetFocus(long id_camera, int focus);

    private native static int nativeGetFocus(long id_camera);

    private native static int nativeSetIris(long id_camera, int iris);

    private native static int nativeGetIris(long id_camera);

    private native static int nativeSetZoom(long id_camera, int zoom);

    private native static int nativeGetZoom(long id_camera);

    private native static int nativeSetPan(long id_camera, int pan);

    private native static int nativeGetPan(long id_camera);

    private native static int nativeSetTilt(long id_camera, int tilt);

    private native static int nativeGetTilt(long id_camera);

    private native static int nativeSetRoll(long id_camera, int roll);

    private native static int nativeGetRoll(long id_camera);

    private native static int nativeSetPreviewDisplay(long id_camera, Surface surface);

    /**
     * setFrameCallback passes a CameraCallbacks here, so that type must implement IFrameCallback
     * for the code to compile. stopPreview and close pass null to detach it.
     */
    private native static int nativeSetFrameCallback(long id_camera, IFrameCallback iFrameCallback);

    private native static int nativeStartPreview(long id_camera);

    private native static int nativeStopPreview(long id_camera);

    private native static String nativeGetVersion(long id_camera);

    private native static void nativeSetEnableMJPGOutput(long id_camera, boolean enable);

    private native static String nativeGetCurrentTransferMethod(long id_camera);

    private native static float nativeGetCurrentFrameRate(long id_camera);

    private native static String nativeGetDescriptions(long id_camera);

    private native static void nativeSetOutputRotate(long id_camera, int degree);

    private native static int nativeSetScanningMode(long id_camera, int scanning_mode);

    private native static int nativeGetAnalogVideoStandard(long id_camera);

    private native static int nativeGetAnalogVideoLockState(long id_camera);

    private native static int nativeGetScanningMode(long id_camera);

    private native static int nativeTriggerStill(long id_camera);

    private native static int nativeGetConnectionSpeed(long id_camera);

    private native static void nativeSetFrameOutputFlip(long id_camera, boolean vflip, boolean hflip);

    private native static void nativeSetDeinterlaceType(long id_camera, int type);

    /**
     * setButtonCallback passes a USBCameraService, which therefore must implement IButtonCallback.
     */
    private native static int nativeSetButtonCallback(long id_camera, IButtonCallback iButtonCallback);

    private native static int nativeSetPrivacy(long id_camera, boolean privacy);

    private native static int nativeGetPrivacy(long id_camera);

    private native static int nativeSetRawCallback(long id_camera, IRawCallback iRawCallback);

    private native static int nativeSetStillSize(long id_camera, int still_width, int still_height);

    @FastNative
    private native static void nativeRequestFrame(long id_camera);

    /**
     * setErrorCallback passes a CameraCallbacks, which therefore must implement IErrorCallback.
     */
    private native static int nativeSetErrorCallback(long id_camera, IErrorCallback iErrorCallabck);

    private native static int nativeSetStatusCallback(long id_camera, IStatusCallback iStatusCallback);

    /**
     * The locks are created first, then the library is loaded if the static block failed, and only
     * then is nativeCreate called, since a native call needs the library in place. The Context is
     * used only for that fallback load.
     */
    public UVCCamera(final Context context) {
        final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
        synchronized (UVCCamera.class) {
            if (!libraryLoaded) {
                // The fallback loader is kept in a local named logger. The library counts as
                // loaded once loadLibrary returns, and if that call throws, the constructor fails
                // before nativeCreate.
                final ReLinkerInstance logger = new ReLinkerInstance();
                ReLinkerInstance.log("Beginning load of %s...", "USBVideo");
                logger.loadLibrary(context, "USBVideo");
                libraryLoaded = true;
            }
        }
        mNativePtr = nativeCreate();
    }

    /**
     * Defaults until setPreviewSize is called. connect and close set previewFormat to -1 but leave
     * the width and height as they were.
     */
    public int previewFormat = mjpegFormat, previewWidth = 640, previewHeight = 480;
    public int stillWidth = 0, stillHeight = 0;
    public long frameInterval = 0;

    /**
     * interval is stored as frameInterval and passed to the device unchanged. The cached current
     * size is dropped before the size check, so even a rejected call clears it. The fields are
     * updated whether or not the native call succeeds; only the return value reports failure, with
     * native 0 meaning success.
     */
    public final boolean setPreviewSize(final long interval, final int width, final int height, final int format) {
        currentSize = null;
        // A zero or negative width or height returns false before the lock is taken and changes no
        // field.
        if (width <= 0 || height <= 0) return false;
        final Lock readLock = this.readLock;
        boolean isOK = false;
        readLock.lock();
           try {
                   previewFormat = format;
                   frameInterval = interval;
               previewWidth = width;
               previewHeight = height;
               // Only a native result of 0 counts as success. With a 640x480 MJPG request the four
               // fields hold those values whatever this returns.
               if (nativeSetPreviewSize(mNativePtr, width, height, interval, format) == 0)
                   isOK = true;
        } finally {
               readLock.unlock();
           }
        return isOK;
    }

    /**
     * A zero width or height clears the stored still size without calling the device. Other
     * values, including negative ones, go to the device, and the fields change only when it
     * returns 0.
     */
    public final void setStillSize(final int width, final int height) {
        if (width == 0 || height == 0) {
            stillWidth = 0;
            stillHeight = 0;
            return;
        }
        final Lock readLock = this.readLock;
        readLock.lock();
        try {
            final int ret = nativeSetStillSize(mNativePtr, width, height);
            if (ret == 0) {
                stillWidth = width;
                stillHeight = height;
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * The native result is not checked, so a failed start raises no error here.
     */
    public final void startPreview() {
        final Lock readLock = this.readLock;
        readLock.lock();
            try {
                nativeStartPreview(mNativePtr);
            } finally {
                readLock.unlock();
            }
    }

    /**
     * Holds the future of the parameter loader from startTask, not the caller's task. close waits
     * on it before releasing the native object.
     */
    public Future previewFuture;

    /**
     * Stops streaming and then detaches all five callbacks, so they have to be set again before
     * the next startPreview if frames, raw data, errors, status or button events are still wanted.
     */
    public final void stopPreview() {
        final Lock readLock = this.readLock;
        readLock.lock();
            try {
                nativeStopPreview(mNativePtr);
                nativeSetFrameCallback(mNativePtr, null);
                nativeSetRawCallback(mNativePtr, null);
                nativeSetErrorCallback(mNativePtr, null);
                nativeSetStatusCallback(mNativePtr, null);
                nativeSetButtonCallback(mNativePtr, null);
            } finally {
                readLock.unlock();
            }
    }

    /**
     * Asks the device for a still capture; the native result is not checked.
     */
    public final void triggerStill() {
        final Lock readLock = this.readLock;
        readLock.lock();
            try {
                nativeTriggerStill(mNativePtr);
            } finally {
                readLock.unlock();
            }
    }

    /**
     * Takes no lock and does not check mNativePtr, so after close it passes 0 to the native side.
     */
    public final void requestFrame() {
        nativeRequestFrame(mNativePtr);
    }

    /**
     * Writes each control's stored default back to the device, sets auto focus and auto white
     * balance on, privacy off, and requests exposure mode 2. The defaults only mean anything once
     * paramsLoaded is true.
     */
    public final void restoreDefaults() {
        final Lock readLock = this.readLock;
        readLock.lock();
        try {
            // defaults are only known once the parameters have been loaded
            if (mNativePtr != 0 && paramsLoaded) {
                nativeSetBrightness(mNativePtr, mBrightnessDef);
                nativeSetContrast(mNativePtr, mContrastDef);
                nativeSetFocus(mNativePtr, mFocusDef);
                nativeSetGain(mNativePtr, mGainDef);
                nativeSetHue(mNativePtr, mHueDef);
                nativeSetGamma(mNativePtr, mGammaDef);
                nativeSetIris(mNativePtr, mIrisDef);
                nativeSetSaturation(mNativePtr, mSaturationDef);
                nativeSetSharpness(mNativePtr, mSharpnessDef);
                nativeSetWhiteBalance(mNativePtr, mWhiteBalanceDef);
                nativeSetBacklightComp(mNativePtr, mBacklightCompDef);
                nativeSetZoom(mNativePtr, mZoomDef);
                nativeSetExposure(mNativePtr, mExposureDef);
                nativeSetPan(mNativePtr, mPanDef);
                nativeSetTilt(mNativePtr, mTiltDef);
                nativeSetRoll(mNativePtr, mRollDef);
                nativeSetAutoFocus(mNativePtr, true);
                nativeSetAutoWhiteBalance(mNativePtr, true);
                nativeSetPrivacy(mNativePtr, false);
                nativeSetExposureMode(mNativePtr, 2);
                // fall back to mode 8 when the device does not accept mode 2
                if (nativeGetExposureMode(mNativePtr) != 2)
                    nativeSetExposureMode(mNativePtr, 8);
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Reads a 51-int array in the layout collectParams writes: 17 triples of min, max and default.
     * A shorter array throws ArrayIndexOutOfBoundsException part way, leaving the fields already
     * assigned changed. The second block reads entries 24 to 50.
     */
    public final void applyParams(final int[] params) {
        {
            int i = 0;
            mBrightnessMin = params[i++];
            mBrightnessMax = params[i++];
            mBrightnessDef = params[i++];

            mContrastMin = params[i++];
            mContrastMax = params[i++];
            mContrastDef = params[i++];

            mSharpnessMin = params[i++];
            mSharpnessMax = params[i++];
            mSharpnessDef = params[i++];

            mGainMin = params[i++];
            mGainMax = params[i++];
            mGainDef = params[i++];

            mGammaMin = params[i++];
            mGammaMax = params[i++];
            mGammaDef = params[i++];

            mWhiteBalanceMin = params[i++];
            mWhiteBalanceMax = params[i++];
            mWhiteBalanceDef = params[i++];

            mWhiteBalanceCompoMin = params[i++];
            mWhiteBalanceCompoMax = params[i++];
            mWhiteBalanceCompoDef = params[i++];

            mBacklightCompMin = params[i++];
            mBacklightCompMax = params[i++];
            mBacklightCompDef = params[i++];

        }

        {
            // 24 is where the first block ends: eight triples of three. For example, hue is read
            // from entries 24, 25 and 26.
            int i = 24;
            mHueMin = params[i++];
            mHueMax = params[i++];
            mHueDef = params[i++];

            mSaturationMin = params[i++];
            mSaturationMax = params[i++];
            mSaturationDef = params[i++];

            mIrisMin = params[i++];
            mIrisMax = params[i++];
            mIrisDef = params[i++];

            mExposureMin = params[i++];
            mExposureMax = params[i++];
            mExposureDef = params[i++];

            mZoomMin = params[i++];
            mZoomMax = params[i++];
            mZoomDef = params[i++];

            mPanMin = params[i++];
            mPanMax = params[i++];
            mPanDef = params[i++];

            mTiltMin = params[i++];
            mTiltMax = params[i++];
            mTiltDef = params[i++];

            mRollMin = params[i++];
            mRollMax = params[i++];
            mRollDef = params[i++];

            mFocusMin = params[i++];
            mFocusMax = params[i++];
            mFocusDef = params[i++];
        }
    }

    /**
     * Writes 17 min, max, default triples, 51 ints, in the exact order applyParams reads them.
     * Reordering either method without the other would put cached values into the wrong controls.
     */
    public final int[] collectParams() {
        final int[] ret = new int[51];
        int i = 0;
        ret[i++] = mBrightnessMin;
        ret[i++] = mBrightnessMax;
        ret[i++] = mBrightnessDef;

        ret[i++] = mContrastMin;
        ret[i++] = mContrastMax;
        ret[i++] = mContrastDef;

        ret[i++] = mSharpnessMin;
        ret[i++] = mSharpnessMax;
        ret[i++] = mSharpnessDef;

        ret[i++] = mGainMin;
        ret[i++] = mGainMax;
        ret[i++] = mGainDef;

        ret[i++] = mGammaMin;
        ret[i++] = mGammaMax;
        ret[i++] = mGammaDef;

        ret[i++] = mWhiteBalanceMin;
        ret[i++] = mWhiteBalanceMax;
        ret[i++] = mWhiteBalanceDef;

        ret[i++] = mWhiteBalanceCompoMin;
        ret[i++] = mWhiteBalanceCompoMax;
        ret[i++] = mWhiteBalanceCompoDef;

        ret[i++] = mBacklightCompMin;
        ret[i++] = mBacklightCompMax;
        ret[i++] = mBacklightCompDef;

        ret[i++] = mHueMin;
        ret[i++] = mHueMax;
        ret[i++] = mHueDef;

        ret[i++] = mSaturationMin;
        ret[i++] = mSaturationMax;
        ret[i++] = mSaturationDef;

        ret[i++] = mIrisMin;
        ret[i++] = mIrisMax;
        ret[i++] = mIrisDef;

        ret[i++] = mExposureMin;
        ret[i++] = mExposureMax;
        ret[i++] = mExposureDef;

        ret[i++] = mZoomMin;
        ret[i++] = mZoomMax;
        ret[i++] = mZoomDef;

        ret[i++] = mPanMin;
        ret[i++] = mPanMax;
        ret[i++] = mPanDef;

        ret[i++] = mTiltMin;
        ret[i++] = mTiltMax;
        ret[i++] = mTiltDef;

        ret[i++] = mRollMin;
        ret[i++] = mRollMax;
        ret[i++] = mRollDef;

        ret[i++] = mFocusMin;
        ret[i++] = mFocusMax;
        ret[i++] = mFocusDef;

        return ret;
    }

    /**
     * Holds the write lock for the whole setup, so no read-locked call can see half-reset state.
     * The support masks and size JSON are read even when nativeConnect returns nonzero. A nonzero
     * result, or an exception caught inside, leaves result non-zero and becomes an
     * UnsupportedOperationException thrown after the lock is released.
     */
    public final void connect(final UsbDeviceHandle connection, final int deviceIndex) {
        final Lock writeLock = this.writeLock;
        writeLock.lock();
        int result = -1;
        try {
            this.deviceIndex = deviceIndex;
            paramsLoaded = false;
            procSupports = ctrlSupports = 0;
            // previewFormat -1 means no format is chosen yet, and lookups by that format fall back
            // to parsing every format.
            previewFormat = -1;
            frameInterval = 0;
            supportedSizeJson = null;
            sizesByFormat = null;
            currentSize = null;
            // The field holds a new UsbDeviceHandle built from the argument; close later closes
            // this field's handle, not the argument.
            this.connection = new UsbDeviceHandle(connection);
            // The third and fourth arguments are the device index and a bandwidth factor of 1.0.
            final int ret = nativeConnect(mNativePtr, this.connection.getFileDescriptor(),
                    deviceIndex,
                    1.0f);
            ctrlSupports = nativeGetCtrlSupports(mNativePtr);
            procSupports = nativeGetProcSupports(mNativePtr);
            supportedSizeJson = nativeGetSupportedSize(mNativePtr);
            // Both masks zero skips the cache lookup, and loadParams likewise skips the device
            // query.
            if (ctrlSupports != 0 || procSupports != 0) {
                // cached control ranges are keyed by vendor id, product id and device index
                final long key =
                        ((long) (this.connection.getVendorId()) << 32) |
                                ((long) this.connection.getProductId() << 16) |
                                (long) this.deviceIndex;
                // On a cache hit the stored ranges go into the fields and paramsLoaded is set, so
                // the queued loadParams task returns without querying the device. The key formula
                // must stay identical to the one in loadParams or lookups miss. With vendor 0x12,
                // product 0x34 and index 1 the key is 0x1200000000 | 0x340000 | 0x1 = 0x1200340001.
                final int[] cached;
                // LongSparseArray is not thread-safe and the cache is shared by every instance, so
                // each read and write here and in loadParams synchronizes on the cache object.
                synchronized (paramsCache) {
                    cached = paramsCache.get(key);
                }
                if (cached != null) {
                    applyParams(cached);
                    paramsLoaded = true;
                }
            }
            // If nativeConnect throws, this line is skipped and result stays -1.
            result = ret;
        } catch (final Exception e) {
        } finally {
            writeLock.unlock();
        }
        // With a native result of -5 the message is "E:-5/" followed by the text nativeStrError
        // gives for -5. The connection and cleared state set above stay in place after the throw.
        if (result != 0)
            throw new UnsupportedOperationException("E:" + result + "/" + nativeStrError(result));
    }

    /**
     * Shuts the executor to new tasks, stops the preview and detaches the callbacks, waits for the
     * loader task, then releases and destroys the native object under the write lock, and finally
     * closes the connection and clears the cached state. Only the loader's future is awaited, not
     * the caller's task from startTask.
     */
    public final void close() {
        executor.shutdown();

        final Lock readLock = this.readLock;
        readLock.lock();
            nativeStopPreview(mNativePtr);
            nativeSetFrameCallback(mNativePtr, null);
            nativeSetRawCallback(mNativePtr, null);
            nativeSetErrorCallback(mNativePtr, null);
            nativeSetStatusCallback(mNativePtr, null);
            nativeSetButtonCallback(mNativePtr, null);
        readLock.unlock();

        // Any exception from the loader, or an interruption while waiting, is ignored so that
        // close still goes on to the release steps.
        try {
            if (previewFuture != null)
                previewFuture.get();
            previewFuture = null;
        } catch (final Exception ignored) {
        }

        final Lock writeLock = this.writeLock;
        writeLock.lock();
        // The check against 0 makes a second close skip the native release and destroy, just as
        // the null check below skips closing the connection again.
        if (mNativePtr != 0) {
            nativeRelease(mNativePtr);
            nativeDestroy(mNativePtr);
            mNativePtr = 0;
        }
        writeLock.unlock();

        if (connection != null) {
            connection.close();
            connection = null;
        }

        paramsLoaded = false;
        procSupports = ctrlSupports = 0;
        previewFormat = -1;
        frameInterval = 0;
        supportedSizeJson = null;
        sizesByFormat = null;
        currentSize = null;
    }

    /**
     * Submits the parameter loader first and the caller's task second. The single-thread executor
     * runs them in that order, so the task starts after the ranges are loaded or restored from the
     * cache. previewFuture keeps only the loader's future.
     */
    public final void startTask(final CameraTask callable) {
        previewFuture = executor.submit(new Runnable() {
            @Override
            public void run() {
                // On a cache hit in connect, paramsLoaded is already true and the device is not
                // queried again.
                if (paramsLoaded) return;
                loadParams();
            }
        });
                executor.submit(callable);
    }

    /**
     * Returns null before connect and after close.
     */
    public final UsbDevice getUsbDevice() {
        return connection != null ? connection.getUsbDevice() : null;
    }

    public final void setFrameOutputFlip(boolean vflip, boolean hflip) {
        final Lock readLock = this.readLock;
        readLock.lock();
        nativeSetFrameOutputFlip(mNativePtr, vflip, hflip);
        readLock.unlock();
    }

    public final void setEnableMJPGOutput(boolean enable) {
        final Lock readLock = this.readLock;
        readLock.lock();
        nativeSetEnableMJPGOutput(mNativePtr, enable);
        readLock.unlock();
    }

    /**
     * Filled by connect and cleared by connect and close. getSupportedSizeJson refetches it when
     * it is empty.
     */
    public String supportedSizeJson;

    /**
     * A null or empty cached string triggers a fresh native query. If the device keeps returning
     * null or empty, every call queries again.
     */
    public final String getSupportedSizeJson() {
        if (!TextUtils.isEmpty(supportedSizeJson)) return supportedSizeJson;
        final Lock readLock = this.readLock;
                    readLock.lock();
            supportedSizeJson = nativeGetSupportedSize(mNativePtr);
            readLock.unlock();
        return supportedSizeJson;
    }

    /**
     * Takes no lock and passes whatever mNativePtr holds at the time of the call.
     */
    public final void setErrorCallback(final CameraCallbacks callback) {
        nativeSetErrorCallback(mNativePtr, callback);
    }

    /**
     * Sets paramsLoaded before querying, so a second call returns at once. The query and cache
     * write happen only when a support mask is non-zero. The new ranges are stored under the same
     * vendor, product and index key that connect builds, so a later connect to that device can
     * skip this query.
     */
    public final void loadParams() {
        final Lock readLock = this.readLock;
        readLock.lock();
        try {
            if (mNativePtr != 0) {
                if (paramsLoaded) return;
                paramsLoaded = true;
                if (ctrlSupports != 0 || procSupports != 0) {
                    nativeUpdateCameraParams(mNativePtr);
                    if (mNativePtr != 0 && connection != null) {
                        final long key =
                                ((long) (connection.getVendorId()) << 32) |
                                        ((long) connection.getProductId() << 16) |
                                        (long) this.deviceIndex;
                        synchronized (paramsCache) {
                            // The array comes from collectParams right after
                            // nativeUpdateCameraParams, so it holds the ranges as they stand after
                            // that call.
                            paramsCache.append(key, collectParams());
                        }
                    }
                }
            } else {
                // With no native object there is nothing to query, so the support masks are
                // cleared and paramsLoaded stays as it was.
                procSupports = ctrlSupports = 0;
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Takes no lock and passes the current mNativePtr.
     */
    public final void setButtonCallback(USBCameraService callback) {
        nativeSetButtonCallback(mNativePtr, callback);
    }

    /**
     * Read lock only. A null callback detaches the raw callback, as stopPreview does.
     */
    public final void setRawCallback(final IRawCallback callback) {
        final Lock readLock = this.readLock;
        readLock.lock();
            nativeSetRawCallback(mNativePtr, callback);
        readLock.unlock();
    }

    /**
     * Hands the Surface to the native side for preview output under the read lock; the native
     * result is not checked.
     */
    public final void setPreviewDisplay(final Surface surface) {
        final Lock readLock = this.readLock;
        readLock.lock();
            try {
                nativeSetPreviewDisplay(mNativePtr, surface);
            } finally {
                readLock.unlock();
            }
    }

    /**
     * Registers the frame callback under the read lock. stopPreview and close clear it, so it has
     * to be set again before a restart if frames are still wanted.
     */
    public final void setFrameCallback(final CameraCallbacks callback) {
            final Lock readLock = this.readLock;
            readLock.lock();
                try {
                    nativeSetFrameCallback(mNativePtr, callback);
                } finally {
                    readLock.unlock();
                }
    }

    /**
     * Static, so the setting applies to the whole native library rather than to one camera.
     */
    public static native void nativeSetIgnoreJpegWarning(boolean ignore);

    @FastNative
    public static native void nativeDirectByteBufferCopy(ByteBuffer dest, ByteBuffer src, int dest_max_size);

    @FastNative
    public static native ByteBuffer nativeExtractSpspps(ByteBuffer csd, int size);

    @FastNative
    public static native ByteBuffer nativeExtractVpsspspps(ByteBuffer csd, int size);

    /**
     * connect uses this to put text for a native error code into its exception message.
     */
    public static native String nativeStrError(int error);

    @FastNative
    public static native int nativeI420ToJpeg(ByteBuffer i420, ByteBuffer jpeg_data, int width, int height, int quality);

    @FastNative
    public static native void nativeI420toNV12(ByteBuffer i420, ByteBuffer nv12, int width, int height);

    @FastNative
    public static native void nativeI420toImage(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height, int y_row_stride, int u_row_stride, int v_row_stride, int y_pixel_stride, int u_pixel_stride, int v_pixel_stride, int padding_pixel_stride, ByteBuffer rgb, int dst_stride, int format);

    @FastNative
    public static native void nativeStereoI420FrameLeftBuffer(ByteBuffer src, ByteBuffer dst, boolean vflip, boolean hflip, int dst_width, int dst_height);

    @FastNative
    public static native void nativeStereoI420FrameRightBuffer(ByteBuffer src, ByteBuffer dst, boolean vflip, boolean hflip, int dst_width, int dst_height);

    @FastNative
    public static native void nativeUpDownI420FrameUpBuffer(ByteBuffer src, ByteBuffer dst, boolean vflip, boolean hflip, int dst_width, int dst_height);

    @FastNative
    public static native void nativeUpDownI420FrameDownBuffer(ByteBuffer src, ByteBuffer dst, boolean vflip, boolean hflip, int dst_width, int dst_height);

    @FastNative
    public static native void nativePipI420FrameBuffer(ByteBuffer src_pip, ByteBuffer src, int src_width, int src_height, int dst_width, int dst_height, int pip_x, int pip_y, int pip_width, int pip_height);

    @FastNative
    public static native void nativeRGBAtoI420(ByteBuffer src, int width, int height, int stride, int padding, ByteBuffer i420, int i420_stride, int i420_uvStride);

    @FastNative
    public static native void nativeI420Blend(ByteBuffer i4201, int stride1, int height1, ByteBuffer i4202, ByteBuffer bitmask, int x, int y, int stride2, int height2);

    /**
     * Like the other nativeAdd calls, this takes the camera handle explicitly; the instance
     * wrappers below pass mNativePtr without taking a lock.
     */
    @FastNative
    private static native void nativeAddI420Frame(long camera, ByteBuffer i420, int frameWidth, int frameHeight, int rowStrideY, int rowStrideUV, long frameTime);

    @FastNative
    private static native void nativeAddNV12Frame(long camera, ByteBuffer nv12, int frameWidth, int frameHeight, int rowStrideY, int rowStrideUV, long frameTime);

    @FastNative
    private static native void nativeAddImageFrame(final long camera,
                                                   final ByteBuffer y, final ByteBuffer u, final ByteBuffer v,
                                                   final int width, final int height,
                                                   final int y_stride, final int u_stride, final int v_stride,
                                                   final int y_pixel_stride, final int u_pixel_stride, final int v_pixel_stride,
                                                   final int format,
                                                   final int flags,
                                                   final long frameTime);

    /**
     * Passes the I420 buffer and its Y and UV row strides straight through, together with the
     * frame time.
     */
    public final void addI420Frame(final ByteBuffer buffer, final int width, final int height, final int y_stride, final int uv_stride, final long frameTime) {
        nativeAddI420Frame(mNativePtr, buffer, width, height, y_stride, uv_stride, frameTime);
    }

    /**
     * Passes the NV12 buffer and its strides straight through, like addI420Frame.
     */
    public final void addNV12Frame(final ByteBuffer buffer, final int width, final int height, final int y_stride, final int uv_stride, final long frameTime) {
        nativeAddNV12Frame(mNativePtr, buffer, width, height, y_stride, uv_stride, frameTime);
    }

    /**
     * Every plane, stride, pixel stride, format code and flag goes to the native side unchanged;
     * drawYuv, putSemiPlanarFrame and putPlanarFrame all end here.
     */
    public final void addImageFrame(final ByteBuffer y, final ByteBuffer u, final ByteBuffer v,
                                    final int width, final int height,
                                    final int y_stride, final int u_stride, final int v_stride,
                                    final int y_pixel_stride, final int u_pixel_stride, final int v_pixel_stride,
                                    final int format,
                                    final int flags,
                                    final long frameTime) {
        nativeAddImageFrame(mNativePtr, y, u, v, width, height, y_stride, u_stride, v_stride,
                y_pixel_stride, u_pixel_stride, v_pixel_stride, format, flags, frameTime);
    }

    /**
     * Feeds a decoded YUV 4:2:0 frame given as three planes (row strides, pixel strides, crop
     * offset) into the native pipeline, which then delivers it like a captured frame (onFrame).
     */
    public final void drawYuv(final ByteBuffer y, final ByteBuffer u, final ByteBuffer v,
                              final int yStride, final int uStride, final int vStride,
                              final int yPixelStride, final int uPixelStride, final int vPixelStride,
                              final int cropTop, final int cropLeft,
                              final int width, final int height, final long timestamp) {
        // The crop offset moves each plane's start; chroma rows and columns are halved.
        final ByteBuffer yPlane = y.duplicate(), uPlane = u.duplicate(), vPlane = v.duplicate();
        // The duplicates share the caller's data but have their own positions, so the caller's
        // buffers are not moved. With cropTop 4, cropLeft 2, yStride 1920 and pixel stride 1, Y
        // starts 4 * 1920 + 2 = 7682 bytes in.
        yPlane.position(yPlane.position() + cropTop * yStride + cropLeft * yPixelStride);
        // Chroma crop offsets use integer halves, so an odd crop rounds down. With cropTop 4,
        // cropLeft 2, uStride 960 and pixel stride 1, U starts 2 * 960 + 1 = 1921 bytes in.
        uPlane.position(uPlane.position() + cropTop / 2 * uStride + cropLeft / 2 * uPixelStride);
        vPlane.position(vPlane.position() + cropTop / 2 * vStride + cropLeft / 2 * vPixelStride);
        // slice makes each shifted position index 0 of a new buffer, which is how the crop offset
        // reaches the native side. The flags argument is 0.
        addImageFrame(yPlane.slice(), uPlane.slice(), vPlane.slice(), width, height,
                yStride, uStride, vStride, yPixelStride, uPixelStride, vPixelStride,
                ImageFormat.YUV_420_888, 0, timestamp);
    }

    /**
     * Feeds a decoder's NV12 output buffer (row stride, slice height) of a width x height frame
     * into the native pipeline.
     */
    public final void putSemiPlanarFrame(final ByteBuffer buffer, final int stride, final int sliceHeight,
                                         final int width, final int height, final long timestamp) {
        // The interleaved UV plane starts after sliceHeight luma rows (U first, V one byte on).
        final ByteBuffer yPlane = buffer.duplicate(), uPlane = buffer.duplicate(), vPlane = buffer.duplicate();
        // With stride 1280 and sliceHeight 736 the chroma plane starts at 1280 * 736 = 942080. A
        // sliceHeight larger than height skips the decoder's padding rows.
        uPlane.position(buffer.position() + stride * sliceHeight);
        vPlane.position(buffer.position() + stride * sliceHeight + 1);
        // The chroma pixel stride of 2 steps over the interleaved partner byte, and the chroma row
        // stride equals the luma stride because each UV row holds width bytes.
        addImageFrame(yPlane.slice(), uPlane.slice(), vPlane.slice(), width, height,
                stride, stride, stride, 1, 2, 2, ImageFormat.YUV_420_888, 0, timestamp);
    }

    /**
     * Feeds a decoder's I420 output buffer (row stride, slice height) of a width x height frame
     * into the native pipeline.
     */
    public final void putPlanarFrame(final ByteBuffer buffer, final int stride, final int sliceHeight,
                                     final int width, final int height, final long timestamp) {
        // U follows sliceHeight luma rows, V a quarter of that later; chroma rows are half as wide.
        final int chromaStride = stride / 2;
        final ByteBuffer yPlane = buffer.duplicate(), uPlane = buffer.duplicate(), vPlane = buffer.duplicate();
        // With stride 1280 and sliceHeight 720, U starts at 1280 * 720 = 921600.
        uPlane.position(buffer.position() + stride * sliceHeight);
        // Continuing the example, chromaStride is 640 and V starts at 921600 + 640 * 360 =
        // 1152000. An odd sliceHeight rounds the half down.
        vPlane.position(buffer.position() + stride * sliceHeight + chromaStride * (sliceHeight / 2));
        // The pixel strides of 1 mark all three planes as packed with no interleaving, unlike the
        // semi-planar case.
        addImageFrame(yPlane.slice(), uPlane.slice(), vPlane.slice(), width, height,
                stride, chromaStride, chromaStride, 1, 1, 1, ImageFormat.YUV_420_888, 0, timestamp);
    }
}
