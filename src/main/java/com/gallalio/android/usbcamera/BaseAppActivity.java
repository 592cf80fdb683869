package com.gallalio.android.usbcamera;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.ServerManagedPolicy;

import app.licensing.LicenseCallback;

/**
 * Base app activity
 */
public abstract class BaseAppActivity extends AppCompatActivity {
    public static final byte[] key = null;
    public LicenseCallback licenseCallback; // 授权回调
    public LicenseChecker licenseChecker; // 授权查询
    public ServerManagedPolicy serverPolicy; // 授权策略

    /**
     * Hook overridden by MainActivity (licence-check outcome / start-up continuation).
     */
    public void o() {
        throw new UnsupportedOperationException("SKELETON");
    }

    /**
     * onCreate runs the licence check (LicenseChecker with serverPolicy and licenseCallback);
     * onDestroy releases the checker.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SKELETON
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // SKELETON
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // SKELETON
    }

    /**
     * Hook overridden by MainActivity.
     */
    public void p() {
        throw new UnsupportedOperationException("SKELETON");
    }
}
