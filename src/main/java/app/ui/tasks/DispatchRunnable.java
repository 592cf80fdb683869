package app.ui.tasks;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;
import android.view.Choreographer;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.l_2;
import androidx.activity.m_2;
import androidx.appcompat.app.o0_2;
import androidx.emoji2.text.t_2;
import androidx.lifecycle.b0_2;

import app.camera.ui.ViewHideAnimatorListener;

import callbacks.LicenseCallback;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textfield.j_2;
import com.gallalio.android.RTMPPublisher.IStatusCallback;
import com.gallalio.android.usbcamera.LockScreenActivity;
import com.gallalio.android.usbcamera.USBCameraService;

import core.FontEntry;
import core.FrameClock;

import drag.DragHelper;

import emoji.EmojiTypefaceHolder;

import frames.FrameTask;

import loading.EmojiLoadCallback;

import app.callback.Logger;

import physics.AnimationRegistry;
import physics.PhysicsAnimation;
import physics.SpringModel;

import streaming.LiveStreamSession;

import typeface.TypefaceFactory;

import utils.FileUtils;
import utils.SpringState;

import java.lang.ref.Reference;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;

import collection.ObjectMap;

import graphics.ChipDrawable;

/**
 * Same dispatch pattern as the listener: type selects the target class. Every type without its own
 * case ends in the default branch, which casts target to o0_2.
 */
public final class DispatchRunnable implements Runnable {
    public final int type;
    public final Object target;

