package androidx.fragment.app;

import android.app.Fragment;
import android.content.Context;

/**
 * Stand-in for androidx.fragment's FragmentFactory: instantiate is done by the framework
 * Fragment.instantiate with the host's class loader.
 */
public class FragmentFactory {
    private final Context context;

    FragmentFactory(Context context) {
        this.context = context;
    }

    public Fragment instantiate(String className) {
        return Fragment.instantiate(context, className);
    }
}
