package norterex;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Runs an action after a delay, on a shared background thread.
 */
public final class DelayedTask {

    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "DelayedTask");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @return a task that runs the action once {@link #request()} was called and the delay has passed.
     */
    @NotNull
    public static DelayedTask create(long delay, @NotNull Runnable action) {
        return new DelayedTask(delay, task -> action.run());
    }

    /**
     * Runs the action after the delay; the action may {@link #reschedule()} the task.
     */
    @NotNull
    public static DelayedTask schedule(long delay, @NotNull Consumer<DelayedTask> action) {
        final DelayedTask task = new DelayedTask(delay, action);
        task.reschedule();
        return task;
    }

    /**
     * Runs the action again and again, the delay apart.
     */
    @NotNull
    public static DelayedTask schedulePeriodic(long delay, @NotNull Runnable action) {
        return schedule(delay, task -> {
            try {
                action.run();
            } finally {
                task.reschedule();
            }
        });
    }

    @NotNull
    private final Consumer<DelayedTask> action;
    private long delay;
    private ScheduledFuture<?> future;

    private DelayedTask(long delay, @NotNull Consumer<DelayedTask> action) {
        this.delay = delay;
        this.action = action;
    }

    public synchronized void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * Runs the action once more after the delay.
     */
    public synchronized void reschedule() {
        future = scheduler.schedule(() -> action.accept(this), delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the action after the delay, unless a run is already waiting.
     */
    public synchronized void request() {
        if (future == null || future.isDone()) {
            reschedule();
        }
    }
}