    public DispatchRunnable(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    /**
     * Always type 14. The activity argument is not stored.
     */
    public DispatchRunnable(LockScreenActivity activity, TextView view) {
        this.type = 14;
        this.target = view;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0 -> {
                SheetStateScheduler scheduler = (SheetStateScheduler) target;
                // Cleared before anything else so scheduleState, called from inside this run, can
                // post the runnable again.
                scheduler.scheduled = false;
                SideSheetBehavior sheet = (SideSheetBehavior) scheduler.behavior;
                // While the drag helper is still settling, try again on the next frame.
                DragHelper viewDragHelper = sheet.i;
                if (viewDragHelper != null && viewDragHelper.isSettling()) {
                    scheduler.scheduleState(scheduler.pendingState);
                } else if (sheet.h == 2) {
                    sheet.x(scheduler.pendingState);
                }
            }

            case 1 -> ((ComponentActivity) target).invalidateOptionsMenu();

            case 2 -> {
                l_2 reporter = (l_2) target;
                Runnable pendingRunnable = reporter.b;
                // Runs the pending runnable at most once, because the field is cleared afterwards.
                if (pendingRunnable != null) {
                    pendingRunnable.run();
                    reporter.b = null;
                }
            }

            case 3 -> m_2.c((m_2) target);

            case 4 -> {
                t_2 loader = (t_2) target;
                // loader.h is only read while holding loader.d. If it is already null, nothing is
                // fetched.
                synchronized (loader.d) {
                    if (loader.h == null) {
                        return;
                    }
                }

                try {
                    // Call the fonts provider to get fonts info.
                    FontEntry fontEntry = loader.b();
                    // Check fonts info return code.
                    int resultCode = fontEntry.resultCode;
                    if (resultCode == 2) {
                        // Result code 2 only takes the lock here.
                        synchronized (loader.d) {
                        }
                    }

                    // Any nonzero code, 2 included, goes to the catch block and is reported
                    // through onFailed.
                    if (resultCode != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }

                    EmojiTypefaceHolder typefaceHolder;
                    try {
                        // Each finally ends exactly one trace section, so begin and end stay
                        // balanced even when creation throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        // Use the fonts info to create a typeface.
                        Context context = loader.a;
                        Typeface typeface = TypefaceFactory.create(context, new FontEntry[]{fontEntry}, 0);

                        // Create a ByteBuffer for the provider file.
                        MappedByteBuffer buffer = FileUtils.mapFile(loader.a, fontEntry.uri);

                        // Failing to map the file and failing to build the typeface are treated
                        // alike, as a load failure.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }

                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            // Create a metadata list for the ByteBuffer.
                            typefaceHolder = new EmojiTypefaceHolder(typeface, EmojiLoadCallback.readMetadata(buffer));
                        } finally {
                            Trace.endSection();
                        }
                    } finally {
                        Trace.endSection();
                    }

                    // The callback is read again under the lock after the unlocked fetch. If it is
                    // null by now, the result is discarded.
                    synchronized (loader.d) {
                        EmojiLoadCallback emojiProcessor = loader.h;
                        if (emojiProcessor != null) {
                            emojiProcessor.onLoaded(typefaceHolder);
                        }
                    }
                    // Clean up.
                    loader.a();
                } catch (Throwable t) {
                    // Catches Throwable, so the RuntimeExceptions thrown above and any error in
                    // metadata reading all reach onFailed.
                    synchronized (loader.d) {
                        EmojiLoadCallback emojiProcessor = loader.h;
                        if (emojiProcessor != null) {
                            emojiProcessor.onFailed(t);
                        }
                    }
                    // Clean up.
                    loader.a();
                }
            }

            case 5 -> {
                b0_2 registry = (b0_2) target;
                androidx.lifecycle.t_2 lifecycle = registry.f;
                // ON_STOP needs registry.c, which is set just above when ON_PAUSE is sent. So when
                // a and b are both 0, pause is dispatched before stop in this same run.
                if (registry.b == 0) {
                    registry.c = true;
                    lifecycle.d(androidx.lifecycle.l_2.ON_PAUSE);
                }
                if (registry.a == 0 && registry.c) {
                    lifecycle.d(androidx.lifecycle.l_2.ON_STOP);
                    registry.d = true;
                }
            }

            case 6 -> {
                MaterialButton button = (MaterialButton) target;
                ChipDrawable drawable;
                // 11% of the corner size, truncated: a corner size of 20 gives 2. It is 0 unless w
                // and y are set and a drawable is returned.
                button.x = button.w && button.y && (drawable = button.d.a(false)) != null ?
                        (int) (drawable.getCornerSize() * 0.11f) : 0;
                button.o();
                button.invalidate();
            }

            case 7 -> ((Logger) target).flush(true);

            case 8 -> ((com.google.android.material.textfield.d_2) target).s(true);

            case 9 -> {
                j_2 dropdownMenu = (j_2) target;
                // Read once so both uses see the same popup state.
                boolean popupIsShowing = dropdownMenu.h.isPopupShowing();
                dropdownMenu.s(popupIsShowing);
                dropdownMenu.m = popupIsShowing;
            }

            case 10 -> ((TextInputLayout) target).e_2.requestLayout();

            case 11 -> ((CarouselLayoutManager) target).X0();

            case 12 -> {
                LiveStreamSession session = (LiveStreamSession) ((LicenseCallback) target).owner;
                Reference callbackRef = session.callbackRef;
                if (callbackRef != null) {
                    IStatusCallback callback = (IStatusCallback) callbackRef.get();
                    if (callback != null) {
                        // connecting is cleared only when the callback can still be reached. With
                        // an empty or cleared reference, nothing changes.
                        session.connecting = false;
                        callback.onLiveConnected(session);
                    }
                }
            }

            case 13 -> {
                // Advances every registered spring animation by one frame and posts itself again
                // while any remain.
                AnimationRegistry frameClock = (AnimationRegistry) ((AnimationRegistry) target).dispatcher.registry;
                long currentTime = SystemClock.uptimeMillis();
                ArrayList springAnimations = frameClock.animations;
                long deadline = SystemClock.uptimeMillis();

                for (int i = 0; i < springAnimations.size(); ++i) {
                    PhysicsAnimation animation = (PhysicsAnimation) springAnimations.get(i);

                    if (animation != null) {
                        ObjectMap map = frameClock.delayedStartTimes;
                        Long lastRunTime = (Long) map.get(animation);

                        // A delayedStartTimes entry holds the animation back. Once the stored time
                        // is before the deadline, the entry is dropped and the animation steps.
                        if (lastRunTime != null) {
                            if (lastRunTime < deadline) {
                                map.remove(animation);
                            } else {
                                continue;
                            }
                        }

                        long lastFrameTime = animation.lastFrameTime;
                        // A lastFrameTime of 0 marks a first frame. Only the timestamp is recorded
                        // and the value applied, because there is no interval to step over yet.
                        if (lastFrameTime == 0L) {
                            animation.lastFrameTime = currentTime;
                            animation.setValue(animation.value);
                        } else {
                            animation.lastFrameTime = currentTime;
                            float remainingSeconds = PhysicsAnimation.getRegistry().durationScale;
                            long elapsedTime;
                            // The elapsed time is divided by the duration scale: at scale 2, a 16
                            // ms frame counts as 8 ms. A scale of 0 uses Integer.MAX_VALUE so the
                            // spring settles in a single step.
                            if (remainingSeconds == 0.0F) {
                                elapsedTime = Integer.MAX_VALUE;
                            } else {
                                elapsedTime = (long) ((currentTime - lastFrameTime) / remainingSeconds);
                            }

                            boolean finished = true;
                            // An end request snaps to the final position with zero velocity, first
                            // taking any pending target, and counts as finished.
                            if (animation.endRequested) {
                                // Float.MAX_VALUE marks that no pending target exists.
                                if (animation.pendingPosition != Float.MAX_VALUE) {
                                    animation.spring.finalPosition = animation.pendingPosition;
                                    animation.pendingPosition = Float.MAX_VALUE;
                                }
                                animation.value = (float) animation.spring.finalPosition;
                                animation.velocity = 0.0F;
                                animation.endRequested = false;
                            } else {
                                // With a pending target, the spring steps half the interval toward
                                // the old target, then switches to the new one for the other half.
                                // Integer halving drops an odd millisecond: 17 ms becomes 8 + 8.
                                if (animation.pendingPosition != Float.MAX_VALUE) {
                                    SpringModel force = animation.spring;
                                    float position = animation.value;
                                    double velocity = animation.velocity;
                                    long halfElapsedTime = elapsedTime / 2L;
                                    SpringState state = force.update(position, velocity, halfElapsedTime);
                                    SpringModel secondForce = animation.spring;
                                    secondForce.finalPosition = animation.pendingPosition;
                                    animation.pendingPosition = Float.MAX_VALUE;
                                    state = secondForce.update(state.value, state.velocity, halfElapsedTime);
                                    animation.value = state.value;
                                    animation.velocity = state.velocity;
                                } else {
                                    SpringState state = animation.spring.update(animation.value, animation.velocity, elapsedTime);
                                    animation.value = state.value;
                                    animation.velocity = state.velocity;
                                }

                                // Clamps to the finite float range, so an infinite value becomes
                                // ±Float.MAX_VALUE.
                                animation.value = Math.min(animation.value, Float.MAX_VALUE);
                                animation.value = Math.max(animation.value, -Float.MAX_VALUE);

                                float targetPosition = animation.value;
                                float velocity = animation.velocity;
                                SpringModel force = animation.spring;
                                // Finished only when both speed and distance to the final position
                                // are under their thresholds, and then it snaps exactly to the
                                // target. The negated less-than makes a NaN count as not finished.
                                if (!(Math.abs(velocity) < force.velocityThreshold)
                                        || !(Math.abs(targetPosition - (float) force.finalPosition) < force.valueThreshold)) {
                                    finished = false;
                                } else {
                                    animation.value = (float) animation.spring.finalPosition;
                                    animation.velocity = 0.0F;
                                }
                            }

                            animation.value = Math.min(animation.value, Float.MAX_VALUE);
                            animation.value = Math.max(animation.value, -Float.MAX_VALUE);
                            animation.setValue(animation.value);
                            if (finished) {
                                ArrayList listeners = animation.endListeners;
                                animation.running = false;
                                AnimationRegistry centralRegistry = PhysicsAnimation.getRegistry();
                                centralRegistry.delayedStartTimes.remove(animation);
                                // Removal is deferred: the slot is nulled and listDirty set, and
                                // null slots are dropped after the loop, so positions do not shift
                                // during iteration.
                                int index = centralRegistry.animations.indexOf(animation);
                                if (index >= 0) {
                                    centralRegistry.animations.set(index, null);
                                    centralRegistry.listDirty = true;
                                }
                                animation.lastFrameTime = 0L;
                                animation.startValueSet = false;

                                for (int j = 0; j < listeners.size(); ++j) {
                                    if (listeners.get(j) != null) {
                                        // A registered end listener cannot be cast to the expected type.
                                        throw new ClassCastException();
                                    }
                                }

                                // Walks backwards so each remove does not shift entries not yet
                                // visited.
                                for (int j = listeners.size() - 1; j >= 0; --j) {
                                    if (listeners.get(j) == null) {
                                        listeners.remove(j);
                                    }
                                }
                            }
                        }
                    }
                }

                if (frameClock.listDirty) {
                    for (int i = springAnimations.size() - 1; i >= 0; i--) {
                        if (springAnimations.get(i) == null) {
                            springAnimations.remove(i);
                        }
                    }
                    // On API 33 and above, the scale listener is unregistered once no animations
                    // remain.
                    if (springAnimations.size() == 0 && Build.VERSION.SDK_INT >= 33) {
                        frameClock.scaleListener.unregister();
                    }
                    frameClock.listDirty = false;
                }

                // The next frame is posted only while animations remain. An empty list ends the
                // frame loop.
                if (springAnimations.size() > 0) {
                    FrameClock frameClockInner = frameClock.frameClock;
                    FrameTask callback = new FrameTask(frameClock.frameRunnable, 1);
                    ((Choreographer) frameClockInner.choreographer).postFrameCallback(callback);
                }
            }

            case 14 -> {
                TextView view = (TextView) target;
                // Fades from the current alpha to 0 over 1000 ms.
                view.animate().alpha(0f).setDuration(1000).setListener(
                        new ViewHideAnimatorListener(view, 1));
            }

            case 15 -> ((LockScreenActivity) target).updateCameraLayout();

            case 16 -> ((USBCameraService) target).refreshStatus();

            default -> ((USBCameraService) ((o0_2) target).b).checkState();
        }
    }
}
