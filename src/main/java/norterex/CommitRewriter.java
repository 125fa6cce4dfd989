/*
 * Drives git plumbing through the runner. rev-parse finds the ref's tip, and merge-base checks
 * that the commit lies below it. For each commit, cat-file reads it, the matching entries edit it
 * and hash-object writes the new object. Finally update-ref moves the ref. A map from old to new
 * ids is filled in topological order, so each later commit can point at its parent's rewritten id.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Rewrites commits of a ref's history with git's plumbing: the changed commit and every commit above it get new
 * objects, then the ref moves. Trees stay as they are, so the work tree and the index are untouched.
 */
public class CommitRewriter extends GitCommand {

  private final Ref2 ref;
  private final List<CommitEntry> entries;

  public CommitRewriter(@NotNull CommandContext context, @NotNull ProcessRunner processRunner, @NotNull Ref2 ref, @NotNull List<CommitEntry> entries) {
    super(context, processRunner);
    this.ref = ref;
    this.entries = entries;
  }

  /**
   * @return the rewritten commit
   */
  @NotNull
  public DirectRevision editCommit(@NotNull ObjectKey commit) throws RepoException {
    // Resolves the ref to its commit before anything is rewritten; this id is also the expected
    // old value later given to update-ref.
    final String oldTip = output(ProcessContext2.of("rev-parse", "--verify", ref.getFullName() + "^{commit}"), null).trim();
    // Exit code 0 means the commit is an ancestor of the tip or the tip itself. Any other code
    // stops the method before any object is written.
    if (run(ProcessContext2.of("merge-base", "--is-ancestor", commit.getName(), oldTip), null, new ByteArrayOutputStream(), new ByteArrayOutputStream()) != 0) {
      throw new RepoException("Commit " + commit.getName() + " is not part of " + ref.getDisplayName());
    }
    final Map<String, String> rewritten = new HashMap<>();
    final String edited = rewrite(commit.getName(), rewritten);
    // Lists the commits descending from the edited one up to the tip, parents before children, so
    // each commit's parents are rewritten before it is.
    final String above = output(ProcessContext2.of("rev-list", "--topo-order", "--reverse", "--ancestry-path", commit.getName() + ".." + oldTip), null);
    for (String id : above.lines().filter(line -> !line.isBlank()).toList()) {
      rewrite(id.trim(), rewritten);
    }
    // Giving oldTip as the old value makes git refuse the move if the ref changed meanwhile. If
    // the edited commit is the tip, rewritten.get(oldTip) is the edited id.
    output(ProcessContext2.of("update-ref", "-m", "rewrite " + commit.getName(), ref.getFullName(), rewritten.get(oldTip), oldTip), null);
    return new DirectRevision(ObjectKeyFactory.parse(edited));
  }

  @NotNull
  static String raw(@NotNull String text) {
    // Reinterprets UTF-8 bytes as ISO-8859-1 chars, one char per byte, matching how output decodes
    // git's output so text can be spliced into a raw commit.
    return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
  }

  @NotNull
  private String rewrite(@NotNull String id, @NotNull Map<String, String> rewritten) throws RepoException {
    final String original = output(ProcessContext2.of("cat-file", "commit", id), null);
    final int end = original.indexOf("\n\n");
    final StringBuilder commit = new StringBuilder();
    boolean signature = false;
    // Only the headers before the first blank line are scanned. A gpgsig header and its
    // space-indented continuation lines are dropped, because the signature would not match the new
    // content.
    for (String header : (end >= 0 ? original.substring(0, end) : original).split("\n")) {
      signature = header.startsWith("gpgsig") || signature && header.startsWith(" ");
      if (signature) {
        continue;
      }
      // A parent already rewritten gets its new id; a parent outside the rewritten set keeps its
      // own.
      commit.append(header.startsWith("parent ") ? "parent " + rewritten.getOrDefault(header.substring(7), header.substring(7)) : header).append('\n');
    }
    // substring(end + 1) keeps one newline of the blank line plus the message, so headers ending
    // in \n are followed by \nmessage again.
    String result = commit + (end >= 0 ? original.substring(end + 1) : "\n");
    for (CommitEntry entry : entries) {
      if (entry.getCommitId().getName().equals(id)) {
        result = entry.apply(result);
      }
    }
    // Encoding with ISO-8859-1 restores the exact bytes. -w stores the object, and the printed id
    // is the new commit.
    final String newId = output(ProcessContext2.of("hash-object", "-t", "commit", "-w", "--stdin"), result.getBytes(StandardCharsets.ISO_8859_1)).trim();
    rewritten.put(id, newId);
    return newId;
  }

  @NotNull
  private String output(@NotNull ProcessContext2 command, byte[] input) throws RepoException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final ByteArrayOutputStream err = new ByteArrayOutputStream();
    if (run(command, input, out, err) != 0) {
      throw new RepoException("git " + command.getArguments().get(0) + " failed", err.toString(StandardCharsets.UTF_8));
    }
    // ISO-8859-1 maps each byte to one char, so raw commit bytes survive the round trip through
    // String.
    return out.toString(StandardCharsets.ISO_8859_1);
  }

  private int run(@NotNull ProcessContext2 command, byte[] input, @NotNull ByteArrayOutputStream out, @NotNull ByteArrayOutputStream err) throws RepoException {
    return run(command, new ProcessStreams2(out, err, new ByteArrayInputStream(input != null ? input : new byte[0])), null, ProgressMonitor2.NONE);
  }
}
