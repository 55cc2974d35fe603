/*
 * Stand-in for Capacitor's method annotation (the Capacitor Android runtime is the host that loads
 * this app's plug-ins and is not rebuilt here). Marks the plug-in methods that the web layer may call.
 */
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {
}
