/*
 * Describes an integer system property on a type use, kept at runtime: key, default, description,
 * flags and the inclusive clamping range.
 */
package com.syntevo.q.core.prop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE_USE)
public @interface QPropDescI {
	String key();

	int def();

	int min() default Integer.MIN_VALUE;

	int max() default Integer.MAX_VALUE;

	String desc();

	boolean needsRestart() default true;

	boolean experimental() default false;
}
