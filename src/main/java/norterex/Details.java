package norterex;

/**
 * The details an ActionHandler's action shows.
 */
public interface Details {
}
