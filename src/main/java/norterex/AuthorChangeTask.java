/*
 * Changes the author of one selected commit on a background thread. execute formats the name and
 * email into one author string and then takes one of two paths. If the commit is the current head
 * and the rewritten ref is HEAD or the current branch, it runs git commit --amend. Otherwise it
 * hands the commit to a CommitRewriter with a change that replaces the author line of the raw
 * commit text.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sets the author of a commit: HEAD is amended, an older commit is rewritten with the commits above it.
 */
final class AuthorChangeTask extends BackgroundTask {

  private final Repository repository;
  private final CommitSelection commit;
  private final String name;
  private final String email;
  private final CommitSource source;
  private final IdentFormatter formatter;

  AuthorChangeTask(@NotNull Repository repository, @NotNull CommitSelection commit, @NotNull String name, @NotNull String email,
                   @NotNull CommitSource source, @NotNull IdentFormatter formatter, @NotNull ProcessContext context) {
    super(() -> context);
    this.repository = repository;
    this.commit = commit;
    this.name = name;
    this.email = email;
    this.source = source;
    this.formatter = formatter;
  }

  @Nullable
  @Override
  protected UiContinuation execute(@NotNull ProgressMonitor monitor, @NotNull LineListener listener, @NotNull ProcessContext context) throws RepoException {
    final ObjectKey id = ObjectKeyFactory.parse(Preconditions.checkNotNull(commit.getId()));
    final String author = formatter.format(name, email);
    monitor.setText("Setting the author of " + id.getName() + " to " + author);
    final CommandContext commandContext = new CommandContext(repository.getPath(), context);
    final RepoSnapshot state = repository.getRepoState();
    final Ref2 ref = source.getRef();
    // Amending is chosen only when the commit is HEAD and the ref being rewritten is what HEAD
    // points at; the head id reached through another ref still goes through the rewriter.
    if (id.equals(state.getHeadIdOrNull()) && (ref.equals(Ref2.HEAD) || ref.equals(state.getCurrentBranch()))) {
      // --only with no paths keeps staged changes out of the amend, and --no-edit keeps the
      // message, so only the author changes.
      new GitCommand(commandContext, repository.getRunner()).execute(ProcessContext2.of("commit", "--amend", "--only", "--no-edit", "--author=" + author), ProgressListener.NONE);
      return null;
    }
    final CommitChange change = raw -> {
      // start is the index just after the newline before the author header. For "tree t\nparent
      // p\nauthor A <a> 1 +0000\n", start points at the "a" of author and end at the newline after
      // it. The text after the last '>' before end, " 1 +0000", is kept, so the timestamp and zone
      // survive.
      final int start = raw.indexOf("\nauthor ") + 1;
      final int end = raw.indexOf('\n', start);
      return raw.substring(0, start) + "author " + CommitRewriter.raw(author) + raw.substring(raw.lastIndexOf('>', end) + 1);
    };
    new CommitRewriter(commandContext, repository.getRunner(), ref, List.of(CommitEntry.create(id, List.of(change)))).editCommit(id);
    return null;
  }
}
