package norterex;

/**
 * Where an ActionRunner's operation reports what it did.
 */
public interface CommandLog {
}
