package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Checks an account by loading its user; the login goes to the callback.
 */
public final class GitLabRepositoryLoader {

  private final GitLabClient client;
  private final ResponseTransform<String> callback = new ResponseTransform<>();

  public GitLabRepositoryLoader(@NotNull GitLabClient client) {
    this.client = client;
  }

  @NotNull
  public ResponseTransform<String> getCallback() {
    return callback;
  }

  public void load() throws IOException {
    callback.set(client.loadLogin());
  }
}
