package norterex;

/**
 * An item of an {@link ItemGroup}.
 */
public interface GroupEntry {
}
