/*
 * Stand-in for Capacitor's bridge activity (the Capacitor Android runtime hosts the web layer, which
 * is absent here, and is not rebuilt). registerPlugin records a plug-in class; onCreate creates each
 * one and hands it this activity as its context; callPluginMethod carries a call from the web layer
 * to the plug-in of that @CapacitorPlugin name and its @PluginMethod of that name.
 */
package com.getcapacitor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends AppCompatActivity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.context = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + pluginClass.getName(), e);
            }
        }
    }

    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) throw new IllegalArgumentException("No plug-in named " + pluginName);
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new IllegalArgumentException(methodName + " is not a plug-in method");
            }
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot call " + pluginName + "." + methodName, e);
        }
    }
}
