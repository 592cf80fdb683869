package androidx.multidex;

import android.app.Application;

/** Stand-in for androidx.multidex's MultiDexApplication: Android loads every dex itself, so the framework Application. */
public class MultiDexApplication extends Application {
}
