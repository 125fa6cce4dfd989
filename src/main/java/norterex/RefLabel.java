package norterex;

/**
 * The label a {@link NamedRef} shows before its ref's name.
 */
public interface RefLabel {
}
