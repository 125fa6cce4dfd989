/*
 * Builds a git "tag" command for the repository path and runs it. A non-null message goes through
 * a temporary file passed with -F, and that file is deleted after the command runs, whether or not
 * it succeeds.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TagCommand extends PathGitCommand {

  private final FileSystem tempFiles;

  public TagCommand(@NotNull Path path,
                    @NotNull ProcessRunner processRunner,
                    @NotNull FileSystem tempFiles) {
    super(path, processRunner);
    this.tempFiles = tempFiles;
  }

  public void tag(@NotNull String tag,
                  @Nullable RefEntry2 ref,
                  boolean force,
                  @Nullable Boolean sign,
                  @Nullable String tagMessage,
                  @NotNull ProgressListener monitor) throws RepoException {
    Path file = tagMessage != null ? TempFiles.write(tagMessage, tempFiles) : null;
    ProcessContext2 command = new ProcessContext2("tag");
    if (force) {
      command.add("-f");
    }
    if (file != null) {
      command.add("-F");
      command.add(FileUtil.absolutePath(file));
    }
    // The sign flag has three states: true adds --sign, false adds --no-sign, and null adds
    // neither.
    if (Boolean.TRUE.equals(sign)) {
      command.add("--sign");
    } else if (Boolean.FALSE.equals(sign)) {
      command.add("--no-sign");
    }
    command.add(tag);
    if (ref != null)
      command.add(ref.getRef());
    try {
      execute(command, monitor);
    } finally {
      // The delete sits in finally, so the message file is removed even when execute throws.
      if (file != null) {
        TempFiles.delete(file);
      }
    }
  }
}
