package norterex;

import org.jetbrains.annotations.NotNull;

public interface ActionContext {

  /**
   * Both the target and the argument are required; pass an empty string rather than null.
   */
  void perform(@NotNull ActionTarget target, @NotNull String argument);

  @NotNull
  ProcessContext getProcessContext();

  @NotNull
  RepositoryExecutor getExecutor();

  /**
   * @return the window the action runs in
   */
  @NotNull
  ViewContext getView();
}
