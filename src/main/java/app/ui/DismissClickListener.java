/*
 * A dialog button handler that, for any nonzero mode, calls
 * CameraUtils.setDialogDismissible(dialog, true) on the clicked dialog, whichever button was
 * pressed.
 */
package app.ui;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {

    // 0 does nothing, any other value dismisses the dialog
    public final int mode;

    public DismissClickListener(int mode)
    {
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(mode)
        {
            case 0:
                break;
            default:
                CameraUtils.setDialogDismissible(dialog, true);
                break;
        }
    }
}
