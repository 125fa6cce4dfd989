package norterex;

/**
 * The list editor a {@link ListEditHandler} is asked by.
 */
public interface EditorHost {
}
