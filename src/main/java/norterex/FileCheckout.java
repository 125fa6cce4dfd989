/*
 * Runs git checkout in the work tree, with the paths after --, in batches of 100. --force is added
 * when force is set. A nonzero exit code throws RepoException at once, and batches that already
 * ran stay applied.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Checks files out of the index again, through {@code git checkout -- <paths>}.
 */
public final class FileCheckout {

  private static final int FILES_PER_RUN = 100;

  private final ProcessRunner runner;
  private final RepositoryHandle repository;

  public FileCheckout(@NotNull OperationContext settings, @NotNull ProcessRunner runner, @NotNull RepositoryHandle repository, @NotNull TaskMonitor monitor) {
    this.runner = runner;
    this.repository = repository;
  }

  public void checkout(@NotNull List<FilePathSpec> files, boolean force, @NotNull CommandListener listener, @NotNull ProgressMonitor progress) throws RepoException {
    final CommandExecution execution = new CommandExecution(runner, repository.getRepository().requireWorkTreeDir());
    // For example, 250 files run as three commands, starting at 0, 100 and 200, with 100, 100 and
    // 50 paths.
    for (int start = 0; start < files.size(); start += FILES_PER_RUN) {
      final ProcessContext2 command = new ProcessContext2("checkout");
      if (force) {
        command.add("--force");
      }
      command.add("--");
      for (FilePathSpec file : files.subList(start, Math.min(files.size(), start + FILES_PER_RUN))) {
        command.add(file.getPath());
      }
      // The text shows the total count rather than the batch size, so it is the same for every
      // batch.
      progress.setText("Checking out " + files.size() + " file(s)...");
      final int exitCode = execution.run(command, listener, null);
      if (exitCode != 0) {
        throw new RepoException("Checking out files failed with exit code " + exitCode + ".");
      }
    }
  }
}
