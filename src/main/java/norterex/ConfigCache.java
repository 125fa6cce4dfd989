package norterex;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parsed config files by path, reused while a file's fingerprint is unchanged.
 */
final class ConfigCache extends ConcurrentHashMap<Path, ConfigCacheEntry> {
}
