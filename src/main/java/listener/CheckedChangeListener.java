package listener;

import android.view.View;
import android.widget.CompoundButton;

import com.gallalio.android.usbcamera.LiveUrlEditorView;

/**
 * Kind 1: the live-url editor's "more options" check box shows or hides the SRT options.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final LiveUrlEditorView view;
    public final int kind;

    public CheckedChangeListener(LiveUrlEditorView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        view.srtOptionsView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }
}
