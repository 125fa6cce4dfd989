package org.eclipse.jgit.util;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public final class CompareUtils {

	private CompareUtils() {
	}

	/**
	 * Whether both are null or equal.
	 */
	public static boolean a(@Nullable Object first, @Nullable Object second) {
		return Objects.equals(first, second);
	}
}
