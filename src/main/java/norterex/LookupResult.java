/*
 * Pairs a non-null key with a non-null suffix in two final fields.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class LookupResult
{
	@NotNull final String key;
	@NotNull final String suffix;

	LookupResult(@NotNull String key, @NotNull String suffix)
	{
		this.key = key;
		this.suffix = suffix;
	}
}
