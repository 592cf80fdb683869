/*
 * Gathers requests to move a bottom or side sheet to a new state and delivers them through one
 * runnable posted to the sheet's view on the next animation frame. Kind, set by the constructor
 * used, chooses which behavior class and which runnable are used.
 */
package app.ui.tasks;

import android.view.View;

import androidx.activity.ActionRunnable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.ref.Reference;

public final class SheetStateScheduler {
    public final CoordinatorLayout.Behavior behavior;
    public final Runnable callback;
    /**
     * While true, later requests only overwrite pendingState, so several calls before the frame
     * cause one post and the last state wins; this class sets it but never clears it.
     */
    public boolean scheduled;
    public int pendingState;
    public final int kind;

    public SheetStateScheduler(BottomSheetBehavior behavior) {
        this.kind = 1;
        this.behavior = behavior;
        // Kind 1 and 0 differ in runnable class as well as behavior, and scheduleState casts
        // callback back to the class its constructor created.
        callback = new ActionRunnable(13, this);
    }

    public SheetStateScheduler(SideSheetBehavior behavior) {
        this.kind = 0;
        this.behavior = behavior;
        callback = new DispatchRunnable(0, this);
    }

    public final void scheduleState(int state) {
        switch (kind) {
            case 0 -> {
                SideSheetBehavior sheet = (SideSheetBehavior) behavior;
                // With no referenced view the request is dropped entirely, pendingState is left as
                // it was, and nothing is posted.
                if (sheet.p != null && sheet.p.get() != null) {
                    pendingState = state;
                    if (!scheduled) {
                        ((View) sheet.p.get()).postOnAnimation((DispatchRunnable) callback);
                        scheduled = true;
                    }
                }
            }
            default -> {
                BottomSheetBehavior sheet = (BottomSheetBehavior) behavior;
                Reference<Object> ref = sheet.W;
                // Same rule as the side sheet: a missing reference or a cleared view leaves
                // pendingState and scheduled unchanged.
                if (ref != null && ref.get() != null) {
                    pendingState = state;
                    if (!scheduled) {
                        ((View) sheet.W.get()).postOnAnimation((ActionRunnable) callback);
                        scheduled = true;
                    }
                }
            }
        }
    }
}
