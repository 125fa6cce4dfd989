/*
 * Checks that remote refspecs and the upstream and push targets of branches, read from git config,
 * agree with git's own answers, and that setting an upstream writes the config. Each test builds a
 * bare server and a clone in the temporary home. Every git command runs through the private git()
 * helper, and the config reader is given the same home, so both see the same settings.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jgit.util.FS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class RemotesTest {
    @TempDir
    Path home;

    @Test
    void trackedBranchMapsThroughTheRemotesRefspecsAsGitDoes() throws Exception {
        Path bare = home.resolve("server.git");
        Path clone = home.resolve("clone");
        git(home, "init", "-q", "--bare", "-b", "main", bare.toString());
        git(home, "clone", "-q", bare.toString(), clone.toString());
        git(clone, "commit", "-q", "--allow-empty", "-m", "first");
        git(clone, "push", "-q", "origin", "main");
        // The added push refspec sends each local branch to review/<name> on the server.
        git(clone, "config", "--add", "remote.origin.push", "refs/heads/*:refs/heads/review/*");

        // The user home is set to the test directory, matching the HOME the git helper passes.
        GitConfig2 config = GitConfig2.openRepo(clone.resolve(".git"), ConfigScope2.of(FS.DETECTED.newInstance().setUserHome(home.toFile())));
        List<RefMapping> fetch = new ArrayList<>();
        // remote.origin.fetch may hold several refspecs, so every value is parsed; only the first
        // is used below.
        for (String spec : config.getStringList("remote", "origin", "fetch")) {
            fetch.add(RefMapping.parse(spec));
        }
        List<RefMapping> push = List.of(RefMapping.parse(config.getString("remote", "origin", "push")));
        Remote origin = new Remote("origin", null, null, push, fetch, false, null);

        Ref2 merge = Ref2.of(config.getString("branch", "main", "merge"));
        // The clone's fetch spec maps branch.main.merge, refs/heads/main, to
        // refs/remotes/origin/main, which must equal git's main@{upstream}. mapBack turns it back
        // into refs/heads/main.
        Ref2 upstream = origin.getFetchSpecs().get(0).map(merge);
        assertEquals(git(clone, "rev-parse", "--symbolic-full-name", "main@{upstream}"), upstream.getFullName());
        assertEquals(merge, origin.getFetchSpecs().get(0).mapBack(upstream));
        // The push spec turns main into refs/heads/review/main.
        assertEquals("refs/heads/review/main", origin.getPushSpecs().get(0).map(Ref2.of("main")).getFullName());
        assertTrue(origin.matchesRef(Ref2.of("main")));
        assertNull(origin.getFetchSpecs().get(0).map(Ref2.of("refs/tags/v1")));
        assertNull(RefMapping.parse("refs/heads/main").map(merge), "no destination, no tracking ref");
        assertEquals("refs/remotes/origin/main", RefMapping.parse("main:refs/remotes/origin/main").map(Ref2.of("main")).getFullName());
    }

    @Test
    void upstreamAndPushTargetOfABranchAreReadAndSetUpstreamChangesThem() throws Exception {
        Path bare = home.resolve("server.git");
        Path clone = home.resolve("clone");
        git(home, "init", "-q", "--bare", "-b", "main", bare.toString());
        git(home, "clone", "-q", bare.toString(), clone.toString());
        git(clone, "commit", "-q", "--allow-empty", "-m", "first");
        git(clone, "push", "-q", "origin", "main");
        // Replacing the push spec and pushing again creates review/main on the server, and the
        // fetch brings it in as a remote-tracking ref.
        git(clone, "config", "remote.origin.push", "refs/heads/*:refs/heads/review/*");
        git(clone, "push", "-q", "origin", "main");
        git(clone, "fetch", "-q");
        git(clone, "branch", "feature");
        // feature is checked out in a linked worktree, which the push lookup below reports as its
        // endpoint.
        git(clone, "worktree", "add", "-q", home.resolve("linked").toString(), "feature");
        ConfigScope2 scope = ConfigScope2.of(FS.DETECTED.newInstance().setUserHome(home.toFile()));
        StoreOptions options = new StoreOptions(scope);
        Ref2 main = Ref2.of("main");
        Ref2 feature = Ref2.of("feature");
        ExecutorService executor = Executors.newCachedThreadPool();
        // Runs git as an external process; it is disposed together with the executor in the
        // finally block.
        ProcessCommand gitCommand = new ProcessCommand(Path.of("git"), executor, ProcessMode.DEFAULT, CommandAction.NO_OP);
        try (Repository3 repo = Repository3.openDirectory(clone, scope)) {
            Repository4 refs = Repository4.openSimple(repo, options, false);
            // resolveRef gives the remote-tracking upstream; findRef with true gives the branch's
            // name on the server, which is main itself.
            assertEquals(git(clone, "rev-parse", "--symbolic-full-name", "main@{upstream}"), refs.resolveRef(main).getFullName());
            assertEquals(main, refs.findRef(main, null, true), "the branch on the server");
            // findRefDetailed returns the push targets first and the remote second. Under the
            // review push spec, main's target must match git's main@{push}.
            Pair push = refs.findRefDetailed(main, null, false, false);
            assertEquals(git(clone, "rev-parse", "--symbolic-full-name", "main@{push}"), ((List<Ref2>) push.first).get(0).getFullName());
            assertEquals("origin", ((Remote) push.second).getName());
            // feature has no upstream configured.
            assertNull(refs.resolveRef(feature));
            // The endpoint found for the linked worktree's path must be the very object that
            // feature's push ref carries.
            Endpoint linked = RemoteInfo.findEntryByUrl(RemoteUrl.parse(home.resolve("linked").toString()), refs.getRefStore());
            assertSame(linked, refs.getRefStore().findPushRef(feature).getEndpoint(), "the work tree the branch is checked out in");
            // The Random only draws a new id. The first call stores it as
            // remote.origin.norterexID; the second call, with another seed, reads that value back;
            // and a freshly opened Repository4 finds origin by it.
            NorteRexId id = RemoteInfo.getOrCreateNorteRexId(new RefName("origin"), repo, new Random(1));
            assertEquals(id.toString(), git(clone, "config", "remote.origin.norterexID"));
            assertEquals(id, RemoteInfo.getOrCreateNorteRexId(new RefName("origin"), repo, new Random(2)), "created once");
            assertEquals("origin", Repository4.openSimple(repo, options, false).getRefStore().findRemoteByKey(id.toString()).getName());
            // feature was made from HEAD, so both name the same commit.
            assertEquals(repo.getHead(), refs.lookupObject(feature));

            List<Ref2> changed = new ArrayList<>();
            List<String> reports = new ArrayList<>();
            // Collects every message, whatever its level, so the failure text can be checked.
            Reporter reporter = new Reporter() {
                public void report(String message) { reports.add(message); }
                public void info(String message) { reports.add(message); }
                public void warn(String message) { reports.add(message); }
            };
            // Gives setUpstream the repository, the options, a git runner in the clone, a notifier
            // that records changed refs, and a config writer for tracking.
            UpstreamContext context = new UpstreamContext() {
                public Repository3 getRepository() { return repo; }
                public StoreOptions getOptions() { return options; }
                public UpstreamCommand getGit() { return new UpstreamCommand(new CommandContext(clone, null), new ForwardingCommandRunner(gitCommand)); }
                public RefNotifier getRefNotifier() { return changed::add; }
                public TrackingConfigurator getTrackingConfigurator() { return new TrackingConfigurator(GitConfig2.openRepo(clone.resolve(".git"), scope)); }
            };
            // A remote-tracking ref as upstream is written as given.
            RemoteInfo.setUpstream(feature, Ref2.of("refs/remotes/origin/main"), reporter, context);
            assertEquals("refs/remotes/origin/main", git(clone, "rev-parse", "--symbolic-full-name", "feature@{upstream}"));
            // A local branch as upstream also sets branch.feature.remote to ".".
            RemoteInfo.setUpstream(feature, main, reporter, context);
            assertEquals("refs/heads/main", git(clone, "rev-parse", "--symbolic-full-name", "feature@{upstream}"));
            assertEquals(".", git(clone, "config", "branch.feature.remote"));
            // An unknown name is reported and leaves the upstream as it was.
            RemoteInfo.setUpstream(feature, Ref2.of("nowhere"), reporter, context);
            assertEquals(List.of("Could not configure tracking, as 'nowhere' does not exist."), reports);
            assertEquals("refs/heads/main", git(clone, "rev-parse", "--symbolic-full-name", "feature@{upstream}"));
            // null removes branch.feature.merge, so the config lookup falls back to the empty
            // default.
            RemoteInfo.setUpstream(feature, null, reporter, context);
            assertEquals("", git(clone, "config", "--default", "", "branch.feature.merge"));
            // The four calls yield two notifications, each for feature.
            assertEquals(List.of(feature, feature), changed);

            // A loose ref to an id with no object: opening with the last flag false throws
            // LookupException, and with true the ref is skipped.
            Files.writeString(clone.resolve(".git/refs/heads/broken"), "1111111111111111111111111111111111111111\n");
            assertThrows(LookupException.class, () -> Repository4.openSimple(repo, options, false));
            assertFalse(Repository4.openSimple(repo, options, true).getRefs().contains(Ref2.of("broken")), "a ref to a missing object is left out");
        } finally {
            gitCommand.dispose();
            executor.shutdown();
        }
    }

    private String git(Path dir, String... args) throws IOException, InterruptedException {
        // HOME points at the temp directory and GIT_CONFIG_NOSYSTEM=1 skips the system config, so
        // no outside settings change git's answers.
        return GitTestSupport.git(Map.of("HOME", home.toString(), "GIT_CONFIG_NOSYSTEM", "1"), dir, args);
    }
}
