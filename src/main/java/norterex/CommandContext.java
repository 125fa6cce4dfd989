/*
 * Bundles the work tree, the process context and a task runner, and creates a fresh executor and
 * temporary file area on each request.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public class CommandContext {

  private final Path workTree;
  private final ProcessContext processContext;
  private final TaskRunner taskRunner;

  public CommandContext(@NotNull Path workTree, @NotNull ProcessContext processContext) {
    // Callers that name no task runner get TaskRunner.BACKGROUND.
    this(workTree, processContext, TaskRunner.BACKGROUND);
  }

  public CommandContext(@NotNull Path workTree, @NotNull ProcessContext processContext, @NotNull TaskRunner taskRunner) {
    this.workTree = workTree;
    this.processContext = processContext;
    this.taskRunner = taskRunner;
  }

  @NotNull
  public Path getWorkTree() {
    return workTree;
  }

  @NotNull
  public ProcessContext getProcessContext() {
    return processContext;
  }

  @NotNull
  public TaskRunner getTaskRunner() {
    return taskRunner;
  }

  @NotNull
  public CommandExecutor getExecutor() {
    // Each call builds a new executor bound to the default configuration scope, so callers share
    // no executor state.
    return new CommandExecutor(ConfigScope2.DEFAULT);
  }

  @NotNull
  public FileSystem getTempFiles() {
    // Temporary files live in a "norterex" folder under the JVM's java.io.tmpdir, and each call
    // wraps that folder in a new FileSystem object.
    return new FileSystem(Path.of(System.getProperty("java.io.tmpdir"), "norterex"));
  }
}
