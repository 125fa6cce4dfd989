package norterex;

/**
 * The cache a {@link NodeCacheProvider} hands out; no line of the first commit says what it holds.
 */
public interface NodeCache {
}
