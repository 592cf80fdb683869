/*
 * Turns touch gestures into music-stream volume changes and shows a level indicator. handleTouch
 * feeds events to a GestureDetector whose VolumeGestureListener is built with this view.
 * adjustVolume adds a fraction of the full range to the volume captured at the start of the
 * gesture, clamps the result, applies it, then updates the icon and the progress bar. savedVolume
 * is the shared state between the two methods.
 */
package com.gallalio.android.VolumeView;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.gallalio.android.usbcamerapro.R;

import gesture.VolumeGestureListener;

public class VolumeView extends FrameLayout {
	public android.view.GestureDetector gestureDetector;
	public android.media.AudioManager audioManager;
	/**
	 * savedVolume -1 means no baseline is held; otherwise it is the volume read when the current
	 * gesture began.
	 */
	public int maxVolume, savedVolume = -1;
	public ProgressBar progressBar;
	
	public final void init(Context context) {
		audioManager = (android.media.AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager
				.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
		savedVolume = audioManager
				.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);

		LayoutInflater.from(context).inflate(R.layout.volume_view, this);
		progressBar = (ProgressBar) findViewById(R.id.progress_center);
		gestureDetector = new GestureDetector(getContext(),
				new VolumeGestureListener(getContext(), this));
		// A press held before the drag is no long press: the drag still sets the volume.
		gestureDetector.setIsLongpressEnabled(false);
		
		// The indicator stays hidden until adjustVolume shows it.
		findViewById(R.id.volume).setVisibility(View.GONE);
	}
	
	public VolumeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public VolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	public final boolean handleTouch(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
			// Lifting the finger ends the gesture and a touch starts one: the next adjustment
			// re-reads the current volume and the indicator hides.
			savedVolume = -1;
			findViewById(R.id.volume).setVisibility(View.GONE);
		}

		if (gestureDetector != null) {
			return gestureDetector.onTouchEvent(event);
		}
		return false;
	}
	
	public final void adjustVolume(float per) {
		findViewById(R.id.volume).setVisibility(View.VISIBLE);
		// The baseline is read once per gesture, so each step of a drag is an offset from the same
		// start and the steps do not compound.
		if (savedVolume == -1) {
			savedVolume = audioManager
					.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
			if (savedVolume < 0) {
				savedVolume = 0;
			}
		}

		// The cast truncates toward zero. Example with maxVolume 15 and savedVolume 6: per 0.25
		// gives 6 + 3 = 9, and per -0.5 gives 6 - 7 = -1, which is clamped to 0.
		int v = savedVolume + (int) ((float) (maxVolume) * per);
		if (v > maxVolume) {
			v = maxVolume;
		}
		if (v < 0) {
			v = 0;
		}
		// Flags 0 sets the volume without showing the system volume panel.
		audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, v,
				0);
		// Example: v 9 of 15 gives 900 / 15 = 60, which is not above 60, so the _60 background is
		// chosen.
		int progress = v * 100 / maxVolume;
		// Above 60 uses the full icon, 31–60 uses _60, 1–30 uses _30, and 0 uses the muted _0
		// icon.
		if (progress > 60) {
			((ImageView) findViewById(R.id.image_center_bg))
					.setImageResource(R.drawable.video_volume_bg);
		} else {
			if (progress > 30) {
				((ImageView) findViewById(R.id.image_center_bg))
						.setImageResource(R.drawable.video_volume_bg_60);
			} else {
				if (progress > 0) {
					((ImageView) findViewById(R.id.image_center_bg))
							.setImageResource(R.drawable.video_volume_bg_30);
				} else {
					((ImageView) findViewById(R.id.image_center_bg))
							.setImageResource(R.drawable.video_volume_bg_0);
				}
			}
		}
		progressBar.setProgress(progress);
	}
}
