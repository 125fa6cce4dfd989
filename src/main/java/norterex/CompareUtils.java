package norterex;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public final class CompareUtils {

	private CompareUtils() {
	}

	/**
	 * Whether both are null or equal. (JGit lacks this class; it lives here, as the JGit jar is signed.)
	 */
	public static boolean a(@Nullable Object first, @Nullable Object second) {
		return Objects.equals(first, second);
	}
}
