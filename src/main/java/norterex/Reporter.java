package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Where an operation tells the user what it found on its way.
 */
public interface Reporter {
    void report(@NotNull String message);

    void info(@NotNull String message);

    void warn(@NotNull String message);
}
