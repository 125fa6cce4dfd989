/*
 * Wraps a full Git ref name and derives its short forms from string prefixes alone, without
 * consulting any repository. Equality and hashing use only the full name, so two instances with
 * the same name are interchangeable.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Ref2 implements RefEntry2 {
  private static final String HEADS = "refs/heads/";
  private static final String REMOTES = "refs/remotes/";
  private static final String TAGS = "refs/tags/";

  public static final Ref2 HEAD = new Ref2("HEAD");
  public static final Ref2 NONE = new Ref2("");

  private final String fullName;

  private Ref2(@NotNull String fullName) {
    this.fullName = fullName;
  }

  @NotNull
  public static Ref2 of(@NotNull String name) {
    // Plain names are taken as local branches: of("main") gives refs/heads/main, while
    // of("refs/tags/v1") and of("HEAD") stay as given.
    return name.startsWith("refs/") || name.equals(HEAD.fullName) ? new Ref2(name) : new Ref2(HEADS + name);
  }

  @NotNull
  public static Ref2 trackingRef(@NotNull NamedRef2 remote, @NotNull Ref2 branch) {
    return new Ref2(REMOTES + remote.getRefName() + "/" + branch.getShortName());
  }

  @NotNull
  public static Ref2 localOf(@NotNull Ref2 ref) {
    // The remote segment is dropped, so refs/remotes/origin/main becomes refs/heads/main.
    return new Ref2(HEADS + ref.getShortName());
  }

  public static boolean isExcluded(@NotNull Ref2 ref) {
    return ref.fullName.startsWith("refs/meta/");
  }

  @NotNull
  public String getFullName() {
    return fullName;
  }

  @NotNull
  public String getName() {
    // A name under none of the three prefixes, such as HEAD or refs/meta/x, comes back whole.
    for (String prefix : new String[] {HEADS, REMOTES, TAGS}) {
      if (fullName.startsWith(prefix)) {
        return fullName.substring(prefix.length());
      }
    }
    return fullName;
  }

  @NotNull
  @Override
  public String getRef() {
    return fullName;
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return getName();
  }

  @NotNull
  public String getShortName() {
    final String name = getName();
    // refs/remotes/origin/feature/x gives origin/feature/x as its name and feature/x here; only
    // the first slash splits off the remote.
    return isRemoteName() ? name.substring(name.indexOf('/') + 1) : name;
  }

  @Nullable
  public RefName getRemote() {
    if (!isRemoteName()) {
      return null;
    }
    final String name = getName();
    return new RefName(name.substring(0, name.indexOf('/')));
  }

  /**
   * @return whether Git takes the full name for a ref's name
   */
  public boolean isValid() {
    return org.eclipse.jgit.lib.Repository.isValidRefName(fullName);
  }

  public boolean isBranch() {
    return fullName.startsWith(HEADS);
  }

  public boolean isRemote(boolean includeHead) {
    // With includeHead false, a remote's own HEAD, such as refs/remotes/origin/HEAD, does not
    // count.
    return isRemoteName() && (includeHead || !getShortName().equals(HEAD.fullName));
  }

  public boolean isTag() {
    return fullName.startsWith(TAGS);
  }

  private boolean isRemoteName() {
    // Needs a non-empty remote segment followed by a slash: refs/remotes/origin/x qualifies, while
    // refs/remotes/origin and refs/remotes//x do not.
    return fullName.startsWith(REMOTES) && fullName.indexOf('/', REMOTES.length()) > REMOTES.length();
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Ref2 && ((Ref2)obj).fullName.equals(fullName);
  }

  @Override
  public int hashCode() {
    return fullName.hashCode();
  }

  @Override
  public String toString() {
    return fullName;
  }
}
