/*
 * Static helpers run a cleanliness check before a named action and differ only in what they pass
 * to isClean. A dirty tree makes the mode setter receive ViewMode.wt, then a LocalChangesException
 * is thrown.
 */
package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks for a clean working tree before actions and reports the current view-mode.
 */
public interface RepositoryGuard {

    @Nullable
    ViewMode getMode();

    /**
     * Passes EolFixScope.NONE as the second isClean argument.
     */
    static void checkClean(@NotNull String action,
                         @NotNull Repository r,
                         @NotNull Consumer<ViewMode> setMode)
            throws RepoException {
        checkCleanWith(action, r, setMode,
                r1 -> r1.getWorkingTree().isClean(false, EolFixScope.NONE));
    }

    /**
     * Same as checkClean but passes false instead of an EolFixScope.
     */
    static void checkCleanQuiet(@NotNull String action,
                           @NotNull Repository r,
                           @NotNull Consumer<ViewMode> setMode) throws RepoException {
        checkCleanWith(action, r, setMode,
                r1 -> r1.getWorkingTree().isClean(false, false));
    }

    private static void checkCleanWith(@NotNull String action,
                                       @NotNull Repository r,
                                       @NotNull Consumer<ViewMode> setMode,
                                       @NotNull CleanChecker checker)
            throws RepoException {
        boolean clean;
        try {
            clean = checker.isClean(r);
        } catch (RepoException e) {
            var code = r.getRepoState().getHeadIdOrNull();
            if (code == null) {
                return;
            }
            else {
                throw e;
            }
        }

        if (!clean) {
            // The mode is set before the throw, so it applies even though the action aborts.
            setMode.accept(ViewMode.wt);
            throw new LocalChangesException(action);
        }
    }
}
