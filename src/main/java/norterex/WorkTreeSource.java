/*
 * Resolves repository paths against a work-tree root and finds its admin directory, defaulting to
 * root/.git.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * The root of a work tree, resolving repository paths to files.
 */
final class WorkTreeSource implements RepoContext {
  @NotNull
  private final Path root;

  WorkTreeSource(@NotNull Path root) {
    this.root = root;
  }

  @NotNull
  Path getRoot() {
    return root;
  }

  @NotNull
  public GitDirectory getGitDirectory() {
    final Path adminDir = Repository3.findAdminDir(root);
    return GitDirectory.of(adminDir != null ? adminDir : root.resolve(".git"));
  }

  @NotNull
  Path resolve(@NotNull FilePathSpec path) throws PathResolveException {
    final Path result = FilePathSpec.resolve(root, path).normalize();
    // normalize() removes '..' first, so a resolved /w/a/../../x becomes /x, fails startsWith(/w)
    // and throws.
    if (!result.startsWith(root)) {
      throw new PathResolveException("Path '" + path + "' is outside of " + root);
    }
    return result;
  }
}
