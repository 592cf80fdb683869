package app.licensing;

import android.os.Handler;
import android.os.Looper;

import com.gallalio.android.usbcamera.BaseAppActivity;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import app.ui.LicensingErrorToast;

/**
 * The licence-check result handler BaseAppActivity passes to LicenseChecker.checkAccess. allow lets
 * the activity go on; dontAllow posts app.ui.LicensingErrorToast(this, reason, 0) and
 * applicationError posts LicensingErrorToast(this, errorCode, 1) to the main thread, which toast
 * the code and finish the activity. Nothing here may let a refused check pass.
 */
public final class LicenseCallback implements LicenseCheckerCallback {
    public final BaseAppActivity activity;

    public LicenseCallback(BaseAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void allow(int reason) {
        // A granted licence leaves the running activity as it is; nothing waits for it.
    }

    @Override
    public void dontAllow(int reason) {
        new Handler(Looper.getMainLooper()).post(new LicensingErrorToast(this, reason, 0));
    }

    @Override
    public void applicationError(int errorCode) {
        new Handler(Looper.getMainLooper()).post(new LicensingErrorToast(this, errorCode, 1));
    }
}
