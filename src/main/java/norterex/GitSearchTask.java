/*
 * Builds the verify action of the Git setup page: gathers candidate paths, verifies each distinct
 * real executable by creating and disposing a Git run on it, and hands the survivors to the page.
 * The search runs when the action is created; the returned action only updates the page.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * Looks for Git executables: the one chosen before, then those on the PATH; keeps those of a supported version.
 */
final class GitSearchTask extends AbstractVerifier {

    private final Executor executor;
    private final GitSelectionPage page;
    private final GitSettings identity;
    private final boolean mustUseGivenExecutable;

    GitSearchTask(@NotNull SetupWizard setup, @NotNull SetupStore store, @NotNull Executor executor, @NotNull GitSelectionPage page, @NotNull GitSettings identity, boolean mustUseGivenExecutable, @NotNull ProcessContext context) {
        super(page);
        this.executor = executor;
        this.page = page;
        this.identity = identity;
        this.mustUseGivenExecutable = mustUseGivenExecutable;
    }

    @Override
    protected ContextAction createVerifyAction(@NotNull ProgressMonitor monitor, @NotNull LineListener callback, @NotNull ProcessContext context) {
        final List<Path> candidates = new ArrayList<>();
        final Path given = identity.getPath();
        if (given != null) {
            candidates.add(given);
        }
        if (!mustUseGivenExecutable) {
            // An unset PATH becomes empty, and empty entries from doubled separators are skipped.
            for (String directory : Strings.nullToEmpty(System.getenv("PATH")).split(File.pathSeparator)) {
                if (!directory.isEmpty()) {
                    candidates.add(Path.of(directory, PlatformFlags.isWindows() ? "git.exe" : "git"));
                }
            }
        }
        // Insertion order keeps the previously chosen executable first, and the set drops
        // duplicates.
        final Set<Path> found = new LinkedHashSet<>();
        for (Path candidate : candidates) {
            if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                try {
                    // Resolving links makes the same binary reached through two directories count
                    // once.
                    final Path executable = candidate.toRealPath();
                    if (!found.contains(executable)) {
                        // A failing check throws and lands in the catch below, so the path is left
                        // out of the result.
                        GitExecutableVerifier.createGit(executable, executor, null).dispose();
                        found.add(executable);
                    }
                }
                catch (IOException | RepoException e) {
                    LOGGER.info("Skipping " + candidate + ": " + e.getMessage());
                }
            }
        }
        // A copy, so the page gets a list the search no longer touches.
        return ctx -> page.setExecutables(new ArrayList<>(found));
    }
}
