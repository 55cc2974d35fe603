/*
 * Exposes a single "refresh" method to the web layer that repaints every home-screen widget and
 * reschedules the clock alarm, then resolves the call.
 */
package com.ralnerex.txikids.widget;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Plugin Capacitor para que la app pida refrescar los widgets de pantalla
 * de inicio.
 */
@CapacitorPlugin(name = "WidgetRefresh")
public class WidgetRefreshPlugin extends Plugin {

    @PluginMethod
    public void refresh(PluginCall call) {
        WidgetRefresher.refreshAll(getContext());
        call.resolve();
    }
}
