/*
 * Stand-in for Capacitor's plug-in annotation (the Capacitor Android runtime is the host that loads
 * this app's plug-ins and is not rebuilt here). It carries the name that the web layer calls the
 * plug-in by.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name() default "";
}
