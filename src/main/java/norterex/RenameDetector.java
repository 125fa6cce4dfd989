package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the added, removed, missing and untracked files of a scan and pairs them by content: a removed file with an
 * added one (a rename in the index), a missing file with an untracked one (a rename in the work tree).
 */
public final class RenameDetector {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.core.status.rename");

  @Nullable
  private final Path workTree;
  private final List<CachedChange> changes = new ArrayList<>();

  /**
   * @param workTree The work tree to read untracked files from, or null to leave the work tree out.
   */
  public RenameDetector(@Nullable Path workTree) {
    this.workTree = workTree;
  }

  public boolean includesWorkingTree() {
    return workTree != null;
  }

  public void add(@NotNull CachedChange change) {
    changes.add(change);
  }

  /**
   * @return The pairs (source, target) with equal content, each change in one pair at most.
   */
  @NotNull
  public List<Pair<CachedChange, CachedChange>> getRenames() {
    final Map<ObjectKey, List<CachedChange>> added = new HashMap<>();
    final Map<ObjectKey, List<CachedChange>> untracked = new HashMap<>();
    for (CachedChange change : changes) {
      if (change.getKind() == ChangeKind2.added) {
        added.computeIfAbsent(change.getBlob(), k -> new ArrayList<>()).add(change);
      }
      else if (change.getKind() == ChangeKind2.untracked) {
        final ObjectKey id = hashFile(change.getOtherPath());
        if (id != null) {
          untracked.computeIfAbsent(id, k -> new ArrayList<>()).add(change);
        }
      }
    }
    final List<Pair<CachedChange, CachedChange>> result = new ArrayList<>();
    for (CachedChange change : changes) {
      final Map<ObjectKey, List<CachedChange>> targets = change.getKind() == ChangeKind2.removed ? added
                                                          : change.getKind() == ChangeKind2.missing ? untracked : null;
      final List<CachedChange> candidates = targets != null ? targets.get(change.getBlob()) : null;
      if (candidates != null && !candidates.isEmpty()) {
        result.add(new Pair<>(change, candidates.remove(0)));
      }
    }
    return result;
  }

  @Nullable
  private ObjectKey hashFile(@NotNull FilePathSpec path) {
    try {
      final byte[] data = Files.readAllBytes(FilePathSpec.resolve(workTree, path));
      final MessageDigest digest = Repository3.newDigest();
      digest.update(("blob " + data.length + "\0").getBytes(StandardCharsets.US_ASCII));
      digest.update(data);
      return ObjectKeyFactory.fromBytes(digest.digest());
    }
    catch (IOException e) {
      LOG.debug("Can't read " + path + ": " + e.getMessage());
      return null;
    }
  }
}
