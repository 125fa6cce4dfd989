package norterex;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The CI builds of HEAD's branch that the model holds. Equal statuses are one object, so a refresh that finds the
 * same builds as before gives the model's status back.
 */
public final class CiStatus {
  private static final Map<CiStatus, WeakReference<CiStatus>> INSTANCES = new WeakHashMap<>();

  @NotNull private final Ref2 branch;
  @NotNull private final List<StatusEntry> entries;
  @NotNull private final List<List<Object>> values;

  private CiStatus(@NotNull Ref2 branch, @NotNull List<StatusEntry> entries) {
    this.branch = branch;
    this.entries = entries;
    this.values = entries.stream()
      .map(entry -> Arrays.asList(entry.getContext(), entry.getDescription(), entry.getCommitId(), entry.getTargetUrl(), entry.getState(),
                                  entry.getCreatedAt(), entry.getDetails()))
      .toList();
  }

  @NotNull
  static CiStatus of(@NotNull Ref2 branch, @NotNull Collection<? extends StatusEntry> entries) {
    final CiStatus status = new CiStatus(branch, List.copyOf(entries));
    synchronized (INSTANCES) {
      final WeakReference<CiStatus> known = INSTANCES.get(status);
      final CiStatus existing = known != null ? known.get() : null;
      if (existing != null) {
        return existing;
      }
      INSTANCES.put(status, new WeakReference<>(status));
      return status;
    }
  }

  /**
   * @return the builds of the branch, in the service's order (newest first)
   */
  @NotNull
  public List<StatusEntry> getEntries() {
    return entries;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof CiStatus other && other.branch.equals(branch) && other.values.equals(values);
  }

  @Override
  public int hashCode() {
    return 31 * branch.hashCode() + values.hashCode();
  }

  @Override
  public String toString() {
    return branch + ": " + values;
  }
}
