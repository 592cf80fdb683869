package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment's FragmentManager.PopBackStackState: a request to pop the back
 * stack, (manager, id, flags) with no name; id -1 pops the top entry. FragmentManager.enqueueAction
 * hands it to the framework manager.
 */
public class PopBackStackState {
    private final int id;
    private final int flags;

    public PopBackStackState(FragmentManager manager, int id, int flags) {
        this.id = id;
        this.flags = flags;
    }

    void enqueue(android.app.FragmentManager fragmentManager) {
        if (id < 0) {
            fragmentManager.popBackStack(null, flags);
        } else {
            fragmentManager.popBackStack(id, flags);
        }
    }
}
