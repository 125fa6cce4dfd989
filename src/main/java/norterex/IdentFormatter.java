package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Formats a person as git writes it in a commit: {@code Name <email>}.
 */
public interface IdentFormatter {

  IdentFormatter GIT = (name, email) -> name.strip() + " <" + email.strip() + ">";

  @NotNull
  String format(@NotNull String name, @NotNull String email);
}
