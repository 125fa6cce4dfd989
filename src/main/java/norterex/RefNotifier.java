package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Told when an operation has changed a ref or its configuration.
 */
public interface RefNotifier {
    void refChanged(@NotNull Ref2 ref);
}
