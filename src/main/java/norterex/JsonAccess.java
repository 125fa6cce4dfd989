package norterex;

import java.io.IOException;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * Typed reads of a parsed JSON answer; an answer of another shape is an IOException.
 */
public final class JsonAccess {

  private JsonAccess() {
  }

  /**
   * @return the value, null if the key is missing or null
   */
  @Nullable
  @SneakyThrows
  public static <T> T getOptional(@NotNull JSONObject object, @NotNull String key, @NotNull Class<T> type) {
    final Object value = object.get(key);
    if (value != null && !type.isInstance(value)) {
      throw new IOException("Unexpected value of '" + key + "': " + value);
    }
    return type.cast(value);
  }

  @NotNull
  @SneakyThrows
  public static <T> T getRequired(@NotNull JSONObject object, @NotNull String key, @NotNull Class<T> type) {
    final T value = getOptional(object, key, type);
    if (value == null) {
      throw new IOException("Missing '" + key + "' in the answer");
    }
    return value;
  }
}
