/*
 * Runs a background loop for one EncodeWorker. The loop sleeps on worker.lock, and after each
 * wake-up, if worker.running is still true, it calls EncodeWorker.runDrain in mode 0 or
 * EncodeWorker.runConvert in any other mode. The loop exits when running is found false or when
 * the waiting thread is interrupted, and EncodeWorker.finish is then called once for that worker.
 */
package app.codec;

/** 用来完成编码输出、色彩空间转换的异步任务。 */
public final class FrameWorkerTask implements Runnable {

    public final int mode; // 0 = 编码输出， 其他 = 色彩空间转换
    public final EncodeWorker worker;

    public FrameWorkerTask(final EncodeWorker worker, final int mode) {
        this.mode = mode;
        this.worker = worker;
    }

    @Override
    public final void run() {
        // Each pass waits for a notify on worker.lock, and a notify sent while no thread is
        // waiting is lost. Mode 0 runs runDrain; any other mode runs runConvert.
        switch (mode) {
            case 0:

                while (worker.running) {
                    synchronized (worker.lock) {
                        try {
                            worker.lock.wait();
                        } catch (final InterruptedException e) {
                            // Interruption leaves the whole loop, not just this pass, so finish
                            // below still runs.
                            break;
                        }
                    }
                    // Re-read after waking, so a notify sent after running is cleared ends the
                    // task without another pass.
                    if (worker.running) {
                        try {
                            EncodeWorker.runDrain(worker);
                        } catch (final Exception e) {
                            // A failed pass is only printed, and the loop goes back to waiting.
                            e.printStackTrace();
                        }
                    }
                }
                EncodeWorker.finish(worker);
                break;
            default:

                while (worker.running) {
                    synchronized (worker.lock) {
                        try {
                            worker.lock.wait();
                        } catch (final InterruptedException e) {
                            break;
                        }
                    }
                    if (worker.running) {
                        try {
                            EncodeWorker.runConvert(worker);
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                EncodeWorker.finish(worker);
                break;
        }
    }

}
