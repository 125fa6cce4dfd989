/*
 * Reads a string system property described by QPropDescS, trying alternates, else the default; the
 * value is not trimmed.
 */
package com.syntevo.q.core.prop;

import org.jetbrains.annotations.NotNull;

public abstract class StringProperty extends PropertyDefinition {
	private final QPropDescS desc = getClass().getAnnotatedSuperclass().getAnnotation(QPropDescS.class);

	@NotNull
	public String getValue() {
		final String value = getProperty(desc.key(), desc.alternates());
		return value != null ? value : desc.def();
	}
}
