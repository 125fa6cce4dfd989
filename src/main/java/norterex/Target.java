package norterex;

/**
 * What an {@link Opener} opens.
 */
public interface Target {
}
