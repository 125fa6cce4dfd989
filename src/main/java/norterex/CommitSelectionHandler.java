/*
 * Forwards a selection event from the status panel to the repository view's panel syncer. It shows
 * the event's commit and path and leaves the other three arguments null.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class CommitSelectionHandler
        implements SelectionCallback {

    final RepoViewModel model;

    CommitSelectionHandler(RepoViewModel model) {
        this.model = model;
    }

    @Override
    public void onSelected(@NotNull SelectionEvent state) {
        // A null event is rejected before the syncer is reached.
        if (state == null) {
            throwNullArgument(0);
        }
        this.model.syncer.show(
                state.getCommit(), state.getPath(), null, null, null);
    }

    private static void throwNullArgument(int parameterIndex) {
        // The message always names argument 0, whatever index is passed.
        String message = String.format(
                "Argument %s for @NotNull parameter must not be null", "0");
        throw new IllegalArgumentException(message);
    }
}
