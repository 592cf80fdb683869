package com.gallalio.android.usbcamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests do as the user and the system do: wait while the app works, tap a setting. */
final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper, its clock following the wall clock, until done holds (up to two
     *  minutes; the work runs on other threads too). */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        final long end = System.nanoTime() + Duration.ofMinutes(2).toNanos();
        long last = System.nanoTime();
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
            final long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
        }
    }

    /** Taps the row of key in the fragment's preference list, as the user does. */
    static void tap(PreferenceFragmentCompat fragment, String key) {
        final ListView list = fragment.W;
        final ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
