/*
 * Builds git subtree command lines that add, merge and split a directory prefix. Each passes the
 * spec's path as --prefix= and runs through execute.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SubtreeCommand extends GitCommand {

  public SubtreeCommand(@NotNull CommandContext context,
                        @NotNull ProcessRunner processRunner) {
    super(context, processRunner);
  }

  public void addSubtree(@NotNull FilePathSpec path, @NotNull ObjectKey key, boolean squash, @NotNull ProgressListener process) throws RepoException {
    ProcessContext2 command = new ProcessContext2("subtree");
    command.add("add");
    command.add("--prefix=" + path.getPath());
    if (squash)
      command.add("--squash");
    // The key's name is the commit added under the prefix; with --squash its history becomes a
    // single commit.
    command.add(key.getName());
    execute(command, process);
  }

  public void mergeSubtree(@NotNull FilePathSpec path, @NotNull RefEntry2 refFrom, @NotNull ProgressListener process) throws RepoException {
    ProcessContext2 command = new ProcessContext2("subtree");
    command.add("merge");
    command.add("--prefix=" + path.getPath());
    command.add(refFrom.getRef());
    execute(command, process);
  }

  public void splitSubtree(@NotNull FilePathSpec path, @NotNull Ref2 ref, @Nullable String annotation, boolean rejoin, @NotNull ProgressListener process) throws RepoException {
    // Split needs a branch as target and, if an annotation is given, a non-empty one.
    Preconditions.check(ref.isBranch());
    Preconditions.check(annotation == null || annotation.length() >= 1);
    ProcessContext2 command = new ProcessContext2("subtree");
    command.add("split");
    command.add("--prefix=" + path.getPath());
    if (annotation != null) command.add("--annotate=" + annotation);
    if (rejoin) command.add("--rejoin");
    // With -b, split writes its result to the branch named by ref.getName().
    command.add("-b");
    command.add(ref.getName());
    execute(command, process);
  }
}
