/*
 * Describes a boolean system property on a type use, kept at runtime: key, default, description,
 * comma-separated alternate keys and flags.
 */
package com.syntevo.q.core.prop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE_USE)
public @interface QPropDescB {
	String key();

	boolean def();

	String desc();

	boolean needsRestart() default true;

	String alternates() default "";

	boolean experimental() default false;

	boolean deprecated() default false;
}
