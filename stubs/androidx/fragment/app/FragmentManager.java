package androidx.fragment.app;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for androidx.fragment's FragmentManager: a thin wrapper over the framework
 * android.app.FragmentManager, which runs the transactions. mBackStack holds the framework's
 * entries, refreshed whenever the framework back stack changes; enqueueAction takes a pop request.
 */
public class FragmentManager {
    final android.app.FragmentManager fragmentManager;
    private final FragmentFactory fragmentFactory;
    public final ArrayList<android.app.FragmentManager.BackStackEntry> mBackStack = new ArrayList<>();

    public FragmentManager(android.app.FragmentManager fragmentManager, Context host) {
        this.fragmentManager = fragmentManager;
        this.fragmentFactory = new FragmentFactory(host);
        fragmentManager.addOnBackStackChangedListener(this::syncBackStack);
        syncBackStack();
    }

    private void syncBackStack() {
        mBackStack.clear();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            mBackStack.add(fragmentManager.getBackStackEntryAt(i));
        }
    }

    public FragmentFactory getFragmentFactory() {
        return fragmentFactory;
    }

    /**
     * Runs the pop asynchronously, as androidx does; the framework refuses it after the state is
     * saved (it has no allow-state-loss pop).
     */
    public void enqueueAction(PopBackStackState op, boolean allowStateLoss) {
        op.enqueue(fragmentManager);
    }
}
