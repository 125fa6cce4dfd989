package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Brings the remotes of an operation's repository in line: fetches from all of them, or publishes to one.
 */
public final class RemoteFetcher {

  private final OperationContext context;

  public RemoteFetcher(@NotNull OperationContext context) {
    this.context = context;
  }

  public void syncAll() throws RepoException {
    context.execute(ProcessContext2.of("fetch", "--all"), ProgressListener.NONE);
  }

  public void syncTo(@NotNull NamedRef2 remote, @NotNull Reporter reporter) throws RepoException {
    // ":" pushes the branches that exist on both sides
    context.syncRemoteRefs(remote, List.of(GitRefSpec.of("", "", false)), false, true, reporter, ProgressMonitor.NONE);
  }
}
