package norterex;

/**
 * What an ActionHandler's action gives back.
 */
public interface Results {
}
