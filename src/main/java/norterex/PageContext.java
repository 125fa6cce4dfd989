package norterex;

import org.jetbrains.annotations.NotNull;

public interface PageContext {

  @NotNull
  PageContext getInput();

  void finish();
}
