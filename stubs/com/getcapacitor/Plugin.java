/*
 * Stand-in for Capacitor's plug-in base class (the Capacitor Android runtime is the host that loads
 * this app's plug-ins and is not rebuilt here). BridgeActivity creates each registered plug-in and
 * hands it the context that getContext() returns.
 */
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Context context;

    public Context getContext() {
        return context;
    }
}
