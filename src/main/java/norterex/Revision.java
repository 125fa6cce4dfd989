package norterex;

/**
 * A revision of the status a {@link State} was built between.
 */
public interface Revision {
}
