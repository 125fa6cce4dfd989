package norterex;

/**
 * The user and secret git authenticates with at a repository URL.
 */
public interface Credentials {

  String getUsername();
}
