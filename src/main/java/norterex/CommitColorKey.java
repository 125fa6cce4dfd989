package norterex;

/**
 * The colour key of one lane of the commit graph: the commits of the lane share it.
 */
public final class CommitColorKey extends ColorKey {
}
