/*
 * Wraps an immutable string together with a mutable, package-visible owner reference.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class TextHolder {
  final String value;
  Query owner;

  TextHolder(@NotNull String value) {
    this.value = value;
  }

  String getValue() {
    return value;
  }
}
