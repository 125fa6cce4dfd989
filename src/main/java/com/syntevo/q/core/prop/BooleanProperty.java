/*
 * Reads a boolean system property described by the QPropDescB annotation on the subclass's extends
 * clause, else its default.
 */
package com.syntevo.q.core.prop;

public abstract class BooleanProperty extends PropertyDefinition {
	private final QPropDescB desc = getClass().getAnnotatedSuperclass().getAnnotation(QPropDescB.class);

	public boolean getValue() {
		final String value = getProperty(desc.key(), desc.alternates());
		// Only "true", in any letter case, gives true; "yes" gives false.
		return value != null ? Boolean.parseBoolean(value.trim()) : desc.def();
	}

	public boolean getValueIf(boolean condition) {
		return condition && getValue();
	}
}
