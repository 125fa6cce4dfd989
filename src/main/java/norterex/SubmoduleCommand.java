/*
 * Runs git submodule commands and edits submodule settings in the repository config. The command
 * methods build a ProcessContext2 and call execute. setUrl and setActive instead load the config,
 * set one key and save it, naming the section through lookupUrl. update finds the submodule's URL
 * in SubmoduleConfig and resolves relative URLs against origin. remove chains several git commands
 * with an edit of the submodule config file.
 */
package norterex;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SubmoduleCommand extends GitCommand {

  private final Repository repository;
  private final StoreOptions settings;

  public SubmoduleCommand(@NotNull CommandContext context,
                          @NotNull ProcessRunner processRunner,
                          @NotNull Repository repository,
                          @NotNull StoreOptions settings) {
    super(context, processRunner);
    this.repository = repository;
    this.settings = settings;
  }

  public void init(@NotNull ProgressListener monitor) throws RepoException {
    execute(ProcessContext2.of("submodule", "init"), monitor, true, null, null, null);
  }

  public void initSubmodule(FilePathSpec path, ProgressListener monitor) throws RepoException {
    ProcessContext2 command = new ProcessContext2("submodule");
    command.add("init");
    // Unlike in submodulePath, the toPath result is used here without normalize or slash
    // conversion.
    List<String> paths = Collections.singletonList(toPath(path));
    command.add(toPathArgs(paths));
    execute(command, monitor, true, null, null, null);
  }

  public void setUrl(FilePathSpec path, RemoteUrl url, ProgressListener monitor) throws RepoException {
    GitConfig2 config = repository.getConfig();
    // The config is loaded first and saved after the single change, under the section name that
    // lookupUrl returns.
    config.load();
    config.setString("submodule", lookupUrl(path), "url", url.format(true));
    config.save();
  }

  public void setActive(FilePathSpec path, boolean active) throws RepoException {
    GitConfig2 config = repository.getConfig();
    config.load();
    config.setBoolean("submodule", lookupUrl(path), "active", active);
    config.save();
  }

  public void update(@NotNull FilePathSpec path,
                     boolean recursiveInit,
                     boolean remote,
                     @NotNull ProgressListener listener,
                     @NotNull ProgressMonitor progress) throws RepoException {
    ProcessContext2 command = new ProcessContext2("submodule");
    command.add("update");

    // Without remote, --no-fetch limits the update to commits already present locally.
    if (!remote) {
      command.add("--no-fetch");
    }

    if (recursiveInit) {
      command.add("--init");
    }

    OutputHandler outputHandler;
    // Only git 2.27 or newer gets --progress and a GitProgressMonitor. Older versions get a
    // handler with no monitor, so the progress argument goes unused.
    if (ProcessCommand.isAtLeast(gitVersion(), "2.27")) {
      command.add("--progress");
      GitProgressMonitor monitor = new GitProgressMonitor(progress);
      outputHandler = new OutputHandler(listener, monitor, false);
    } else {
      outputHandler = new OutputHandler(listener, null);
    }

    String subPath = toPath(path);
    command.add(toPathArgs(Collections.singletonList(subPath)));

    SubmoduleConfig config = SubmoduleConfig.load(repository, null);
    String url = null;

    // Takes the first entry whose path equals the given spec, using its url and falling back to
    // its config URL.
    for (SubmoduleEntry entry : config.getEntries()) {
      if (!entry.getPath().equals(path))
        continue;

      url = entry.getUrl();
      if (url == null)
        url = entry.getConfigUrl();
      break;
    }

    // An empty URL counts as missing and fails here, before any git process starts.
    url = Strings.nullIfEmpty(url);
    if (url == null)
      throw new RepoException("Could not determine URL for submodule " + path + ". Is it correctly initialized?");

    // A relative URL such as "../lib.git" is resolved against origin's URL. If origin, its URL or
    // the resolved result is missing, the relative form is passed on unchanged.
    if (url.startsWith(".")) {
      RemoteInfo remoteInfo = RemoteInfo.loadFromProject(repository, settings);
      Remote originRemote = remoteInfo.findRemoteFor(new RefName("origin"));
      RemoteUrl originUrl = originRemote != null ? originRemote.getUrl() : null;
      if (originUrl != null) {
        RemoteUrl submoduleUrl = RemoteUrl.resolve(originUrl, url);
        if (submoduleUrl != null) {
          url = submoduleUrl.format(false);
        }
      }
    }

    // The resolved URL goes to execute along with the command.
    execute(command, outputHandler, true, url, null);
  }

  public void add(FilePathSpec path, RemoteUrl sourceUrl, RemoteUrl targetUrl, @Nullable Ref2 ref, @NotNull ProgressListener monitor) throws RepoException {
    // Only a branch or no ref is allowed; the branch's short name becomes the --branch value.
    Preconditions.check(ref == null || ref.isBranch());
    ProcessContext2 command = new ProcessContext2("submodule");
    command.add("add");
    if (ref != null) {
      command.add("--branch");
      command.add(ref.getShortName());
    }
    // "--" ends the options, so the URL and path are never read as flags.
    command.add("--");
    command.add(sourceUrl.format(true));
    command.add(submodulePath(path));
    // The target URL, not the source URL, is handed to execute.
    execute(command, new OutputHandler(monitor, null), true, targetUrl.toString(), null);
  }

  public void deinit(FilePathSpec path, @NotNull ProgressListener monitor) throws RepoException {
    ProcessContext2 command = new ProcessContext2("submodule");
    command.add("deinit");
    command.add(submodulePath(path));
    execute(command, monitor);
  }

  /**
   * Removal runs git status, then deinit, then rm --force --cached of the path, then removes the
   * submodule from the config file and stages that file.
   */
  public void remove(FilePathSpec path, @NotNull ProgressListener monitor) throws RepoException {
    // git status
    execute(ProcessContext2.of("status"), ProgressListener.NONE);

    // git submodule deinit <path>
    ProcessContext2 command = new ProcessContext2("submodule");
    command.add("deinit");
    command.add(submodulePath(path));
    execute(command, new OutputHandler(monitor, null), false, null, new int[]{1}, null);

    // git rm --force --cached <path>
    command = new ProcessContext2("rm");
    command.add("--force");
    command.add("--cached");
    command.add(submodulePath(path));
    execute(command, monitor);

    // The entry is removed from the file at SubmoduleConfig.path, and that file is then staged so
    // the index holds the edit next to the cached removal.
    SubmoduleConfig.removeSubmodule(repository, path);
    command = new ProcessContext2("add");
    command.add(submodulePath(SubmoduleConfig.path));
    execute(command, monitor);
  }

  public void sync(FilePathSpec path, @NotNull ProgressListener monitor) throws RepoException {
    // git submodule sync <path>
    ProcessContext2 command = new ProcessContext2("submodule");
    command.add("sync");
    command.add(submodulePath(path));
    execute(command, monitor, true, null, null, null);
  }

  public void syncAll(@NotNull ProgressListener monitor) throws RepoException {
    execute(ProcessContext2.of("submodule", "sync"), monitor, true, null, null, null);
  }

  /**
   * Normalizes the path and uses '/' as separator, so "libs\core" on Windows becomes "libs/core".
   */
  private String submodulePath(FilePathSpec path) throws RepoRuntimeException {
    return normalize(toPath(path)).replace(File.separatorChar, '/');
  }

  /**
   * Returns the name the submodule config gives for the path, or the path itself when none is
   * found; the result is used as the config subsection.
   */
  private String lookupUrl(@NotNull FilePathSpec path) throws RepoException {
    SubmoduleConfig config = SubmoduleConfig.load(repository, null);
    String url = config.lookup(path);
    return url != null ? url : path.getPath();
  }
}
