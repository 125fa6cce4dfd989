/*
 * Reads an integer system property described by the QPropDescI annotation on the subclass's
 * extends clause, without alternates.
 */
package com.syntevo.q.core.prop;

public abstract class IntegerProp extends PropertyDefinition {
	private final QPropDescI desc = getClass().getAnnotatedSuperclass().getAnnotation(QPropDescI.class);

	public int getValue() {
		final String value = getProperty(desc.key(), "");
		if (value == null) {
			return desc.def();
		}
		try {
			// Clamps into min and max, e.g. min 1, max 10 and " 42" give 10; unparsable text gives
			// the default.
			return Math.max(desc.min(), Math.min(desc.max(), Integer.parseInt(value.trim())));
		}
		catch (NumberFormatException e) {
			return desc.def();
		}
	}
}
