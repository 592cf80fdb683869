/*
 * Rebuilds QrInputPreference.SavedState objects from a Parcel and allocates arrays of them for
 * unparceling.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import android.os.Parcel;
import android.os.Parcelable;

public final class SavedStateCreator implements Parcelable.Creator
{
    public Object createFromParcel(Parcel parcel)
    {
        return new QrInputPreference.SavedState(parcel);
    }

    public Object[] newArray(int i)
    {
        return new QrInputPreference.SavedState[i];
    }
}
