package norterex;

/**
 * The window part an ActionHandler was created for.
 */
public interface ActionParent {
}
