package androidx.fragment.app;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for androidx.fragment's FragmentManager (the code also reaches it as j0): a thin wrapper
 * over the framework android.app.FragmentManager, which runs the transactions. d = the back stack
 * (the framework's entries, refreshed whenever the framework back stack changes),
 * getFragmentFactory(), v(op, allowStateLoss) = enqueueAction of a pop request (i0_2).
 */
public class FragmentManager {
    final android.app.FragmentManager fragmentManager;
    private final FragmentFactory fragmentFactory;
    public final ArrayList<android.app.FragmentManager.BackStackEntry> d = new ArrayList<>();

    public FragmentManager(android.app.FragmentManager fragmentManager, Context host) {
        this.fragmentManager = fragmentManager;
        this.fragmentFactory = new FragmentFactory(host);
        fragmentManager.addOnBackStackChangedListener(this::syncBackStack);
        syncBackStack();
    }

    private void syncBackStack() {
        d.clear();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            d.add(fragmentManager.getBackStackEntryAt(i));
        }
    }

    public FragmentFactory getFragmentFactory() {
        return fragmentFactory;
    }

    /**
     * Runs the pop asynchronously, as androidx does; the framework refuses it after the state is
     * saved (it has no allow-state-loss pop).
     */
    public void v(i0_2 op, boolean allowStateLoss) {
        op.enqueue(fragmentManager);
    }
}
