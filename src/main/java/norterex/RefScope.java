package norterex;

/**
 * Which refs a {@link RefRoot} reads.
 */
public enum RefScope {
    ALL
}
