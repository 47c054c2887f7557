// Stand-in for Capacitor's Android runtime (not served in a form that builds here): the plugin
// annotation, naming the plugin as the page calls it.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Capacitor's annotation also takes permissions and requestCodes; only name exists here.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
  String name() default "";
}
