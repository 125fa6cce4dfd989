/*
 * Exposes the log options that a log result carries, through one getter.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

interface LogResult {
  @NotNull
  LogOptions getOptions();
}
