package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A file's contents at a tree (a commit or the index) on the left and in the work tree on the right.
 */
final class FileDiff {

  @Nullable
  final StreamSource leftContent;
  @Nullable
  final StreamSource rightContent;
  final boolean leftEolAmbiguous;
  final boolean rightEolAmbiguous;
  final boolean supportsAutocrlf;
  final TreeRef treeRef;
  final TreeLookup treeLookup;
  private final boolean lfsObject;

  /**
   * @param leftEolAmbiguous  whether the left side's line separators may differ from the right's by EOL conversion only
   * @param supportsAutocrlf  whether the right side is a work tree file to which Git's EOL conversion applies
   * @param lfsObject         whether the file is an LFS pointer
   */
  FileDiff(@Nullable StreamSource leftContent, @Nullable StreamSource rightContent, boolean leftEolAmbiguous, boolean rightEolAmbiguous,
           boolean supportsAutocrlf, boolean lfsObject, @NotNull TreeRef treeRef, @NotNull TreeLookup treeLookup) {
    this.leftContent = leftContent;
    this.rightContent = rightContent;
    this.leftEolAmbiguous = leftEolAmbiguous;
    this.rightEolAmbiguous = rightEolAmbiguous;
    this.supportsAutocrlf = supportsAutocrlf;
    this.lfsObject = lfsObject;
    this.treeRef = treeRef;
    this.treeLookup = treeLookup;
  }

  boolean isLfsObject() {
    return lfsObject;
  }
}
