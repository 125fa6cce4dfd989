package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Exchanges the code the provider redirected to the local port with for a token.
 */
public interface TokenAuthorizer {

  @NotNull
  String apply(@NotNull String code, int port) throws IOException;
}
