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
     * The app's base64 licensing public key as LicenseChecker takes it. No key is held here, so it is
     * empty; the check stays in force and the licensing stand-in refuses it anyway.
     */
    private static final String BASE64_PUBLIC_KEY = "";

    /**
     * Hooks whose bodies the subclass (MainActivity) supplies; nothing in the code calls them.
     */
    public abstract void o();

    /**
     * onCreate runs the licence check (LicenseChecker with serverPolicy and licenseCallback);
     * onDestroy releases the checker.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.serverPolicy = new ServerManagedPolicy(this);
        this.licenseChecker = new LicenseChecker(this, this.serverPolicy, BASE64_PUBLIC_KEY);
        this.licenseCallback = new LicenseCallback(this);
        // The result comes back later on the main thread; a refusal toasts and finishes.
        this.licenseChecker.checkAccess(this.licenseCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.licenseChecker.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public abstract void p();
}
