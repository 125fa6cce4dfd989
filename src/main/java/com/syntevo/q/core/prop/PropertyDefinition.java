/*
 * Looks a system property up by its key, then by each comma-separated alternate in order,
 * returning the first value set or null.
 */
package com.syntevo.q.core.prop;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PropertyDefinition {
	@Nullable
	static String getProperty(@NotNull String key, @NotNull String alternates) {
		String value = System.getProperty(key);
		if (value == null && !alternates.isEmpty()) {
			// E.g. "a, b": a is tried before b, with spaces trimmed.
			for (String alternate : alternates.split(",")) {
				value = System.getProperty(alternate.trim());
				if (value != null) {
					break;
				}
			}
		}
		return value;
	}
}
