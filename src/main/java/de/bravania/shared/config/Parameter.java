/*
 * Field annotation kept at run time, so reflection can find the constants that name configuration
 * parameters and read the default value attached to each.
 */
package de.bravania.shared.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kennzeichnet eine Konstante als Name eines Konfigurationsparameters, optional mit seinem
 * Vorgabewert.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Parameter {

    String defaultValue() default "";
}
