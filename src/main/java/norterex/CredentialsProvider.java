package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The credentials a hosting account has for a repository URL.
 */
public interface CredentialsProvider {

  @Nullable
  Credentials getCredentials(@NotNull String remoteUrl);
}
