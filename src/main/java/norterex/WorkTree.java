package norterex;

/**
 * The root of a work tree whose status a {@link StatusCollector} sums up.
 */
public interface WorkTree {
}
