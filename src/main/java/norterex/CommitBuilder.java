/*
 * Builds the raw text of a commit object as UTF-8 bytes: tree, one parent line per parent in list
 * order, author, committer, a blank line, then the message as given.
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the content of a commit object.
 */
final class CommitBuilder {

  @NotNull
  byte[] build(@NotNull ObjectKey tree, @NotNull List<ObjectKey> parents, @NotNull CommitMeta author, @NotNull CommitMeta committer, @NotNull String message) {
    final StringBuilder text = new StringBuilder();
    text.append("tree ").append(tree.getName()).append('\n');
    // An empty parent list gives a root commit with no parent lines.
    for (ObjectKey parent : parents) {
      text.append("parent ").append(parent.getName()).append('\n');
    }
    text.append("author ").append(format(author)).append('\n');
    text.append("committer ").append(format(committer)).append('\n');
    // The blank line separates headers from message; the message is appended unchanged, with no
    // newline added.
    text.append('\n').append(message);
    return text.toString().getBytes(StandardCharsets.UTF_8);
  }

  @NotNull
  private static String format(@NotNull CommitMeta meta) {
    // The zone is in minutes, and its absolute value is split into hours and minutes. For example,
    // -330 gives " -0530", and 60 gives " +0100".
    final int zone = Math.abs(meta.getZone());
    // Time is whole seconds since the epoch, from milliseconds divided by 1000 with the remainder
    // dropped.
    return meta.getName() + " <" + meta.getEmail() + "> " + meta.getTime().getTime() / 1000
           + (meta.getZone() < 0 ? " -" : " +") + String.format("%02d%02d", zone / 60, zone % 60);
  }
}
