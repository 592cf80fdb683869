package androidx.appcompat.widget;

import android.view.View;
import android.widget.AdapterView;

import com.gallalio.android.usbcamera.LivePushListActivity;

/**
 * App lambda R8 placed under this package: kind 3 = tap on a row of LivePushListActivity's list:
 * opens that entry in the editor (LivePushListActivity.openEditor(position, false)).
 */
public final class e0_2 implements AdapterView.OnItemClickListener {
    public final int kind;
    public final LivePushListActivity activity;

    public e0_2(int kind, LivePushListActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        throw new UnsupportedOperationException("SKELETON");
    }
}
