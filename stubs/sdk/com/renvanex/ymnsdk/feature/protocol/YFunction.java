/*
 * Stand-in for the host SDK's function annotation: the game SDK that loads this plug-in can't be had here.
 * The host calls the method that carries the asked function's name.
 */
package com.renvanex.ymnsdk.feature.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface YFunction {

    String name();
}
