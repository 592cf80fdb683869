/*
 * Click handler for a floating camera window. Kind 0 calls closeToMain, and any other kind asks
 * the bound service to toggle recording.
 */
package app.camera.ui;

import android.view.View;

import com.gallalio.android.FloatWindow.FloatingLayout;

public final class FloatingLayoutClickListener implements View.OnClickListener {

    public final int kind;
    public final FloatingLayout layout;

    public FloatingLayoutClickListener(FloatingLayout layout, int kind) {
        super();
        this.kind = kind;
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                layout.closeToMain();
                break;
            }
            default: {
                if (layout.cameraService != null) {
                    // The view is disabled first, so further taps cannot toggle again. The status
                    // receiver re-enables the record view on statuses 0 and 1.
                    view.setEnabled(false);
                    layout.cameraService.toggleRecording(false);
                }
                break;
            }
        }
    }
}
