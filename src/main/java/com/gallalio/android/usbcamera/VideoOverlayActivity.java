package com.gallalio.android.usbcamera;

import android.app.Activity;
import android.os.Bundle;

/**
 * Screen that edits the video overlay (text / watermark) with OK and close buttons wired to
 * app.ui.ActivityCloseListener (kind 0 = OK: RESULT_OK and finish; other = finish).
 */
public class VideoOverlayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SKELETON
    }
}
