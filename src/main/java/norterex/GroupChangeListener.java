/*
 * A callback told when an item group changes.
 */
package norterex;

public interface GroupChangeListener {
    /**
     * Receives the group whose change is reported.
     */
    void notifyGroupChanged(ItemGroup group);
}
