/*
 * The launcher activity: the bridge that hosts the web layer, with this app's own plug-ins
 * registered before the bridge starts. Every open-app intent from the widgets lands here.
 */
package com.ralnerex.txikids;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.ralnerex.txikids.widget.WidgetRefreshPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(WidgetRefreshPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
