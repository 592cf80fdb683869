package app.ui;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import app.ui.tasks.DispatchRunnable;

import com.gallalio.android.usbcamera.LockScreenActivity;
import com.gallalio.android.usbcamera.USBCameraService;
import com.gallalio.android.usbcamerapro.R;

/**
 * One listener type for three controls chosen by mode. 0 toggles recording, 1 takes a snapshot,
 * and any other value shows the unlock prompt.
 */
public final class LockScreenClickListener implements View.OnClickListener {

    public final int mode;
    public final LockScreenActivity activity;

    public LockScreenClickListener(LockScreenActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch(mode)
        {
            case 0:
                if (activity.cameraService != null)
                {
                    // Disabled before the call so repeated taps cannot toggle twice; the status 0
                    // or 1 broadcast enables it again.
                    v.setEnabled(false);
                    activity.cameraService.toggleRecording(false);
                }
                break;
            case 1:
            {
                USBCameraService service = activity.cameraService;
                if (service != null)
                {
                    service.takeSnapshot();
                }
            }
                break;
            default:
            {
                // Fade in the unlock prompt and hide it again later
                final TextView textViewUnlockPrompt = (TextView) activity.findViewById(R.id.textViewUnlockPrompt);
                // An already visible prompt is left alone, so repeated taps neither restart the
                // fade nor queue more delayed tasks.
                if (textViewUnlockPrompt.getVisibility() != View.VISIBLE)
                {
                    textViewUnlockPrompt.setAlpha(0.0f);
                    textViewUnlockPrompt.setVisibility(View.VISIBLE);
                    textViewUnlockPrompt.animate()
                            .alpha(1.0f)
                            .setDuration(500)
                            .setListener(null);
                    // The handler is bound to the clicking thread's looper. The runnable is posted
                    // 2000 ms after the 500 ms fade starts.
                    Handler handler = new Handler();
                    handler.postDelayed(new DispatchRunnable(activity, textViewUnlockPrompt), 2000);
                }
            }
            break;
        }
    }
}
