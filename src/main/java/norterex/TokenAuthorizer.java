package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Exchanges the code the provider redirected to the local port with for a token (GitHub's comes with its refresh token).
 */
public interface TokenAuthorizer<T> {

  @NotNull
  T apply(@NotNull String code, int port) throws IOException;
}
