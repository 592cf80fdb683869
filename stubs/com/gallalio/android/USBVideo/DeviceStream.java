package com.gallalio.android.USBVideo;

/**
 * Part of the stand-ins for the USBVideo and USBAudio libraries: a stream of the virtual USB camera
 * (VirtualUsbCamera), its video (VirtualVideoStream) or its microphone (ShadowUSBAudio), sent at
 * the device's own clock: a thread sends one piece (a frame, an audio chunk) per period from start
 * until stop, or until the device is unplugged. When the thread falls more than a period behind,
 * the clock starts again from now instead of sending the missed pieces in a burst.
 */
public abstract class DeviceStream {
    private final String name;
    private volatile boolean running;
    private Thread thread;

    protected DeviceStream(final String name) {
        this.name = name;
    }

    /** Whether the device is still plugged in. */
    protected abstract boolean plugged();

    /** Sends one piece. */
    protected abstract void send();

    /** The time from one piece to the next, in ns. */
    protected abstract long period();

    /** Called on the stream's thread when the stream ends because the device was unplugged. */
    protected void unplugged() {
    }

    public final boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this::run, name);
        thread.setDaemon(true);
        thread.start();
    }

    public final void stop() {
        final Thread t;
        synchronized (this) {
            running = false;
            t = thread;
            thread = null;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(5000);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void run() {
        long next = System.nanoTime();
        while (running) {
            if (!plugged()) {
                running = false;
                unplugged();
                return;
            }
            send();
            next += period();
            final long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (final InterruptedException e) {
                    break;
                }
            } else if (-wait > period()) {
                next = System.nanoTime();
            }
        }
        running = false;
    }
}
