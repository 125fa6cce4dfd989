/*
 * Works out where a repository's parts lie. detect chooses between a work tree and a git
 * directory, and locate follows a .git directory or a "gitdir:" file. create finds the common
 * directory from a commondir file and the work tree from core.worktree, a gitdir file or a ".git"
 * directory name. The resulting immutable location can check that the repository exists, read its
 * format version from the shared config and list linked worktrees. readFile is the shared reader
 * and turns I/O errors into LookupException.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where the parts of a repository lie: the path it was opened with, its git (admin) directory, the common directory
 * shared by linked worktrees, and its work tree (null for a bare repository).
 */
public final class RepositoryLocation {

  @NotNull
  private final Path path;
  @NotNull
  private final Path gitDir;
  @NotNull
  private final Path commonDir;
  @Nullable
  private final Path workTree;
  @NotNull
  private final ConfigScope2 settings;
  @Nullable
  private final Path configuredWorkTree;

  private RepositoryLocation(@NotNull Path path, @NotNull Path gitDir, @NotNull Path commonDir, @Nullable Path workTree, @NotNull ConfigScope2 settings, @Nullable Path configuredWorkTree) {
    this.path = path;
    this.gitDir = gitDir;
    this.commonDir = commonDir;
    this.workTree = workTree;
    this.settings = settings;
    this.configuredWorkTree = configuredWorkTree;
  }

  @NotNull
  public static RepositoryLocation create(@NotNull Path path, @NotNull Path gitDir, @NotNull Path commonDir, @Nullable Path workTree, @NotNull ConfigScope2 settings, @Nullable Path configuredWorkTree) {
    return new RepositoryLocation(path, gitDir, commonDir, workTree, settings, configuredWorkTree);
  }

  /**
   * The layout of the git directory {@code gitDir}; its work tree is {@code workTree} or the one its configuration names.
   */
  @NotNull
  public static RepositoryLocation create(@NotNull Path gitDir, @Nullable Path workTree, @NotNull ConfigScope2 settings) throws LookupException {
    // Absolute and normalized, so the equals check against commonDir and the getFileName check
    // below compare like with like.
    final Path adminDir = gitDir.toAbsolutePath().normalize();
    final Path commondirFile = adminDir.resolve("commondir");
    // A linked worktree's admin dir has a commondir file that holds a path to the shared
    // directory, resolved against the admin dir. For example, "../.." from /r/.git/worktrees/wt
    // gives /r/.git. Without that file, the admin dir is its own common dir.
    final Path commonDir = Files.isRegularFile(commondirFile) ? adminDir.resolve(readFile(commondirFile, true)).normalize() : adminDir;

    // An explicit work tree wins; the three fallbacks below are tried in order only when none was
    // given.
    Path resolvedWorkTree = workTree;
    if (resolvedWorkTree == null) {
      // Config is read from the common dir, so a linked worktree sees the main repository's core
      // settings.
      final GitConfigFile config = readConfig(commonDir, settings);
      final String configured = config != null ? config.getString("core", null, "worktree") : null;
      final Path gitdirFile = adminDir.resolve("gitdir");
      if (configured != null) {
        // core.worktree is resolved against the admin dir, so a relative ".." from /r/.git gives
        // /r.
        resolvedWorkTree = adminDir.resolve(configured).normalize();
      }
      else if (!adminDir.equals(commonDir) && Files.isRegularFile(gitdirFile)) {
        // The gitdir file names the worktree's .git file, so its parent is the work tree root:
        // /w/.git gives /w. Requiring adminDir to differ from commonDir limits this branch to
        // linked worktree admin dirs.
        resolvedWorkTree = Path.of(readFile(gitdirFile, true)).getParent();
      }
      else if ((config == null || !config.getBoolean("core", null, "bare", false)) && adminDir.getFileName() != null && adminDir.getFileName().toString().equals(".git")) {
        resolvedWorkTree = adminDir.getParent();
      }
    }

    // path is the work tree when one was found and the admin dir otherwise. configuredWorkTree
    // keeps the caller's argument, which may be null even when a work tree was resolved.
    return new RepositoryLocation(resolvedWorkTree != null ? resolvedWorkTree : adminDir, adminDir, commonDir, resolvedWorkTree, settings, workTree);
  }

  /**
   * The layout of the repository whose work tree is {@code workTree}: its ".git" is a directory or a file naming one.
   */
  @NotNull
  public static RepositoryLocation locate(@NotNull Path workTree, @NotNull ConfigScope2 settings) throws LookupException {
    final Path root = workTree.toAbsolutePath().normalize();
    final Path dotGit = root.resolve(".git");
    // Passing root as the work tree means none of create's fallbacks run.
    if (Files.isDirectory(dotGit)) {
      return create(dotGit, root, settings);
    }
    if (Files.isRegularFile(dotGit)) {
      final String content = readFile(dotGit, true);
      // The text after "gitdir:" is trimmed and resolved against the root, so relative and
      // absolute targets both work.
      if (!content.startsWith("gitdir:")) {
        throw new LookupException("Invalid .git file " + dotGit);
      }
      return create(root.resolve(content.substring("gitdir:".length()).trim()), root, settings);
    }
    // Reached when .git is neither a directory nor a regular file, for example when it is missing.
    throw new LookupException("No Git repository at '" + root + "'");
  }

