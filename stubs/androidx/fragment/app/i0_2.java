package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment's FragmentManager.PopBackStackState (R8 name i0_2): a request to pop
 * the back stack, (manager, id, flags) with no name; id -1 pops the top entry. FragmentManager.v
 * hands it to the framework manager.
 */
public class i0_2 {
    private final int id;
    private final int flags;

    public i0_2(FragmentManager manager, int id, int flags) {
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
