/*
 * Decides whether the selected submodule can be unregistered and, when asked, shows a confirmation
 * dialog that is handed an UnregisterTask for that submodule. Whether the action is enabled
 * depends on the selected item's status and on a fixed set of status flags, which the static
 * initializer builds once.
 */
package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class SubmoduleUnregisterHandler extends SubmoduleHandlerBase {
    /**
     * Built once in the static initializer; a selection must match at least one of these flags to
     * be unregisterable.
     */
    private static final Set relevantFlags;

    public SubmoduleUnregisterHandler(ActionContext context, ActionInfo info) {
        super(context, info);
    }

    @Override
    public boolean isUnregisterable(@NotNull ActionTarget target) {
        Selection selection = target.getSelection();
        SubmoduleItem selectedItem = selection.getItem();
        // Returns false when nothing is selected or the item is REMOVED; otherwise the selection
        // must match one of relevantFlags.
        return selectedItem == null ? false : selectedItem.getStatus() != FileStatus.REMOVED && selection.matchesAny(relevantFlags);
    }

    @Override
    public boolean hasUrl(@NotNull ActionTarget target) {
        SubmoduleItem selectedItem = target.getSelection().getItem();
        return selectedItem == null ? false : selectedItem.getUrl() != null;
    }

    @Override
    public void confirmAndUnregister(@NotNull ActionTarget target) {
        ProcessContext processContext = this.context.getProcessContext();
        // Throws when no item is selected, so this must only run while the selection holds an
        // item.
        SubmoduleItem item = Preconditions.checkNotNull(target.getSelection().getItem());
        SubmoduleEntry submodule = item.getSubmodule();
        (new ConfirmationDialog("sgSubmoduleUnregisterConfirm", Texts.getTitle(), Texts.getMessage(submodule.getPath()), Texts.getYesLabel(), Texts.getNoLabel(), false, processContext)).show(new UnregisterTask(this, submodule));
    }

    static {
        relevantFlags = FileStatusFlags.setOf(FileStatusFlags.UNCHANGED, FileStatusFlags.MODIFIED, FileStatusFlags.CONFLICTED, FileStatusFlags.RENAMED, FileStatusFlags.COPIED, FileStatusFlags.TYPE_CHANGED, FileStatusFlags.MISSING, FileStatusFlags.ADDED);
    }
}
