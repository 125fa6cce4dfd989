/*
 * Reads settings from JVM system properties. Each reader falls back to a default when a value is
 * unset or malformed.
 */
package norterex;

import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Config {

	/**
	 * Both values are read once, when the class loads; later property changes are not seen.
	 */
	public static final String USER_HOME = System.getProperty("user.home");
	public static final String DEFAULT_ENCODING = Charset.defaultCharset().name();

	private Config() {
	}

	@Nullable
	public static String getString(@NotNull String key) {
		return System.getProperty(key);
	}

	public static String getString(@NotNull String key, @Nullable String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public static boolean getBoolean(@NotNull String key, boolean defaultValue) {
		final String value = System.getProperty(key);
		// Any set value other than "true" in any case, after trimming, reads as false. The default
		// applies only when the property is unset.
		return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
	}

	/**
	 * The integer value of the key limited to [min, max], or the default if it is not set or not a number.
	 */
	public static int getInt(@NotNull String key, int min, int max, int defaultValue) {
		final String value = System.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		try {
			// Clamps the parsed value. With min 0 and max 100, "250" gives 100, "-5" gives 0, and
			// " 42 " is trimmed to 42.
			return Math.max(min, Math.min(max, Integer.parseInt(value.trim())));
		}
		catch (NumberFormatException ex) {
			// Text that is not an int gives the default rather than a clamped value. This includes
			// numbers beyond int range, such as "99999999999".
			return defaultValue;
		}
	}
}
