package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps controls in step with the state of others: each binding runs on every update.
 */
public final class ControlBinder {

    private final List<Runnable> bindings = new ArrayList<>();

    private ControlBinder() {
    }

    @NotNull
    public static ControlBinder create() {
        return new ControlBinder();
    }

    public void bind(@NotNull Runnable binding) {
        bindings.add(binding);
    }

    public void update() {
        bindings.forEach(Runnable::run);
    }
}
