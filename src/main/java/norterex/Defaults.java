package norterex;

/**
 * Whether attribute queries outside the status scan report LFS locking, as the scan does when it evaluates LFS.
 */
final class Defaults {
    private static final LfsStateProperty lfsStateProperty = new LfsStateProperty();

    private Defaults() {
    }

    static boolean value() {
        return lfsStateProperty.getValue();
    }
}
