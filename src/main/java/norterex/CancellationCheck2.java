/*
 * A callback that is polled for cancellation; NEVER always answers false.
 */
package norterex;

public interface CancellationCheck2
{
    public static final CancellationCheck2 NEVER = () -> false;

    boolean isCancelled();
}
