package com.gallalio.android.usbcamera.PrefFragment;

import ApplicazioniCR0.ApplicazioniCR;
import ApplicazioniCR0.hidden.Hidden0;

import androidx.preference.Preference;
import androidx.preference.k_2;
import androidx.preference.l_2;

/**
 * Both callbacks are native and are bound when the class loads. key and fragment are stored for
 * their use.
 */
public final class PreferenceEventHandler implements l_2, k_2{
    public final int key;
    public final MainFragment fragment;

    static {
        ApplicazioniCR.registerNativesForClass(5, PreferenceEventHandler.class);
        Hidden0.special_clinit_5_30(PreferenceEventHandler.class);
    }

    public PreferenceEventHandler(MainFragment mainFragment, int i)
    {
        key = i;
        fragment = mainFragment;
    }

    @Override
    public native boolean a(Preference preference, Object obj);

    @Override
    public native boolean c(Preference preference);
}
