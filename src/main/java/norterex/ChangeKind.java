package norterex;

public enum ChangeKind {
    /** File has been modified. */
    modified,

    /** File has been added. */
    added,

    /** File has been removed. */
    removed,

    SUBMODULE_UPDATED,
    SUBMODULE_REMOVED,
    REPOSITORY_CHANGED,
}
