/*
 * Holds a URL, a commit key and an expiry date as getters, together with a byte array. The bytes
 * are not exposed and are only written out unchanged by write().
 */
package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * A signed confirmation that a commit of a remote repository is public, until a date.
 */
final class Certificate {

  @NotNull
  private final String url;
  @NotNull
  private final ObjectKey commitId;
  @NotNull
  private final Date expiryDate;
  @NotNull
  private final byte[] bytes;

  Certificate(@NotNull String url, @NotNull ObjectKey commitId, @NotNull Date expiryDate, @NotNull byte[] bytes) {
    this.url = url;
    this.commitId = commitId;
    this.expiryDate = expiryDate;
    this.bytes = bytes;
  }

  @NotNull
  public String getUrl() {
    return url;
  }

  @NotNull
  public ObjectKey getCommitId() {
    return commitId;
  }

  @NotNull
  public Date getExpiryDate() {
    return expiryDate;
  }

  /**
   * Writes the stored bytes exactly as given, without encoding the other fields.
   */
  public void write(@NotNull OutputStream out) throws IOException {
    out.write(bytes);
  }
}
