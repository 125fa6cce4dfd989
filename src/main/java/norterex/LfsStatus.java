package norterex;

/**
 * How Git LFS treats a file: by the lfs filter, also lockable, or expected to be an LFS pointer but not one.
 */
public enum LfsStatus {
  handled, lockable, expected
}
