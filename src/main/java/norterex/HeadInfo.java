package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The key Azure DevOps access tokens are cached under: accounts with the same root URL and e-mail share one.
 */
record HeadInfo(@Nullable RemoteUrl rootUrl, @Nullable String email) {
}
