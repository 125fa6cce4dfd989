/*
 * Loads the bugtraq settings of a JGit file repository from two places. The first is the
 * repository's config. The second is the .gitbugtraq file at the work-tree root, read only when
 * the repository is not bare and that file exists, and otherwise null. Both are wrapped in
 * ConfigLookup and combined by GitConfig.create.
 */
package norterex;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the bugtraq settings of a JGit repository: its configuration and the .gitbugtraq file of its work tree.
 */
final class ConfigLoader {

  private ConfigLoader() {
  }

  @Nullable
  static GitConfig load(@NotNull FileRepository repository) throws IOException, ConfigInvalidException {
    BugtraqConfig bugtraqFile = null;
    if (!repository.isBare()) {
      final File file = new File(repository.getWorkTree(), ".gitbugtraq");
      if (file.isFile()) {
        final FileBasedConfig config = new FileBasedConfig(file, repository.getFS());
        // A new FileBasedConfig starts empty; load reads and parses the file and throws
        // ConfigInvalidException on bad syntax.
        config.load();
        bugtraqFile = new ConfigLookup(GitConfig2.wrap(config));
      }
    }
    return GitConfig.create(new ConfigLookup(GitConfig2.wrap(repository.getConfig())), bugtraqFile);
  }
}
