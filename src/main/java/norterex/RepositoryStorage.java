package norterex;

/**
 * The storage of the repositories' view state, as the app context hands it out.
 */
public interface RepositoryStorage {
}
