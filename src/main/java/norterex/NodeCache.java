package norterex;

/**
 * The cache a {@link NodeCacheProvider} hands out; nothing reads what it holds.
 */
public interface NodeCache {
}
