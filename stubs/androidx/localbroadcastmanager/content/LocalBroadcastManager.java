package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Stand-in for androidx.localbroadcastmanager's LocalBroadcastManager: in-process broadcasts.
 * sendBroadcast queues the intent for every registered receiver whose IntentFilter matches and
 * delivers the queue on the main looper; executePendingBroadcasts delivers it at once
 * (sendBroadcast + executePendingBroadcasts = sendBroadcastSync).
 */
public final class LocalBroadcastManager {
    private static final Object LOCK = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler;
    private final ArrayList<Registration> registrations = new ArrayList<>();
    private final ArrayList<Delivery> pending = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private static final class Delivery {
        final Intent intent;
        final ArrayList<BroadcastReceiver> receivers;

        Delivery(Intent intent, ArrayList<BroadcastReceiver> receivers) {
            this.intent = intent;
            this.receivers = receivers;
        }
    }

    private LocalBroadcastManager(Context context) {
        appContext = context;
        handler = new Handler(context.getMainLooper());
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            registrations.removeIf(r -> r.receiver == receiver);
        }
    }

    /** Queues the intent for the matching receivers; returns false when none matches. */
    public boolean sendBroadcast(Intent intent) {
        ArrayList<BroadcastReceiver> receivers = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations) {
                // A receiver gets the intent at most once here, even when it is registered under
                // several matching filters, unlike androidx, which delivers once per matching
                // registration; and an intent with no action can match a filter here, whereas
                // androidx looks registrations up by action and finds none for it.
                if (r.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0
                        && !receivers.contains(r.receiver)) {
                    receivers.add(r.receiver);
                }
            }
            if (receivers.isEmpty()) {
                return false;
            }
            pending.add(new Delivery(intent, receivers));
        }
        handler.post(this::executePendingBroadcasts);
        return true;
    }

    /** Delivers every queued broadcast now, on the calling thread. */
    public void executePendingBroadcasts() {
        while (true) {
            Delivery[] deliveries;
            synchronized (registrations) {
                if (pending.isEmpty()) {
                    return;
                }
                deliveries = pending.toArray(new Delivery[0]);
                pending.clear();
            }
            for (Delivery delivery : deliveries) {
                for (BroadcastReceiver receiver : delivery.receivers) {
                    if (isRegistered(receiver)) {
                        receiver.onReceive(appContext, delivery.intent);
                    }
                }
            }
        }
    }

    private boolean isRegistered(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (Registration r : registrations) {
                if (r.receiver == receiver) {
                    return true;
                }
            }
            return false;
        }
    }
}
