package norterex;

/**
 * The hosting session an ActionHandler's action runs in.
 */
public interface Session {
}