  /**
   * The layout of the repository at {@code directory}, a work tree or, if {@code allowGitDir}, a git directory.
   */
  @NotNull
  public static RepositoryLocation detect(@NotNull Path directory, @NotNull ConfigScope2 settings, boolean allowGitDir) throws LookupException {
    // Any .git entry, file or directory, marks a work tree; locate then requires it to be one of
    // the two.
    if (Files.exists(directory.resolve(".git"))) {
      return locate(directory, settings);
    }
    // Without .git, the directory counts as a git directory only when allowed and when it has a
    // HEAD file plus either objects (main or bare repository) or commondir (linked worktree admin
    // dir).
    if (allowGitDir && Files.isRegularFile(directory.resolve("HEAD")) && (Files.isDirectory(directory.resolve("objects")) || Files.isRegularFile(directory.resolve("commondir")))) {
      // A null work tree lets create derive one from config, a gitdir file or the directory name.
      return create(directory, null, settings);
    }
    throw new LookupException("No Git repository at '" + directory + "'");
  }

  @NotNull
  public static String readFile(@NotNull Path file, boolean trim) throws LookupException {
    try {
      final String content = Files.readString(file, StandardCharsets.UTF_8);
      // Trimming drops the trailing newline after a path in files such as commondir, gitdir and
      // .git.
      return trim ? content.trim() : content;
    }
    catch (IOException ex) {
      throw new LookupException(ex);
    }
  }

  /**
   * Whether the git directory holds a repository: a HEAD, and objects and refs in the common directory.
   */
  public boolean exists() {
    // HEAD is per worktree, so it is looked for in gitDir; objects and refs are shared, so they
    // are looked for in commonDir.
    return Files.isRegularFile(gitDir.resolve("HEAD"))
           && Files.isDirectory(commonDir.resolve("objects"))
           && Files.isDirectory(commonDir.resolve("refs"));
  }

  @NotNull
  public Integer getFormatVersion() {
    // The config is read from disk again on every call; a missing file or key gives 0.
    final GitConfigFile config = readConfig(commonDir, settings);
    final String version = config != null ? config.getString("core", null, "repositoryformatversion") : null;
    // The value is trimmed before parsing; a non-numeric value makes Integer.valueOf throw
    // NumberFormatException.
    return version != null ? Integer.valueOf(version.trim()) : 0;
  }

  @Nullable
  private static GitConfigFile readConfig(@NotNull Path commonDir, @NotNull ConfigScope2 settings) {
    final Path file = commonDir.resolve("config");
    // No config file gives null, which the callers in this class treat as all defaults.
    if (!Files.isRegularFile(file)) {
      return null;
    }
    final GitConfigFile config = GitConfigFile.create(file, settings, null, null);
    config.ensureLoaded();
    return config;
  }

  @NotNull
  public Path getPath() {
    return path;
  }

  @NotNull
  public Path getGitDir() {
    return gitDir;
  }

  @NotNull
  public Path getCommonGitDir() {
    return commonDir;
  }

  @Nullable
  public Path getWorkTreeDir() {
    return workTree;
  }

  @Nullable
  public Path getConfiguredWorkTree() {
    return configuredWorkTree;
  }

  @NotNull
  public ConfigScope2 getSettings() {
    return settings;
  }

  /**
   * The linked work trees of the repository ({@code <common dir>/worktrees/*}) whose HEAD points to a commit.
   */
  @NotNull
  public List<WorkTreeEntry> getEntries() throws LookupException {
    final Path worktrees = commonDir.resolve("worktrees");
    final List<WorkTreeEntry> entries = new ArrayList<>();
    // No worktrees directory means no linked worktrees, so the list is empty.
    if (!Files.isDirectory(worktrees)) {
      return entries;
    }
    try (DirectoryStream<Path> adminDirs = Files.newDirectoryStream(worktrees)) {
      for (Path adminDir : adminDirs) {
        final Path gitdirFile = adminDir.resolve("gitdir");
        // Admin dirs without a gitdir file are skipped, since they give no work tree path to
        // report.
        if (!Files.isRegularFile(gitdirFile)) {
          continue;
        }
        // HEAD is resolved by a RefDirectory over the shared common dir and this worktree's admin
        // dir; a worktree whose HEAD has no object id is left out.
        final RefInfo head = new RefDirectory(commonDir, adminDir).findRef("HEAD");
        if (head != null && head.getObjectId() != null) {
          // The gitdir path is resolved against the admin dir; its parent, the directory holding
          // the worktree's .git file, is reported as the work tree.
          entries.add(new WorkTreeEntry(head.getObjectId(), adminDir.resolve(readFile(gitdirFile, true)).normalize().getParent()));
        }
      }
    }
    catch (IOException ex) {
      // Errors while listing the directory become LookupException; readFile raises the same type
      // for a gitdir file it cannot read.
      throw new LookupException(ex);
    }
    return entries;
  }
}
