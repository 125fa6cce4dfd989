package norterex;

/**
 * The parameters of an action link an ActionHandler handles.
 */
public interface Parameters {
}
