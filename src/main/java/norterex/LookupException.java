package norterex;

public class LookupException extends RepoException {

  public LookupException(String message) {
    super(message);
  }

  public LookupException(Throwable cause) {
    super(cause);
  }
}
