package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Told of the file chosen among a commit's files.
 */
public interface SelectionCallback {
  void onSelected(@NotNull SelectionEvent event);
}
