/*
 * Reports a licensing failure and ends the activity held by the given LicenseCallback. It shows a
 * long toast with the licensing error text plus the code, then finishes that activity. Mode 0 tags
 * the code with P: and other modes with E:, so code 3 appears as "P:3" or "E:3".
 */
package app.ui;

import android.widget.Toast;

import com.gallalio.android.usbcamera.BaseAppActivity;
import com.gallalio.android.usbcamerapro.R;

import app.licensing.LicenseCallback;

public final class LicensingErrorToast implements Runnable {

    public final LicenseCallback activityHolder;
    public final int code;
    public final int mode;

    public LicensingErrorToast(LicenseCallback activity, int code, int mode)
    {
        this.mode = mode;
        this.activityHolder = activity;
        this.code = code;
    }

    @Override
    public void run()
    {
        switch(mode)
        {
            case 0:
                Toast.makeText((BaseAppActivity)activityHolder.activity, ((BaseAppActivity)activityHolder.activity).getString(R.string.licensing_error) + " P:" + code, Toast.LENGTH_LONG).show();
                ((BaseAppActivity)activityHolder.activity).finish();
                break;
            default:
                Toast.makeText((BaseAppActivity)activityHolder.activity, ((BaseAppActivity)activityHolder.activity).getString(R.string.licensing_error) + " E:" + code, Toast.LENGTH_LONG).show();
                ((BaseAppActivity)activityHolder.activity).finish();
                break;

        }
    }

}
