package com.gallalio.android.usbcamera;

import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import app.ui.ActivityCloseListener;

import com.gallalio.android.usbcamera.PrefFragment.VideoOverlayFragment;
import com.gallalio.android.usbcamerapro.R;

/**
 * Screen that edits the video overlay (text / watermark) with OK and close buttons wired to
 * app.ui.ActivityCloseListener (kind 0 = OK: RESULT_OK and finish; other = finish). The editor is
 * VideoOverlayFragment (which reads "_extra_scroll_to_key" from this activity's intent).
 */
public class VideoOverlayActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_settings_video_overlay);

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // A fixed id, so the fragment restored after a recreation finds its container again.
        final FrameLayout editor = new FrameLayout(this);
        editor.setId(R.id.content);
        root.addView(editor, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        final LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        final Button closeButton = new Button(this);
        closeButton.setText(android.R.string.cancel);
        closeButton.setOnClickListener(new ActivityCloseListener(this, 1));
        buttons.addView(closeButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        final Button okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new ActivityCloseListener(this, 0));
        buttons.addView(okButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.content, new VideoOverlayFragment()).commit();
        }
    }
}
