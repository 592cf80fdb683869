package androidx.fragment.app;

import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Stand-in for androidx.fragment's BackStackRecord: a thin wrapper over a framework
 * FragmentTransaction of the manager. The animation fields apply to the operations added after they
 * are set, the transition to the whole transaction.
 */
public class BackStackRecord {
    public int mTransition;
    public int mEnterAnim;
    public int mExitAnim;
    public int mPopEnterAnim;
    public int mPopExitAnim;
    private final FragmentTransaction transaction;

    public BackStackRecord(FragmentManager manager) {
        transaction = manager.fragmentManager.beginTransaction();
    }

    public void replace(int containerViewId, Fragment fragment) {
        transaction.setCustomAnimations(mEnterAnim, mExitAnim, mPopEnterAnim, mPopExitAnim);
        transaction.replace(containerViewId, fragment);
    }

    public void addToBackStack(String name) {
        transaction.addToBackStack(name);
    }

    public int commitInternal(boolean allowStateLoss) {
        transaction.setTransition(mTransition);
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
}
