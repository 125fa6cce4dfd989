package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Decides whether a repository may be opened; refuses by throwing.
 */
public interface RepoOpenValidator {

  void update(@NotNull Set<ObjectKey> commitIds, @NotNull RemoteInfo remoteInfo, @NotNull RepoSession session, @NotNull TaskMonitor task,
              @NotNull RepoQueryRunner queryRunner) throws RepoException;
}
