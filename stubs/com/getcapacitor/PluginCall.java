/*
 * Stand-in for Capacitor's plug-in call (the Capacitor Android runtime is the host that carries the
 * web layer's calls and is not rebuilt here). It records whether the plug-in resolved the call.
 */
package com.getcapacitor;

public class PluginCall {
    private boolean resolved;

    public void resolve() {
        resolved = true;
    }

    public boolean isResolved() {
        return resolved;
    }
}
