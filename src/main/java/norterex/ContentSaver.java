package norterex;

/**
 * Writes an edited side of a diff back to its file.
 */
public interface ContentSaver {
}
