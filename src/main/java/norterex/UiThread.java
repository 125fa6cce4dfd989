package norterex;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public final class UiThread {

  private UiThread() {
  }

  /**
   * Creates the prompt in the UI thread and waits until it is answered.
   *
   * @return whether it was accepted
   */
  public static boolean showDialog(@NotNull Supplier<? extends Prompt> factory) {
    final Boolean accepted = ThreadChecker.syncCall(() -> factory.get().open());
    return accepted != null && accepted;
  }
}
