/*
 * Unregisters each given submodule path through the repository's submodule command, reporting
 * progress per path. After each removal it posts a removal event for the path and a
 * repository-changed event for the root.
 */
package norterex;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

final class UnregisterSubmodulesAction extends MultiSubmoduleTask {
    public UnregisterSubmodulesAction(Collection paths) {
        super(paths);
    }

    @Override
    @Nullable
    protected UiContinuation unregister(List paths, Repository repo, MessageSource messageSource, EventSink eventSink, ProgressMonitor monitor, LineListener out) throws RepoException {
        SubmoduleCommand cmd = repo.getSubmodules();
        Iterator it = new ProgressIterator(paths, monitor);

        while(it.hasNext()) {
            FilePathSpec path = (FilePathSpec)it.next();
            cmd.remove(path, messageSource.getMessages());
            eventSink.post(path, ChangeKind.SUBMODULE_REMOVED, true);
            eventSink.post(FilePathSpec.ROOT, ChangeKind.REPOSITORY_CHANGED, true);
        }

        // Returns null, so no UI continuation follows.
        return null;
    }
}
