package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

public class CommandContext {

  private final Path workTree;
  private final ProcessContext processContext;

  public CommandContext(@NotNull Path workTree, @NotNull ProcessContext processContext) {
    this.workTree = workTree;
    this.processContext = processContext;
  }

  @NotNull
  public Path getWorkTree() {
    return workTree;
  }

  @NotNull
  public ProcessContext getProcessContext() {
    return processContext;
  }
}
