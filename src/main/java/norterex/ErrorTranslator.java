/*
 * Converts an SvnException into the RepoException shown to the user. Cancellation, conflict and
 * network failures are recognised by exception type and get their own messages, and the network
 * case is marked as expected. Anything else is searched down its cause chain for a
 * KnownIssueException. Only issue ISSUE4129 gets a dedicated message; every other case wraps the
 * original exception unchanged.
 */
package norterex;

public class ErrorTranslator
{
  public static RepoException translate(SvnException e) {
    if (e instanceof SvnCancelException) {
      return new CancelException(e);
    }
    if (e instanceof SvnConflictException) {
      return new RepoException("Push has failed due to conflicting incoming changes.", "Please run Pull (with Rebase) instead.");
    }
    if (e instanceof SvnNetworkException) {
      return new RepoException("The SVN operation has failed due to network errors.",
                               "For more details on possible causes and resolutions refer to the " +
                               "[https://docs.vendor.example/Latest/SVN-Integration.html#network-errors documentation].\n\n" +
                               "Error details:\n\n" + e.getMessage()).markExpected();
    }

    // The type checks above run first, so a conflict or network exception that also wraps a known
    // issue still gets its type-specific message.
    KnownIssueException gitException = findGitException(e);
    if (gitException != null) {
      if (gitException.getIssue() == KnownIssue.ISSUE4129) {
        return new RepoException("The Log information of the repository seems to be inconsistent.\n\n" +
                                 "Please contact support@vendor.example and include log.txt from within " +
                                 "NorteRex's settings directory.", gitException);
      }
      else {
        return new RepoException(e);
      }
    }

    return new RepoException(e);
  }

  /**
   * Walks the cause chain recursively and returns the first KnownIssueException found, or null
   * when the chain ends without one.
   */
  private static KnownIssueException findGitException(Throwable e) {
    if (e instanceof KnownIssueException) {
      return (KnownIssueException)e;
    }
    final Throwable cause = e.getCause();
    if (cause == null) {
      return null;
    }
    return findGitException(cause);
  }

}
