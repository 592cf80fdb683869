package gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.gallalio.android.VolumeView.VolumeView;

/**
 * Gesture listener of the volume overlay: a vertical scroll changes the music volume
 * (VolumeView.adjustVolume with the scrolled fraction of the view's height) and shows the level.
 */
public final class VolumeGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final Context context;
    public final VolumeView view;

    public VolumeGestureListener(Context context, VolumeView view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // adjustVolume adds its share to the volume the gesture started from, so the share is
        // the whole way moved since the down event (upwards = louder), not this step's distance.
        final int height = view.getHeight();
        if (e1 == null || height <= 0) return false;
        view.adjustVolume((e1.getY() - e2.getY()) / height);
        return true;
    }
}
