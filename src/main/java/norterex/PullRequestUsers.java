/*
 * Gathers the entries relevant to a pull request view and the keys that identify them. create
 * builds the users set from info's entry refs and combines it, via Lists.union, with the current
 * entry and the entries of info and repoData. It then collects each item's key into keys.
 */
package norterex;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class PullRequestUsers {
  public static final PullRequestUsers EMPTY = new PullRequestUsers(Collections.emptySet(), Collections.emptySet(), Collections.emptySet());

  @NotNull
  private final Set keys;

  @NotNull
  private final Set items;

  @NotNull
  private final Set users;

  public static PullRequestUsers create(@NotNull PullRequestInfo info, @NotNull RepositoryData repoData) {
    Set users = findUsers(info);
    Set items = Lists.union(Lists.setOf(info.getCurrentEntry()), info.getEntries(), repoData.getEntries(), users);
    Set keys = new HashSet<>();
    for (Entry item : (Set<Entry>) items) {
      keys.add(item.getKey());
      // Only file entries add a second key, their ref, and only when it is non-null.
      Ref2 ref = item instanceof FileEntry ? ((FileEntry)item).getRef() : null;
      if (ref != null){
        keys.add(ref);
      }
    }
    return new PullRequestUsers(keys, items, users);
  }

  private PullRequestUsers(@NotNull Set keys,
                             Set items,
                             @NotNull Set users) {
    // Set.copyOf yields unmodifiable sets and throws NullPointerException on null elements.
    this.keys = Set.copyOf(keys);
    this.items = Set.copyOf(items);
    this.users = Set.copyOf(users);
  }

  @NotNull
  public Set getKeys() {
    return this.keys;
  }

  @NotNull
  public Set getItems() {
    return this.items;
  }

  @NotNull
  public Set getUsers() {
    return this.users;
  }

  @NotNull
  private static Set findUsers(@NotNull PullRequestInfo info) {
    // Resolves each entry reference and drops the ones that cannot be resolved.
    Set users = (Set) info.getEntryRefs().stream().map(ref -> PullRequestInfo.resolveEntry(ref, info)).filter(entry -> entry != null).collect(Collectors.toSet());
    return users;
  }
}
