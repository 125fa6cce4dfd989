/*
 * Reads the submodules declared in the work tree's .gitmodules file, merging each with the
 * repository config's settings for the same name, and can remove a declaration again. load skips
 * sections without a path and, when onlyPaths is given, any path outside it. removeSubmodule
 * resolves a path to its section name through load before editing the file.
 */
package norterex;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class SubmoduleConfig {

  static final FilePathSpec path = FilePathSpec.parse(".gitmodules");

  private final List<SubmoduleEntry> entries;

  private SubmoduleConfig(@NotNull List<SubmoduleEntry> entries) {
    this.entries = entries;
  }

  @NotNull
  static SubmoduleConfig load(@NotNull Repository repository, @Nullable Collection<FilePathSpec> onlyPaths) {
    final GitConfig2 modules = openModules(repository);
    final GitConfig2 config = repository.getConfig();
    final List<SubmoduleEntry> entries = new ArrayList<>();
    for (String name : modules.getSubsections("submodule")) {
      final String modulePath = modules.getString("submodule", name, "path");
      if (modulePath == null) {
        continue;
      }
      final FilePathSpec entryPath = FilePathSpec.parse(modulePath);
      if (onlyPaths != null && !onlyPaths.contains(entryPath)) {
        continue;
      }
      // update prefers the repository config over .gitmodules; the url is kept from both sides
      // separately, and the config one decides isRegistered.
      final String update = config.getString("submodule", name, "update");
      final String active = config.getString("submodule", name, "active");
      final String configUrl = config.getString("submodule", name, "url");
      // initialized tells whether the submodule's directory contains .git, either as a file or as
      // a directory.
      entries.add(new SubmoduleEntry(name, entryPath, modules.getString("submodule", name, "url"), configUrl,
                                     update != null ? update : modules.getString("submodule", name, "update"),
                                     Config2.parseBoolean(active), Files.exists(FilePathSpec.resolve(repository.getPath(), entryPath).resolve(".git"))));
    }
    return new SubmoduleConfig(entries);
  }

  static void removeSubmodule(@NotNull Repository repository, @NotNull FilePathSpec submodulePath) throws RepoException {
    final GitConfig2 modules = openModules(repository);
    // The removal is written to .gitmodules only; the repository config's submodule section is
    // left as it is.
    final SubmoduleConfig config = load(repository, null);
    final String name = config.lookup(submodulePath);
    if (name == null) {
      throw new RepoException("Submodule '" + submodulePath + "' is not registered in " + path);
    }
    modules.removeSection("submodule", name);
    modules.save();
  }

  @NotNull
  List<SubmoduleEntry> getEntries() {
    return entries;
  }

  @Nullable
  String lookup(@NotNull FilePathSpec submodulePath) {
    for (SubmoduleEntry entry : entries) {
      if (entry.getPath().equals(submodulePath)) {
        return entry.getName();
      }
    }
    return null;
  }

  @NotNull
  private static GitConfig2 openModules(@NotNull Repository repository) {
    final GitConfig2 modules = GitConfig2.open(FilePathSpec.resolve(repository.getPath(), path), repository.getGlobalConfig());
    // Loading only an existing regular file lets a repository without .gitmodules get through here
    // without an error.
    if (Files.isRegularFile(modules.getPath())) {
      modules.load();
    }
    return modules;
  }
}
