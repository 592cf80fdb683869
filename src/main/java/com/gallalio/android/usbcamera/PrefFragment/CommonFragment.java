/*
 * Base class for the settings screens. It holds one set of preference listeners that subclasses
 * attach to their own preferences, and it opens nested preference screens itself. When a
 * preference that names a fragment class is tapped, onPreferenceStartFragment builds that fragment
 * through the manager's factory and hands it the preference extras, with this screen as its
 * target. It then swaps the fragment into the same container with slide animations and a
 * back-stack entry.
 */
package com.gallalio.android.usbcamera.PrefFragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.BackStackRecord;
import android.app.Fragment;
import android.app.FragmentTransaction;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.callback.CallbackHandler;

import com.gallalio.android.usbcamerapro.R;

import config.PreferenceInputListener;

public abstract class CommonFragment extends PreferenceFragmentCompat implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Each listener is created once per fragment instance and shared: a subclass assigns the same
     * object to every preference of a kind, so any state a listener keeps is common to all of
     * them. The constructor argument is the only thing that tells these instances apart here.
     */
    public final PreferenceInputListener textValidatorDefault = new PreferenceInputListener(11);
    public final PreferenceInputListener mailAddressValidator = new PreferenceInputListener(12);
    public final PreferenceInputListener numericInputValidator = new PreferenceInputListener(13);
    public final PreferenceInputListener bitrateValidator = new PreferenceInputListener(14);
    public final PreferenceInputListener passwordValidator = new PreferenceInputListener(15);
    public final PreferenceInputListener listSummaryProvider = new PreferenceInputListener(16);
    public final PreferenceInputListener delayValidator = new PreferenceInputListener(17);
    public final PreferenceInputListener bitrateSummaryProvider = new PreferenceInputListener(18);
    public final PreferenceInputListener portValidator = new PreferenceInputListener(19);
    public final PreferenceInputListener summaryProvider = new PreferenceInputListener(10);

    /**
     * Unlike the input listeners above, this handler is also given the fragment itself.
     */
    public final CallbackHandler videoFormatListener = new CallbackHandler(21, this);

    @Override
    public final boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference preference) {
        final String preferenceKey = preference.mFragment;

        // A preference with no fragment class set is not handled here, and returning false reports
        // that to the caller.
        if (preferenceKey == null) {
            return false;
        }

        final FragmentManager fragmentManager = getParentFragmentManager();
        final Bundle args = preference.getExtras();
        final FragmentFactory fragmentFactory = fragmentManager.getFragmentFactory();
        // The returned class loader is not used
        requireActivity().getClassLoader();
        // preferenceKey holds the fragment class name taken from the preference, not a settings
        // key, and the factory instantiates that class.
        final Fragment subFragment = fragmentFactory.instantiate(preferenceKey);

        subFragment.setArguments(args);
        // Making this screen the target, with request code 0, lets the child send results back to
        // it.
        subFragment.setTargetFragment(this, 0);

        final BackStackRecord transaction = new BackStackRecord(fragmentManager);
        transaction.mTransition = FragmentTransaction.TRANSIT_FRAGMENT_OPEN;

        // Entering slides to the left, and the pop pair slides to the right, so going back
        // reverses the motion.
        transaction.mEnterAnim = R.animator.fragment_slide_left_enter;
        transaction.mExitAnim = R.animator.fragment_slide_left_exit;
        transaction.mPopEnterAnim = R.animator.fragment_slide_right_enter;
        transaction.mPopExitAnim = R.animator.fragment_slide_right_exit;

        // The child replaces the container view that holds this fragment's view, so requireView()
        // throws if this runs before the view exists.
        transaction.replace(((View) requireView().getParent()).getId(), subFragment);
        // Adding to the back stack lets Back pop the child and restore this screen;
        // commitInternal(false) asks for a commit that does not allow state loss.
        transaction.addToBackStack(null);
        transaction.commitInternal(false);

        return true;
    }
}
