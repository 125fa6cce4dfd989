/*
 * Builds bugtraq settings from the url, logregex and loglinktext keys of the bugtraq section,
 * looking each key up by the same rule. Without a url from either source, create returns null and
 * no settings object exists.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The bugtraq settings of a repository (issue URL and the pattern of issue ids in commit messages): the repository
 * configuration overrides the .gitbugtraq file.
 */
public final class GitConfig {

  @Nullable
  private final String url;
  @Nullable
  private final String logRegex;
  @Nullable
  private final String linkText;

  private GitConfig(@Nullable String url, @Nullable String logRegex, @Nullable String linkText) {
    this.url = url;
    this.logRegex = logRegex;
    this.linkText = linkText;
  }

  @Nullable
  public static GitConfig create(@NotNull BugtraqConfig repositoryConfig, @Nullable BugtraqConfig bugtraqFile) throws BugtraqConfigException {
    // The other two keys are read only once a url is known.
    final String url = read("url", repositoryConfig, bugtraqFile);
    if (url == null) {
      return null;
    }
    return new GitConfig(url, read("logregex", repositoryConfig, bugtraqFile), read("loglinktext", repositoryConfig, bugtraqFile));
  }

  @Nullable
  private static String read(@NotNull String key, @NotNull BugtraqConfig repositoryConfig, @Nullable BugtraqConfig bugtraqFile) throws BugtraqConfigException {
    final String value = repositoryConfig.getValue("bugtraq", null, key);
    // The file is consulted only when the repository config has no value and a file was given.
    // Example: the config lacks logregex and the file has it, so the file's value is returned.
    return value != null || bugtraqFile == null ? value : bugtraqFile.getValue("bugtraq", null, key);
  }
}
