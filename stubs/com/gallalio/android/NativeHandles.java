package com.gallalio.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The handles the stand-ins of the native libraries (the Robolectric shadows) give the wrappers for
 * their native objects: each object is kept under a new number from 1 up, so 0 and unknown handles
 * stand for no object, as a null native pointer does.
 */
public final class NativeHandles<T> {
    private final Map<Long, T> objects = new ConcurrentHashMap<>();
    private final AtomicLong last = new AtomicLong();

    public long add(final T object) {
        final long handle = last.incrementAndGet();
        objects.put(handle, object);
        return handle;
    }

    /** The object of a handle, or null. */
    public T get(final long handle) {
        return objects.get(handle);
    }

    /** Forgets the handle; its object, or null. */
    public T remove(final long handle) {
        return objects.remove(handle);
    }
}
