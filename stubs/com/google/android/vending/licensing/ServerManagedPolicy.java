package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Play Licensing library's (LVL) ServerManagedPolicy. The licensing service is
 * never reachable here, so no server response is ever recorded and the policy never grants access.
 */
public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context) {
    }
}
