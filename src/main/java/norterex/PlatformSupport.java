package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The hosting platforms the program knows, as the app context hands them out.
 */
public interface PlatformSupport {
  @NotNull
  Platform getPlatform();
}
