package norterex;

/**
 * The working-tree state a model keeps from one refresh to the next.
 */
final class CacheSettings {
}
