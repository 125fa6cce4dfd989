package norterex;

/**
 * Where a line comment landed: whether the line was found in the diff, and whether it could be commented there (a
 * modified line).
 */
final class CommentLocation {
  final boolean found;
  final boolean modified;

  CommentLocation(boolean found, boolean modified) {
    this.found = found;
    this.modified = modified;
  }
}
