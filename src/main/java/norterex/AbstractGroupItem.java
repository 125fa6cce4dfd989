/*
 * Base for actions bound to an item group's current selection: subclasses decide which entries
 * qualify and what applying one does. Calling register subscribes the action to the group, so each
 * change triggers update.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractGroupItem extends AbstractAction implements GroupChangeListener {
    private final ItemGroup group;

    protected abstract boolean matchesItem(GroupEntry item);
    protected abstract void applyItem(GroupEntry item);
    protected AbstractGroupItem(@NotNull final ItemGroup group) {
        this.group = group;
    }

    @Override
    public final void notifyGroupChanged(final ItemGroup group) {
        update();
    }

    @Override
    protected final boolean isEnabled() {
        if (!super.isEnabled()) {
            return false;
        }

        final GroupEntry item = this.group.getSelectedItem();
        return item != null && matchesItem(item);
    }

    @Override
    protected final void perform() {
        final GroupEntry item = this.group.getSelectedItem();
        if (item == null) {
            return;
        }

        applyItem(item);
    }

    /**
     * Subscribes before calling update, so the enabled state is computed once now and recomputed
     * on every later group change.
     */
    protected final void register() {
        this.group.addListener(this);
        update();
    }
}
