/*
 * Wraps a native camera from the USBVideo library, addressed by a long handle, together with the
 * UsbDeviceHandle it was opened on. A read-write lock guards the pair. open and release swap the
 * handle and device under the write lock, and the preview, callback, display, size, rotation and
 * flip calls hold the read lock, so those calls can overlap each other but never a swap. The
 * library loads in the static initializer, and the first constructor retries it through ReLinker
 * if that failed. open must come before the other calls, since until then they pass handle 0 to
 * native code.
 */
package com.gallalio.android.USBVideo;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.view.Surface;

import app.ui.CameraCallbacks;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import com.getkeepsafe.relinker.ReLinkerInstance;

import app.usb.UsbDeviceHandle;

public final class SuperCamera {

    public int outputRotation = 0;

    /**
     * 0 means no camera; open sets it from nativeCreate and release clears it.
     */
    public long nativeHandle;	// camera handle
	public final ReentrantReadWriteLock.ReadLock readLock;
	public final ReentrantReadWriteLock.WriteLock writeLock;
    /**
     * open stores its own copy of the caller's handle here; release or the next open closes it.
     */
    public UsbDeviceHandle device; // device the camera was opened on

    /**
     * Returns null while no device is held.
     */
    public final UsbDevice getDevice() {
    	return device != null ? device.getUsbDevice() : null;
    }
    
    /**
     * volatile so the constructor sees the static initializer's result; both writers also hold the
     * class lock.
     */
    public static volatile boolean loaded;

    static {
        synchronized (SuperCamera.class) {
            if (!loaded) {
                // On UnsatisfiedLinkError loaded stays false, so the constructor takes the
                // ReLinker path.
                try {
                    System.loadLibrary("USBVideo");
                    loaded = true;
                } catch (UnsatisfiedLinkError e) {
                    loaded = false;
                }
            }
        }
    }

    public SuperCamera(final Context context) {
        final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
        // fall back to the loader when System.loadLibrary failed
        synchronized (SuperCamera.class) {
        	if (!loaded) {
        		ReLinkerInstance lg = new ReLinkerInstance();
        		ReLinkerInstance.log("Beginning load of %s...", "USBVideo");
        		lg.loadLibrary(context, "USBVideo");
        		// Set only after loadLibrary returns; if it throws, the exception leaves the
        		// constructor and loaded stays false.
        		loaded = true;
        	}
        }

        nativeHandle = 0;
    }

    /**
     * Destroys the native camera and closes the device.
     */
    public final void release() {
        final Lock lock = this.writeLock;
        lock.lock();
        // The handle and the device are read and cleared under the write lock so later readers see
        // 0; the native teardown then runs outside the lock.
        final long handle = nativeHandle;
        nativeHandle = 0;
        final UsbDeviceHandle oldDevice = device;
        device = null;
        lock.unlock();

        // Only a created camera is torn down: preview stops and the callback is set to null before
        // nativeDestroy frees it.
        if (handle != 0) {
        	nativeStopPreview(handle);
        	nativeSetFrameCallback(handle, null);
            nativeDestroy(handle);
        }
		// The device is closed also when no native handle was created.
		if (oldDevice != null) {
			oldDevice.close();
		}
    }

    public final void setPreviewDisplay(final Surface surface) {
        final Lock lock = this.readLock;
        lock.lock();
        try {
            nativeSetPreviewDisplay(this.nativeHandle, surface);
        } finally {lock.unlock();}
    }

    /**
     * The callback is passed to native code as an IFrameCallback; stopPreview and release pass
     * null here.
     */
    public final void setFrameCallback(final CameraCallbacks callback) {
        final Lock lock = this.readLock;
        lock.lock();
        try {
            nativeSetFrameCallback(this.nativeHandle, callback);
        } finally {
            lock.unlock();
        }
    }

    public final int getOutputWidth() {
        final Lock lock = this.readLock;
        lock.lock();
        try {
            return nativeGetOutputWidth(this.nativeHandle);
        } finally {
            lock.unlock();
        }
    }

    public final void setOutputRotate(final int r) {
        final Lock lock = this.readLock;
        lock.lock();
        // outputRotation mirrors the last rotation sent, so it can be read without a native call.
        nativeSetOutputRotate(this.nativeHandle, r);
        this.outputRotation = r;
        lock.unlock();
    }

    public final void setFrameOutputFlip(final boolean horizontal, final boolean vertical) {
        final Lock lock = this.readLock;
        lock.lock();
        nativeSetFrameOutputFlip(this.nativeHandle, horizontal, vertical);
        lock.unlock();
    }

	public final int getOutputHeight() {
		final Lock lock = this.readLock;
		lock.lock();
		try {
			return nativeGetOutputHeight(this.nativeHandle);
		} finally {
			lock.unlock();
		}
	}

    /**
     * Destroys any previous native camera and closes its device copy, then keeps its own copy of
     * info and creates a camera for its device id; throws when no camera is created.
     */
    public final void open(final UsbDeviceHandle info) {
        final Lock lock = this.writeLock;
        lock.lock();
        try {
            // This runs even before any camera exists, in which case it receives handle 0.
            nativeDestroy(this.nativeHandle);
			this.nativeHandle = 0;
			if (this.device != null) {
				this.device.close();
			}
			try {
				// The device is replaced before the native camera is created, so it changes even
				// when nativeCreate then fails.
				this.device = new UsbDeviceHandle(info);
				this.nativeHandle = nativeCreate(info.getDeviceId());
			} catch (Exception ignored) {
			}
			// A failed copy or creation leaves no camera: the caller's open fails.
			if (this.nativeHandle == 0) {
				throw new UnsupportedOperationException("E:open");
			}
        } finally {
            lock.unlock();
        }
    }

    public final void startPreview() {
        final Lock lock = this.readLock;
        lock.lock();
        try {
            nativeStartPreview(this.nativeHandle);
        } finally {lock.unlock();}
    }

    public final void stopPreview() {
        final Lock lock = this.readLock;
        lock.lock();
        try {
            nativeStopPreview(this.nativeHandle);
            // stopPreview also sets the frame callback to null, so setFrameCallback must be called
            // again after a later startPreview to receive frames.
            nativeSetFrameCallback(this.nativeHandle, null);
        } finally {lock.unlock();}
    }

    /**
     * Every native method is static and takes the handle explicitly; the Java wrappers pass
     * nativeHandle.
     */
    private native static long nativeCreate(final int deviceId);

    private native static void nativeDestroy(final long id_camera);
    private native static void nativeSetOutputRotate(final long id_camera, final int r);
    private native static void nativeSetFrameOutputFlip(final long id_camera, final boolean h, final boolean v);

    private native static int nativeStartPreview(final long id_camera);
    private native static void nativeStopPreview(final long id_camera);

    private native static int nativeSetPreviewDisplay(final long id_camera, final Surface surface);
    private native static int nativeSetFrameCallback(final long mNativePtr, final IFrameCallback callback);

    private native static int nativeGetOutputWidth(final long id_camera);
    private native static int nativeGetOutputHeight(final long id_camera);
    
    private native static boolean nativeIsRunning(final long mNativePtr);

    private native static float nativeGetCurrentFrameRate(final long mNativePtr);
}
