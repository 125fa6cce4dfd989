package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The first state of a page's fields, applied once all of them are made.
 */
public final class BindingContext {

  private final List<Runnable> bindings = new ArrayList<>();

  private BindingContext() {
  }

  @NotNull
  public static BindingContext create() {
    return new BindingContext();
  }

  public void add(@NotNull Runnable binding) {
    bindings.add(binding);
  }

  public void apply() {
    bindings.forEach(Runnable::run);
  }
}
