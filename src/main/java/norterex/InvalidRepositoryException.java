package norterex;

public class InvalidRepositoryException extends RepoException {

  public InvalidRepositoryException(String message) {
    super(message);
  }
}
