/*
 * Builds and runs git fetch command lines for a repository. The public entry points resolve a
 * remote name to a URL through RemoteInfo, read the remote's tagopt from config, and hand
 * everything to runFetch, which may run a second fetch for tags only. Each run gets an
 * OutputHandler that pairs the caller's listener with a GitProgressMonitor over the caller's
 * monitor. refNames turns refspecs into arguments.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FetchCommand extends GitCommand {

  private final Repository repository;
  private final StoreOptions settings;

  /**
   * If no remote matches, or the remote has no URL, the remote name itself is returned.
   */
  public static String remoteUrl(Path project, NamedRef2 remoteName, @NotNull StoreOptions opt) throws RepoException {
    RemoteInfo remoteInfo = RemoteInfo.loadFromPath(project, opt);
    Remote remote = remoteInfo.findRemoteFor(remoteName);
    RemoteUrl url = remote != null ? remote.getUrl() : null;
    return url != null ? url.format(true) : remoteName.getRefName();
  }

  public FetchCommand(@NotNull CommandContext context,
                      @NotNull ProcessRunner processRunner,
                      @NotNull Repository repository,
                      @NotNull StoreOptions settings) {
    super(context, processRunner);
    this.repository = repository;
    this.settings = settings;
  }

  /**
   * A branch is fetched into its tracking ref under the remote. A remote-tracking ref is fetched
   * from its local counterpart into itself. Any other ref maps onto its own name.
   */
  public void fetchRefspec(@NotNull NamedRef2 remoteName, @NotNull Ref2 refspec, @NotNull ProgressListener listener, @NotNull ProgressMonitor monitor) throws RepoException {
    Ref2 source, target;
    if (refspec.isBranch()) {
      target = Ref2.trackingRef(remoteName, refspec);
      source = refspec;
    } else if (refspec.isRemote(true)) {
      target = refspec;
      source = Ref2.localOf(refspec);
    } else {
      source = target = refspec;
    }
    // Fetches only this one refspec, with prune, tags and force off and depth 0, so no depth limit
    // is added.
    fetch(remoteName, Collections.singletonList(
      GitRefSpec.of(source.getFullName(), target.getFullName(), false)),
      false, false, false, 0, listener, monitor);
  }

  public void fetch(@NotNull NamedRef2 remoteName,
                    @Nullable List refspecs,
                    boolean prune,
                    boolean tags,
                    boolean force,
                    int depth,
                    @NotNull ProgressListener listener,
                    @NotNull ProgressMonitor monitor) throws RepoException {
    String label = remoteName.getRefName();
    String url = remoteUrl(repository.getPath(), remoteName, settings);
    if (url == null)
      throw new RepoException("Remote '" + label + "' has no valid URL");

    GitConfig2 config = repository.getConfig();
    // Reads the remote's tagopt setting; runFetch only looks at it when pruning.
    String tagOpt = config.getString("remote", label, "tagopt");
    runFetch(url, label, refspecs, prune, tags, force, depth, tagOpt, listener, monitor);
  }

  public void fetchUrl(@NotNull RemoteUrl url,
                       @Nullable List refspecs,
                       boolean force,
                       int depth,
                       @NotNull ProgressListener listener,
                       @NotNull ProgressMonitor monitor) throws RepoException {
    // The URL is also used as the label. Prune, tags and tagOpt are off, so runFetch never runs
    // its second tags pass here.
    runFetch(url.toString(), url.toString(), refspecs, false, false, force, depth, null, listener, monitor);
  }

  public void fetchTags(@NotNull NamedRef2 remoteName, @NotNull ProgressListener listener, @NotNull ProgressMonitor monitor) throws RepoException {
    String label = remoteName.getRefName();
    String url = remoteUrl(repository.getPath(), remoteName, settings);
    List refspecs = new ArrayList();

    ProcessContext2 command = new ProcessContext2("fetch");
    command.add("--tags");
    command.add(label);
    // refspecs is always empty here, so refNames returns an empty list.
    command.add(refNames(refspecs));
    execute(command, progressOf(listener, monitor), true, url, LineListener.NONE);
  }

  public void fetchUnshallow(@NotNull NamedRef2 remoteName, @NotNull ProgressListener listener, @NotNull ProgressMonitor monitor) throws RepoException {
    String label = remoteName.getRefName();
    String url = remoteUrl(repository.getPath(), remoteName, settings);

    ProcessContext2 command = new ProcessContext2("fetch");
    command.add("--unshallow");
    command.add(label);
    execute(command, progressOf(listener, monitor), true, url, LineListener.NONE);
  }

  public void fetchDepth(@NotNull NamedRef2 remoteName, int depth, @NotNull ProgressListener listener, @NotNull ProgressMonitor monitor) throws RepoException {
    String label = remoteName.getRefName();
    String url = remoteUrl(repository.getPath(), remoteName, settings);

    ProcessContext2 command = new ProcessContext2("fetch");
    // runFetch skips the depth flag for zero or less, but this method passes the depth exactly as
    // given.
    command.add("--depth=" + depth);
    command.add(label);
    execute(command, progressOf(listener, monitor), true, url, LineListener.NONE);
  }

  private void runFetch(@NotNull String fetchUrl, @NotNull String fetchLabel,
                        @Nullable List refs, boolean prune, boolean tags, boolean force,
                        int depth, @Nullable String tagOpt, @NotNull ProgressListener listener, @NotNull ProgressMonitor monitor)
    throws RepoException {
    // All tags are wanted if the caller asked for them, or if pruning a remote whose tagopt is
    // "--tags".
    boolean allTags = tags || (prune && "--tags".equals(tagOpt));

    ProcessContext2 command = new ProcessContext2("fetch");
    command.add("--progress");
    if (prune) {
      command.add("--prune");
      // When pruning with tags wanted, the main pass leaves tags out so that the separate --tags
      // pass below fetches them.
      if (allTags) {
        command.add("--no-tags");
      }
    }
    // A depth of zero or less adds no depth limit.
    if (depth > 0) {
      command.add("--depth");
      command.add(Integer.toString(depth));
    }
    if (force) {
      command.add("--force");
    }
    if (ProcessCommand.isAtLeast(gitVersion(), "2.8")) {
      command.add("--recurse-submodules=no");
    }
    // Progress is split between the two passes: 0 to 9 out of 10 goes to the main pass and 9 to 10
    // to the tags pass.
    runCommand(command, fetchLabel, refs, fetchUrl, progressOf(listener, ProgressRanges.scale(monitor, 0, 9, 10)));

    if (allTags) {
      // A new command is built because runCommand has already appended the label and refspecs to
      // the first one.
      command = new ProcessContext2("fetch");
      command.add("--tags");
      // The tags pass gets --force only on git 2.20 or newer.
      if (ProcessCommand.isAtLeast(gitVersion(), "2.20")) {
        command.add("--force");
      }
      runCommand(command, fetchLabel, refs, fetchUrl, progressOf(listener, ProgressRanges.scale(monitor, 9, 10, 10)));
    }
  }

  /**
   * Appends the label, then the refspec arguments, and passes the URL to execute along with the
   * command.
   */
  private void runCommand(ProcessContext2 command, String fetchLabel, List refs, String fetchUrl, @NotNull ProgressListener listener) throws RepoException {
    command.add(fetchLabel);
    command.add(refNames(refs));
    execute(command, listener, true, fetchUrl, LineListener.NONE);
  }

  /**
   * Wraps the monitor in a GitProgressMonitor, which holds git's progress phase prefixes, and
   * pairs it with the listener.
   */
  private static OutputHandler progressOf(ProgressListener listener, ProgressMonitor monitor) {
    GitProgressMonitor impl = new GitProgressMonitor(monitor);
    return new OutputHandler(listener, impl);
  }

  /**
   * Null or empty input gives an empty list. Otherwise each element becomes its toArg string, in
   * the same order; an element that is not a GitRefSpec makes the cast throw.
   */
  public static List refNames(@Nullable List refs) {
    if (refs == null || refs.isEmpty())
      return Collections.emptyList();
    List list = new ArrayList();
    for (Iterator it = refs.iterator(); it.hasNext(); ) {
      GitRefSpec spec = (GitRefSpec) it.next();
      list.add(spec.toArg());
    }
    return list;
  }
}
