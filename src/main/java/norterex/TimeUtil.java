package norterex;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The latest time up to which the program may run before the licence is checked again.
 */
public final class TimeUtil {

    private static final AtomicLong deadline = new AtomicLong(Long.MAX_VALUE);

    public static void registerDeadline(long time) {
        deadline.accumulateAndGet(time, Math::min);
    }

    private TimeUtil() {
    }
}
