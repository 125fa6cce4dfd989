/*
 * Each constant carries the string key under which Telemetry records the event.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The events {@link Telemetry} records.
 */
public enum EventType {
  FILE_WRITTEN("file.written");

  private final String key;

  EventType(@NotNull String key) {
    this.key = key;
  }

  @NotNull
  public String getKey() {
    return key;
  }
}
