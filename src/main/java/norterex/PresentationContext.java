package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The context of a view's actions: its repository and the file selected in it.
 */
public interface PresentationContext extends ActionContext {

  @NotNull
  RepositoryStatus getStatus();
}
