/*
 * Makes objects missing from a partial clone present by fetching them from its promisor remote
 * with a git subprocess. The three check methods share one path. It collects the ids absent
 * locally and returns true if there are none. It then finds the remote from
 * extensions.partialclone or from a remote flagged promisor, and feeds the missing ids to git
 * fetch on stdin. Finally it checks again that every requested id is present, returning false when
 * no promisor remote exists or git exits with a non-zero status.
 */
package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fetches objects missing in a partial clone from its promisor remote, as git itself does; then they are present.
 */
final class PromisorFetchPolicy implements ReachabilityPolicy {

  private static final Logger log = LoggerFactory.getLogger("norterex.core.repository");

  @Override
  public boolean check(@NotNull Set<ObjectKey> ids, @NotNull Repository3 repo) throws RepoException {
    return fetchMissing(ids, repo);
  }

  @Override
  public boolean checkOpt(@NotNull Set<ObjectKey> ids, boolean treeObject, @NotNull Repository3 repo) throws RepoException {
    return fetchMissing(ids, repo);
  }

  @Override
  public boolean checkLenient(@NotNull Set<ObjectKey> ids, @NotNull Repository3 repo) throws RepoException {
    return fetchMissing(ids, repo);
  }

  @Override
  public String toString() {
    return "fetch from promisor remote";
  }

  private static boolean fetchMissing(@NotNull Set<ObjectKey> ids, @NotNull Repository3 repo) throws RepoException {
    final List<ObjectKey> missing = new ArrayList<>();
    for (ObjectKey id : ids) {
      if (!repo.hasObject(id, null)) {
        missing.add(id);
      }
    }
    // Nothing missing, which includes an empty id set, counts as success without starting git.
    if (missing.isEmpty()) {
      return true;
    }

    final String remote = findPromisorRemote(repo.getConfig2());
    if (remote == null) {
      return false;
    }

    log.info("Fetching " + missing.size() + " missing objects from '" + remote + "'");
    // The noop negotiation algorithm skips advertising local history, and --stdin makes git read
    // the wanted object ids from its input, one per line; stderr is merged so the failure log
    // below holds git's messages.
    final ProcessBuilder builder = new ProcessBuilder("git", "-c", "fetch.negotiationAlgorithm=noop", "fetch", remote, "--no-tags",
                                                      "--no-write-fetch-head", "--recurse-submodules=no", "--filter=blob:none", "--stdin")
      .directory(repo.getAdminPath().toFile())
      .redirectErrorStream(true);
    try {
      final Process process = builder.start();
      // Closing the stream ends git's input, so every id must be written before the output is
      // read.
      try (OutputStream in = process.getOutputStream()) {
        for (ObjectKey id : missing) {
          in.write((id.getName() + "\n").getBytes(StandardCharsets.US_ASCII));
        }
      }
      // All output is read before waitFor, so the child cannot block on a full pipe while this
      // thread waits for it to exit.
      final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      if (process.waitFor() != 0) {
        log.warn("Fetching missing objects failed: " + output);
        return false;
      }
    }
    catch (IOException ex) {
      throw new RepoException(ex);
    }
    catch (InterruptedException ex) {
      // The interrupt flag is restored before the interruption is turned into a cancellation.
      Thread.currentThread().interrupt();
      throw new CancelException(ex);
    }
    // After a successful fetch, all requested ids are checked again, not only the ones that were
    // missing.
    return ReachabilityPolicy.allPresent(ids, repo);
  }

  @Nullable
  private static String findPromisorRemote(@NotNull Config2 config) {
    // extensions.partialclone wins over any remote.promisor flag; failing that, the first remote
    // getSubsections yields with promisor=true is used.
    final String partialClone = config.getString("extensions", null, "partialclone");
    if (partialClone != null) {
      return partialClone;
    }
    for (String remote : config.getSubsections("remote")) {
      if (config.getBoolean("remote", remote, "promisor", false)) {
        return remote;
      }
    }
    return null;
  }
}
