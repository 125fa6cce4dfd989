/*
 * Three kinds of work-tree file: regular file, directory and symbolic link.
 */
package norterex;

public enum FileKind {
  FILE,
  DIR,
  SYMLINK
}
