package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * What an {@link Item} selects, if anything.
 */
public interface ItemSelection<T> {

	/**
	 * Null when the item selects nothing.
	 */
	@Nullable
	T getValue();
}
