/*
 * Routes Android Animator callbacks to many unrelated UI objects through one listener class, with
 * the integer type choosing which class target is cast to and what each callback does to it.
 * Start, end, cancel and repeat each switch on the same type, so one type can react in several
 * callbacks, for example 9 marks a sheet state machine as animating on start and clears it on end.
 * Types not handled in a given callback fall through to the empty adapter behaviour.
 */
package app.ui.tasks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import androidx.appcompat.widget.ActionBarOverlayLayout;
import androidx.transition.Transition;

import com.google.android.material.behavior.HideBottomViewOnScrollBehavior;
import com.google.android.material.behavior.HideViewOnScrollBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.j_2;
import com.google.android.material.transformation.ExpandableTransformationBehavior;

import java.lang.ref.Reference;
import java.util.ArrayList;

import counters.AnimatedCounter;

import transitions.TransitionController;

import sheets.BottomSheetStateMachine;

import indicators.IndicatorAnimator;

public final class AnimatorDispatchListener extends AnimatorListenerAdapter {
    /**
     * Picks the branch taken in every callback; a target whose class does not match the cast for
     * its type throws ClassCastException when that callback runs.
     */
    public final int type;
    public final Object target;

    public AnimatorDispatchListener(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * Fixes type at 7, so start, end and cancel are all forwarded to the controller.
     */
    public AnimatorDispatchListener(TransitionController controller, View view) {
        this.type = 7;
        this.target = controller;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        switch (type) {
            case 7 -> ((TransitionController) target).onStart();
            case 8 -> ((sheets.ExpandCollapseHandler) target).onStart(animator);
            case 9 -> {
                // Start records that the machine is animating: the state handler gets 0 with
                // false, animationState becomes 2, and the running animator is kept until
                // onAnimationEnd clears it.
                BottomSheetStateMachine machine = (BottomSheetStateMachine) target;
                machine.stateHandler.setState(0, false);
                machine.animationState = 2;
                machine.currentAnimator = animator;
            }
            case 12 -> {
                listeners.ListenerHolder holder = (listeners.ListenerHolder) target;
                // Iterating a copy keeps the set of notified callbacks fixed even if a callback
                // adds or removes entries in holder.listeners while the loop runs.
                ArrayList<indicators.AnimationCallbacks> listeners = new ArrayList<>(holder.listeners);

                for (int i = 0, n = listeners.size(); i < n; i++) {
                    listeners.get(i).onAnimationStart(holder);
                }
            }
            default -> super.onAnimationStart(animator);
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        switch (type) {
            case 0 -> {
                SideSheetBehavior sheet = (SideSheetBehavior) target;
                sheet.x(5);
                // Request a new layout once the animation ends.
                if (sheet.p != null && sheet.p.get() != null) {
                    ((View) sheet.p.get()).requestLayout();
                }
            }
            case 1 -> {
                ActionBarOverlayLayout layout = (ActionBarOverlayLayout) target;
                // The cancel path clears the same two fields, so the layout ends in the same state
                // however the animation stops.
                layout.v = null;
                layout.i = false;
            }
            case 2 -> ((HideBottomViewOnScrollBehavior) target).l = null;
            case 3 -> ((HideViewOnScrollBehavior) target).l = null;
            case 4 -> {
                j_2 textField = (j_2) target;
                textField.p();
                textField.r.start();
            }
            case 5 -> {
                BottomSheetBehavior sheet = (BottomSheetBehavior) target;
                sheet.J(5);
                // Request a new layout once the animation ends.
                Reference<Object> ref = sheet.W;
                if (ref != null && ref.get() != null) {
                    ((View) sheet.W.get()).requestLayout();
                }
            }
            case 6 -> ((ExpandableTransformationBehavior) target).b = null;
            case 7 -> ((TransitionController) target).onEnd();
            case 8 -> ((sheets.ExpandCollapseHandler) target).onEnd();
            case 9 -> {
                BottomSheetStateMachine machine = (BottomSheetStateMachine) target;
                // Undoes what onAnimationStart set, returning animationState to 0 and releasing
                // the animator reference.
                machine.animationState = 0;
                machine.currentAnimator = null;
            }
            case 10 -> {
                ((Transition) target).n();
                // Detaching after the first end means the Transition is not notified again if the
                // same animator is started later.
                animator.removeListener(this);
            }
            case 12 -> {
                listeners.ListenerHolder holder = (listeners.ListenerHolder) target;
                ArrayList<indicators.AnimationCallbacks> listeners = new ArrayList<>(holder.listeners);

                for (int i = 0, n = listeners.size(); i < n; i++) {
                    listeners.get(i).onAnimationEnd(holder);
                }
            }
            case 13 -> {
                translation.ChildTranslator translator = (translation.ChildTranslator) target;
                // Both the view's translation and the applied offset go back to zero, leaving no
                // leftover shift once the animation finishes.
                translator.view.setTranslationY(0.0f);
                translator.applyOffset(0.0f);
            }
            case 14 -> {
                View view = (View) target;
                // A null target makes this branch do nothing rather than throw.
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
            default -> super.onAnimationEnd(animator);
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        switch (type) {
            case 1 -> {
                ActionBarOverlayLayout layout = (ActionBarOverlayLayout) target;
                layout.v = null;
                layout.i = false;
            }
            // For a cancelled animation Animator calls onAnimationCancel before onAnimationEnd, so
            // types 7 and 8 see their cancel handler followed by their end handler.
            case 7 -> ((TransitionController) target).onCancel();
            case 8 -> ((sheets.ExpandCollapseHandler) target).onCancel();
            default -> super.onAnimationCancel(animator);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        switch (type) {
            case 11 -> {
                super.onAnimationRepeat(animation);

                // The pre-increment stores and reports the new value: a count of 2 becomes 3 and 3
                // is passed to onRepeat.
                AnimatedCounter counter = (AnimatedCounter) target;
                // Update the count and notify the listener on each repetition.
                counter.listener.onRepeat(++counter.count);
            }
            case 15 -> {
                super.onAnimationRepeat(animation);
                IndicatorAnimator indicator = (IndicatorAnimator) target;
                // The index wraps to cycle through the spec: with 3 values, index 2 becomes (2 +
                // 1) % 3 = 0; values must be non-empty, since a modulo by zero throws
                // ArithmeticException.
                indicator.index = (indicator.index + 1) % indicator.spec.values.length;
                indicator.indexChanged = true;
            }
            default -> super.onAnimationRepeat(animation);
        }
    }
}
