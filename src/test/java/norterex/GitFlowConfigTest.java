/*
 * Checks GitFlowConfig against a real repository. Settings set with the git command line are read
 * back, a feature's base branch is resolved, and the master-branch warning is built. Strict mode,
 * a .gitflow file, writing settings into the repository config and the final reset follow. Each
 * step relies on the config and branches left by the step before it, so the order of the calls
 * inside the single test matters.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.util.FS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class GitFlowConfigTest {
    /**
     * Used as HOME for every git call, as the parent of the repository, and as JGit's user home,
     * so no user-level config from the machine leaks in.
     */
    @TempDir
    Path home;

    @Test
    void gitFlowSettingsAreReadFromTheRepositoryOrGitflowFileWrittenBackAndReset() throws Exception {
        Path work = home.resolve("repo");
        git(home, "init", "-q", "-b", "main", work.toString());
        git(work, "config", "gitflow.branch.master", "main");
        git(work, "config", "gitflow.branch.develop", "dev");
        git(work, "config", "gitflow.prefix.feature", "feat/");
        git(work, "config", "gitflow.prefix.release", "rel/");
        git(work, "config", "gitflow.prefix.hotfix", "fix/");
        git(work, "config", "gitflow.prefix.support", "sup/");
        // Only feat/x gets its own base key; feat/y later has none, so the two calls to
        // resolveBase take different paths.
        git(work, "config", "gitflow.branch.feat/x.base", "main");
        // The FS sees the same isolated home as the git process, so both read the same user-level
        // config.
        StoreOptions options = new StoreOptions(ConfigScope2.of(FS.DETECTED.newInstance().setUserHome(home.toFile())));
        Repository repository = new Repository(new CommandContext(work, null), null, options);

        GitFlowConfig config = GitFlowConfig.readFromRepository(repository, options);
        // The version tag prefix was never set, yet outside strict mode the read succeeds and
        // reports it as an empty string.
        assertEquals(List.of("dev", "main", "feat/", "rel/", "fix/", "sup/", ""), List.of(config.getDevelopName(), config.getMasterName(), config.getFeaturePrefix(),
                config.getReleasePrefix(), config.getHotfixPrefix(), config.getSupportPrefix(), config.getVersionTagPrefix()));
        assertEquals(Ref2.of("main"), config.resolveBase(Ref2.of("feat/x"), false), "the branch's own base");
        // Creates the first commit on main so GraphLayout has a current branch. The identity is
        // passed with -c because the isolated HOME has no user config.
        git(work, "-c", "user.name=T", "-c", "user.email=t@localhost", "commit", "-q", "--allow-empty", "-m", "c1");
        try (Repository3 repo = Repository3.open2(work, null, options.getAccessMode())) {
            GraphLayout layout = new GraphLayout(Repository4.openSimple(repo, options, true), config);
            // HEAD is main, which equals the configured master name, so a warning is returned.
            assertNotNull(GitFlowConfig.buildMasterWarning(layout, "committing"), "on the Git-Flow master branch");
            git(work, "checkout", "-q", "-b", "dev");
            // A new GraphLayout is built after the checkout, so it sees dev as the current branch.
            // Dev is not the master name, so there is no warning.
            assertNull(GitFlowConfig.buildMasterWarning(new GraphLayout(Repository4.openSimple(repo, options, true), config), "committing"));
        }
        // Feat/y has no base key of its own, so it falls back to the configured develop name,
        // "dev". With true as the second argument the same lookup yields null instead.
        assertEquals(Ref2.of("dev"), config.resolveBase(Ref2.of("feat/y"), false));
        assertNull(config.resolveBase(Ref2.of("feat/y"), true));
        // Strict mode is static state; the finally block turns it off again so later reads are not
        // affected.
        GitFlowConfig.setStrictMode(true);
        try {
            assertNull(GitFlowConfig.readFromRepository(repository, options), "strict mode needs every key");
            // A key set to an empty string counts as present, which satisfies strict mode.
            git(work, "config", "gitflow.prefix.versiontag", "");
            assertNotNull(GitFlowConfig.readFromRepository(repository, options), "an empty version tag prefix is set");
        } finally {
            GitFlowConfig.setStrictMode(false);
        }

        // No .gitflow file exists in the work tree yet.
        assertNull(GitFlowConfig.readFromFile(repository, options));
        Files.writeString(work.resolve(".gitflow"), "[gitflow \"branch\"]\n\tmaster = prod\n\tdevelop = develop\n[gitflow]\n\torigin = upstream\n");
        GitFlowConfig shared = GitFlowConfig.readFromFile(repository, options);
        assertEquals("prod", shared.getMasterName());
        // Missing keys get different values: the feature prefix becomes "feature/" while the
        // release prefix becomes "".
        assertEquals("feature/", shared.getFeaturePrefix(), "the default");
        assertEquals("", shared.getReleasePrefix());
        assertEquals("upstream", shared.getRemote().getRefName());

        // The defaults filled in for missing keys are written too, which is why
        // gitflow.prefix.feature appears in the repository config.
        GitFlowConfig.writeToRepository(shared, repository, options);
        assertEquals("prod", git(work, "config", "gitflow.branch.master"));
        assertEquals("feature/", git(work, "config", "gitflow.prefix.feature"));
        assertEquals("upstream", git(work, "config", "gitflow.origin"));
        GitFlowConfig.writeToRepository(GitFlowConfig.defaultConfig, repository, options);
        // The --default "" option makes git print an empty line instead of failing when the key is
        // absent.
        assertEquals("", git(work, "config", "--default", "", "gitflow.origin"), "the default remote is not written");

        GitFlowConfig.resetToDefaults(repository, options);
        assertFalse(git(work, "config", "--list", "--local").contains("gitflow"));
        // With no gitflow keys left at all, readFromRepository returns null even outside strict
        // mode.
        assertNull(GitFlowConfig.readFromRepository(repository, options));
    }

    /**
     * Every git call runs with the temporary HOME and with the system config switched off.
     */
    private String git(Path dir, String... args) throws IOException, InterruptedException {
        return GitTestSupport.git(Map.of("HOME", home.toString(), "GIT_CONFIG_NOSYSTEM", "1"), dir, args);
    }
}
