package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The credentials a hosting account has for a repository URL.
 */
public interface CredentialsProvider {

  /**
   * Until the accounts can say (CredentialsFactory, with the GitHub accounts), none are found.
   */
  CredentialsProvider NONE = remoteUrl -> null;

  @Nullable
  Credentials getCredentials(@NotNull String remoteUrl);
}
