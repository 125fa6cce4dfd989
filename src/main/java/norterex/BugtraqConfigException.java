/*
 * Wraps another throwable as an IOException and keeps it as the cause.
 */
package norterex;

import java.io.IOException;

public class BugtraqConfigException extends IOException {

  public BugtraqConfigException(Throwable cause) {
    super(cause);
  }
}
