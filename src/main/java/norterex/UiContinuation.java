package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What a background task leaves to do on the UI thread.
 */
public interface UiContinuation {

  void apply(@NotNull ProcessContext context);
}
