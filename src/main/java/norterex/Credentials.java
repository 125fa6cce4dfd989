package norterex;

/**
 * The user and secret git authenticates with at a repository URL.
 */
public interface Credentials {

  String getUsername();

  String getPassword();

  /**
   * @param accepted whether the server took the credentials
   * @throws RepoException what to tell the user about credentials it refused
   */
  void onVerified(boolean accepted) throws RepoException;
}
