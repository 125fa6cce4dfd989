/*
 * Cursor-style index interface: moveNext advances, then path and attributes are read per stage
 * index, attributes possibly null or failing with IOException.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ObjectIndex2 {

  int moveNext();

  @NotNull
  FilePathSpec getPath(int stageIndex);

  @Nullable
  GitAttributes getObjectIdAt(int stageIndex) throws IOException;
}
