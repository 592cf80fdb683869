/*
 * Carries a QrInputPreference's text, whether its dialog was open, and the dialog's own saved
 * state through a Parcel.
 */
package com.gallalio.android.usbcamera;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

class QrInputPreference$SavedState extends Preference.BaseSavedState {
	String text;
	boolean dialogShowing;
	Bundle dialogState;

	QrInputPreference$SavedState(Parcel parcel) {
		super(parcel);
		// Reads in exactly the order writeToParcel writes: string, 1/0 flag, bundle; changing one
		// side without the other misreads the parcel.
		text = parcel.readString();
		dialogShowing = parcel.readInt() == 1;
		dialogState = parcel.readBundle();
	}

	QrInputPreference$SavedState(Parcelable superState) {
		super(superState);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(text);
		dest.writeInt(dialogShowing ? 1 : 0);
		dest.writeBundle(dialogState);
	}

	public static final Parcelable.Creator CREATOR = new SavedStateCreator();
}
