package androidx.core.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for androidx.core's JobIntentService: a framework JobService whose work, onHandleWork(),
 * runs on a background thread each time the service is started (startService) or its job is run
 * (JobScheduler), after which the service stops or the job finishes. The code does not read the
 * work's Intent, so onHandleWork takes none.
 */
public abstract class JobIntentService extends JobService {
    private final Object lock = new Object();

    /** Queues the work as a job of the service cls, to run at once, as androidx does from Android 8 on. */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        context.getSystemService(JobScheduler.class).enqueue(
                new JobInfo.Builder(jobId, new ComponentName(context, cls)).setOverrideDeadline(0).build(), new JobWorkItem(work));
    }

    /** The work; runs off the main thread, one start at a time. */
    public abstract void onHandleWork();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> {
            runWork();
            stopSelf(startId);
        }, "JobIntentService").start();
        return START_REDELIVER_INTENT;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            runWork();
            jobFinished(params, false);
        }, "JobIntentService").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    private void runWork() {
        synchronized (lock) {
            onHandleWork();
        }
    }
}
