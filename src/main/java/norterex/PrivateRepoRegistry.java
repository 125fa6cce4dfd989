/*
 * Remembers, in memory only, repository directories marked private and remote URLs marked
 * rejected. Both sets are concurrent, so any thread may query or mark them. Entries are only ever
 * added, and marking the same entry twice has no further effect.
 */
package norterex;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The repositories found private and the remotes refused as not public while the program runs.
 */
final class PrivateRepoRegistry {

  private final Set<Path> privateRepositories = ConcurrentHashMap.newKeySet();
  private final Set<RemoteUrl> rejectedRemotes = ConcurrentHashMap.newKeySet();

  boolean isPrivate(@NotNull Path repositoryDir) {
    return privateRepositories.contains(repositoryDir);
  }

  void markPrivate(@NotNull Path repositoryDir) {
    privateRepositories.add(repositoryDir);
  }

  boolean isRejected(@NotNull RemoteUrl remoteUrl) {
    return rejectedRemotes.contains(remoteUrl);
  }

  void markRejected(@NotNull RemoteUrl remoteUrl) {
    rejectedRemotes.add(remoteUrl);
  }
}
