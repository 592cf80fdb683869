/*
 * Runs one task at the next frame draw of a ComponentActivity's window and detaches itself
 * afterwards. a(view) registers this as a draw listener once. execute() stores the task and
 * triggers a redraw, or, before registration, posts a DispatchRunnable built with this on the next
 * animation frame. onDraw() runs and clears the task, then posts run() to remove the listener if
 * the activity's state object reports its flag set, or if no task arrived within 10 seconds.
 */
package androidx.activity;

public final class l_2 implements java.util.concurrent.Executor, android.view.ViewTreeObserver.OnDrawListener, java.lang.Runnable {
    public java.lang.Runnable b;
    public final androidx.activity.ComponentActivity d;
    // time after which the draw listener gives up waiting
    public final long a;
    public boolean c;

    public l_2(androidx.activity.ComponentActivity componentActivity) {
        this.d = componentActivity;
        this.a = android.os.SystemClock.uptimeMillis() + 10000;
        this.c = false;
    }

    public final void a(android.view.View view) {
        if (!this.c) {
            this.c = true;
            view.getViewTreeObserver().addOnDrawListener(this);
        }
    }

    @Override // java.util.concurrent.Executor
    public final void execute(java.lang.Runnable runnable) {
        // Only the latest task is kept, so a task not yet drawn is replaced.
        this.b = runnable;
        android.view.View decorView = this.d.getWindow().getDecorView();
        if (this.c) {
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
                decorView.invalidate();
                return;
            } else {
                decorView.postInvalidate();
                return;
            }
        }
        decorView.postOnAnimation(new app.ui.tasks.DispatchRunnable(2, this));
    }

    @Override // android.view.ViewTreeObserver.OnDrawListener
    public final void onDraw() {
        boolean z;
        java.lang.Runnable runnable = this.b;
        if (runnable != null) {
            runnable.run();
            this.b = null;
            androidx.activity.p_2 drawnState = this.d.j;
            // The state's flag is read under the lock object that it holds.
            synchronized (drawnState.b) {
                z = drawnState.a;
            }
            if (z) {
                this.c = false;
                this.d.getWindow().getDecorView().post(this);
            }
        } else if (android.os.SystemClock.uptimeMillis() > this.a) {
            this.c = false;
            this.d.getWindow().getDecorView().post(this);
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.d.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
