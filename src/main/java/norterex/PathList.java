package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The paths of a selection of files.
 */
public interface PathList {

  int size();

  @NotNull
  FilePathSpec get(int index);
}
