package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.json.simple.JSONObject;

/**
 * Connects an account: finds its user, then keeps the tokens in the account.
 */
public final class BitbucketAuthFlow {

  @NotNull
  private final BitbucketApi api;

  public BitbucketAuthFlow(@NotNull BitbucketApi api) {
    this.api = api;
  }

  /**
   * @return the user's name (the owner of its repositories) and display name
   */
  @NotNull
  public Pair<String, String> prepare() throws IOException {
    final JSONObject user = api.getUser();
    return new Pair<>((String) user.get("username"), (String) user.get("display_name"));
  }

  public void store(@NotNull BitbucketSettings settings) {
    api.getCredentials().applyTo(settings);
  }
}
