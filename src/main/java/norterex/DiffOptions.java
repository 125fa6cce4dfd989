package norterex;

/**
 * The options a {@link DiffComputer} is created with.
 */
public interface DiffOptions {
}
