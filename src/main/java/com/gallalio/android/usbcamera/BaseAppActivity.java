package com.gallalio.android.usbcamera;

import ApplicazioniCR0.ApplicazioniCR;
import ApplicazioniCR0.hidden.Hidden0;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.ServerManagedPolicy;

import license.LicenseCallback;

/**
 * Base app activity
 */
public abstract class BaseAppActivity extends AppCompatActivity {
    public static final byte[] key = null;
    public LicenseCallback licenseCallback; // 授权回调
    public LicenseChecker licenseChecker; // 授权查询
    public ServerManagedPolicy serverPolicy; // 授权策略

    // the method bodies below are registered natively when the class is loaded
    static {
        // Registration must happen before any native method below is called.
        ApplicazioniCR.registerNativesForClass(3, BaseAppActivity.class);
        Hidden0.special_clinit_3_00(BaseAppActivity.class);
    }

    /**
     * Methods declared native have no Java body; they only work once the static block has
     * registered them.
     */
    public native void o();

    /**
     * The lifecycle callbacks of every subclass run through these registered native bodies.
     */
    @Override
    public native void onCreate(Bundle savedInstanceState);

    @Override
    public native void onDestroy();

    @Override
    public native void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public native void p();
}
