package norterex;

/**
 * The objects an Investigate window keeps for itself.
 */
final class BlameStore {
}
