package norterex;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Run once when the work it waits for is done; active until then.
 */
public class Callback implements Runnable {

    private final AtomicBoolean pending = new AtomicBoolean(true);

    @Override
    public void run() {
    }

    public boolean isActive() {
        return pending.get();
    }

    final void complete() {
        if (pending.getAndSet(false)) {
            run();
        }
    }
}
