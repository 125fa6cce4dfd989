/*
 * Holds a relative path with slash separators and no leading or trailing slash, the empty path
 * standing for the root; parse builds instances from text, and relativeTo underlies contains and
 * join, so all prefix tests match whole path components. Equality and hashing compare the text
 * exactly, case included.
 */
package norterex;

import java.nio.file.Path;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FilePathSpec {
  public static final FilePathSpec ROOT = new FilePathSpec("");

  private final String path;

  private FilePathSpec(@NotNull String path) {
    this.path = path;
  }

  @NotNull
  public static FilePathSpec parse(@NotNull String text) {
    // Example: "//src/a/" gives "src/a" and "///" gives ROOT; slashes inside are kept as they are.
    int start = 0;
    int end = text.length();
    while (start < end && text.charAt(start) == '/') {
      start++;
    }
    while (end > start && text.charAt(end - 1) == '/') {
      end--;
    }
    return start == end ? ROOT : new FilePathSpec(text.substring(start, end));
  }

  @NotNull
  public static Path resolve(@NotNull Path root, @NotNull FilePathSpec spec) {
    // The root maps to the base directory itself.
    return spec.isEmpty() ? root : root.resolve(spec.path);
  }

  @Nullable
  public static FilePathSpec join(@NotNull FilePathSpec path, @NotNull FilePathSpec baseDir) {
    // Compares ignoring case, unlike the public relativeTo.
    return path.relativeTo(baseDir, true);
  }

  public boolean isEmpty() {
    return path.isEmpty();
  }

  @NotNull
  public String getPath() {
    return path;
  }

  @NotNull
  public String getName() {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  @Nullable
  public FilePathSpec getParent() {
    if (isEmpty()) {
      return null;
    }
    final int slash = path.lastIndexOf('/');
    // Example: "a/b" gives "a", and "a" gives ROOT.
    return slash < 0 ? ROOT : new FilePathSpec(path.substring(0, slash));
  }

  @Nullable
  public FilePathSpec firstComponent() {
    if (isEmpty()) {
      return null;
    }
    final int slash = path.indexOf('/');
    return slash < 0 ? this : new FilePathSpec(path.substring(0, slash));
  }

  @NotNull
  public FilePathSpec child(@NotNull String name) {
    return child(parse(name));
  }

  @NotNull
  public FilePathSpec child(@NotNull FilePathSpec relative) {
    if (relative.isEmpty()) {
      return this;
    }
    // Joins with one slash; a root on either side adds none.
    return isEmpty() ? relative : new FilePathSpec(path + "/" + relative.path);
  }

  @Nullable
  public FilePathSpec relativeTo(@NotNull FilePathSpec base) {
    return relativeTo(base, false);
  }

  public boolean contains(@NotNull FilePathSpec other) {
    // The root contains every path, and each path contains itself.
    return other.relativeTo(this) != null;
  }

  @NotNull
  public FilePathSpec normalized() {
    // Lowercased with Locale.ROOT so the result does not depend on the default locale.
    return new FilePathSpec(path.toLowerCase(Locale.ROOT));
  }

  @Nullable
  private FilePathSpec relativeTo(@NotNull FilePathSpec base, boolean ignoreCase) {
    if (base.isEmpty()) {
      return this;
    }
    final int length = base.path.length();
    // regionMatches is false when this path is shorter than the base.
    if (!path.regionMatches(ignoreCase, 0, base.path, 0, length)) {
      return null;
    }
    if (path.length() == length) {
      return ROOT;
    }
    // Requires a slash after the prefix, so "src/a" relative to "src" is "a" but "srcx" relative
    // to "src" is null.
    return path.charAt(length) == '/' ? new FilePathSpec(path.substring(length + 1)) : null;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof FilePathSpec && ((FilePathSpec)obj).path.equals(path);
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }

  @Override
  public String toString() {
    return path;
  }
}
