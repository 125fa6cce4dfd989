/*
 * Reports whether the object behind a given key is a valid LFS pointer.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface LfsPointerValidator {

  boolean isValidLfsPointer(@NotNull ObjectKey tree);
}
