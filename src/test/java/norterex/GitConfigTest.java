/*
 * Checks the application's git config reader and writer against git's own view of the same files.
 * Before each test, user.home and a ConfigScope2 are pointed at the per-test temporary directory,
 * and user.home is restored after the test. The private git, gitExit and start helpers run git
 * with HOME set to that same directory, the system config turned off and XDG_CONFIG_HOME removed.
 * Both sides therefore see only the files a test writes. Each test writes through one side and
 * reads through the other: repository and global files, the user identity, layered repository
 * settings and the move of an old settings file, parser edge cases, and conditional includes.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.util.FS;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class GitConfigTest {
    @TempDir
    Path home;
    /**
     * The real user.home, put back after each test.
     */
    private String savedUserHome;
    private ConfigScope2 scope;

    @BeforeEach
    void redirectHome() {
        savedUserHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // A JGit file-system instance whose user home is the temporary directory, so configs
        // opened through this scope read and write its .gitconfig.
        scope = ConfigScope2.of(FS.DETECTED.newInstance().setUserHome(home.toFile()));
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", savedUserHome);
    }

    @Test
    void repositoryConfigIsReadAndWrittenLikeGit() throws Exception {
        Path repo = home.resolve("repo");
        git(home, "init", "-q", repo.toString());
        git(repo, "config", "core.autocrlf", "input");
        // Written to the global file in the temporary home, not to the repository.
        git(repo, "config", "--global", "pull.rebase", "true");
        git(repo, "config", "branch.main.remote", "origin");

        GitConfig2 config = GitConfig2.openRepo(repo.resolve(".git"), scope);
        // A config opened on the repository also sees global entries, so pull.rebase is found even
        // though only the global file holds it.
        assertEquals("true", config.getString("pull", null, "rebase"));
        assertEquals(AutoCrlf.INPUT, AutoCrlf.fromConfig(config));
        // resolveFile reports which file defines a key, here the global .gitconfig in the
        // temporary home.
        assertEquals(home.resolve(".gitconfig"), GitConfig2.resolveFile("pull", null, "rebase", config));
        assertTrue(config.hasSubsection("branch", "main"));

        config.setString("branch", "main", "merge", "refs/heads/main");
        config.setList("remote", "origin", "fetch", List.of("+refs/heads/*:refs/remotes/origin/*", "+refs/tags/*:refs/tags/*"));
        // Tab, double quotes and a semicolon need quoting and escaping when written. Git must read
        // back exactly the same text.
        config.setString("user", null, "name", "Tab\tand \"quote\" ; x");
        config.unset("core", null, "autocrlf");
        config.save();
        assertEquals("refs/heads/main", git(repo, "config", "branch.main.merge"));
        assertEquals("+refs/heads/*:refs/remotes/origin/*\n+refs/tags/*:refs/tags/*", git(repo, "config", "--get-all", "remote.origin.fetch"));
        assertEquals("Tab\tand \"quote\" ; x", git(repo, "config", "user.name"));
        // "--default ''" makes git print an empty line instead of failing when the key is absent,
        // so "" means the unset took effect.
        assertEquals("", git(repo, "config", "--default", "", "core.autocrlf"));
        assertEquals("true", git(repo, "config", "--global", "pull.rebase"), "the global file is untouched");

        config.removeSection("branch", "main");
        config.save();
        assertEquals("", git(repo, "config", "--default", "", "branch.main.remote"));
        // Reopening from disk gives a config equivalent to the one in memory, so nothing was lost
        // or added on save.
        assertTrue(GitConfig2.openRepo(repo.resolve(".git"), scope).isEquivalent(config));
    }

    @Test
    void userIdentityIsKeptInTheGlobalConfig() throws Exception {
        GitConfig2 config = GitConfig2.openDefault(scope);
        // Counts as loaded even though the temporary home has no .gitconfig yet. save creates the
        // file.
        assertTrue(config.isLoaded(), "read, though no file exists yet");
        assertNull(config.getString("user", null, "name"));
        config.setString("user", null, "name", "Jane Doe");
        config.setString("user", null, "email", "jane@example.com");
        config.save();
        assertEquals("Jane Doe", git(home, "config", "--global", "user.name"));
        assertEquals("jane@example.com", git(home, "config", "--global", "user.email"));

        // Git changes the file behind the open config's back.
        git(home, "config", "--global", "user.email", "doe@example.com");
        // load re-reads the file into the same instance, so the open config sees git's change,
        // just as a freshly opened one does.
        config.load();
        assertEquals("doe@example.com", GitConfig2.openDefault(scope).getString("user", null, "email"));
        assertEquals("doe@example.com", config.getString("user", null, "email"));
    }

    @Test
    void missingUserIdentityIsAskedForAndSavedToTheGlobalConfig() throws Exception {
        // GitUserConfig works through the shared default scope, so that scope's user home is
        // redirected too and restored in finally for the other tests.
        File savedHome = ConfigScope2.DEFAULT.getUserHome();
        ConfigScope2.DEFAULT.getFileSystem().setUserHome(home.toFile());
        try {
            GitSettings gitSettings = new SettingsStore(home.resolve("settings")).getGitSettings();
            gitSettings.setExecutable(Path.of("git"));
            GitUserConfig user = new GitUserConfig();
            // true means the identity is incomplete and has to be asked for.
            assertTrue(user.loadUserConfig(gitSettings), "no identity yet");
            user.setUserName("Jane Doe");
            user.setUserEmail("jane@example.com");
            user.saveUserConfig(gitSettings);
            assertEquals("Jane Doe", git(home, "config", "--global", "user.name"));
            assertEquals("jane@example.com", git(home, "config", "--global", "user.email"));

            GitUserConfig again = new GitUserConfig();
            // With both name and email present, loadUserConfig returns false.
            assertFalse(again.loadUserConfig(gitSettings));
            assertEquals("Jane Doe", again.getUserName());
            again.setUserName("Someone Else");
            // Saving a changed name is expected to write nothing, because the stored identity was
            // already complete.
            again.saveUserConfig(gitSettings);
            assertEquals("Jane Doe", git(home, "config", "--global", "user.name"), "a complete identity is left alone");
        } finally {
            ConfigScope2.DEFAULT.getFileSystem().setUserHome(savedHome);
        }
    }

    @Test
    void repositorySettingsAreReadAcrossLayersAndSavedWhereTheyBelong() throws Exception {
        Path repo = home.resolve("repo");
        git(home, "init", "-q", "-b", "main", repo.toString());
        git(repo, "config", "--global", "pull.rebase", "true");
        git(repo, "config", "core.autocrlf", "input");
        // Settings file in an older layout inside .git, with a fetch section that open has to
        // convert.
        Files.writeString(repo.resolve(".git/norterex.config"), "[fetch]\n\tpull = merge\n\tmerge-nocommit = false\n");
        Ref2 main = Ref2.of("main");

        // Opening moves the old entries into the repository config under norterex.fetch. It drops
        // those equal to their default, such as merge-nocommit false, and marks the old file with
        // meta.converted=true.
        RepositoryConfig config = RepositoryConfig.open(repo, scope);
        assertEquals("merge", git(repo, "config", "norterex.fetch.pull"), "the old settings file is moved in once");
        assertEquals("", git(repo, "config", "--default", "", "norterex.fetch.merge-nocommit"), "defaults are dropped");
        assertEquals("true", git(repo, "config", "-f", ".git/norterex.config", "meta.converted"));
        assertEquals(AutoCrlf.INPUT, config.getAutoCrlf());
        // Pull mode precedence: branch.<name>.rebase beats the local pull.rebase, which beats the
        // global one. Here only the global true is set, giving rebase.
        assertEquals(PullMode.rebase, config.getPullModeOrDefault(main, null), "from the global pull.rebase");
        config.setRebaseOnPull(false, ConfigScope.LOCAL);
        // A local false now hides the global true, giving mergeCommit.
        assertEquals(PullMode.mergeCommit, config.getPullModeOrDefault(main, null), "the repository's pull.rebase wins");
        config.setRebaseForBranch(main, true);
        // branch.main.rebase=true is the most specific setting and wins again.
        assertEquals(PullMode.rebase, config.getPullModeOrDefault(main, null), "the branch's rebase wins");
        assertEquals(PullMode.merge, config.getFetchMode());
        config.setWarning("push", false);
        assertFalse(config.getWarning("push"));
        // A warning with no stored value counts as on.
        assertTrue(config.getWarning("other"));
        config.setFinishRef(Ref2.of("feature"));
        assertEquals(Ref2.of("feature"), config.getFinishRef());
        config.save();
        assertEquals("false", git(repo, "config", "--local", "pull.rebase"));
        assertEquals("true", git(repo, "config", "branch.main.rebase"));
        assertEquals("false", git(repo, "config", "norterex.warning.push"));
        // The finish ref is stored fully qualified, so feature is written as refs/heads/feature.
        assertEquals("refs/heads/feature", git(repo, "config", "norterex.rebase.finish-ref"));

        // Sets the local value equal to the global true.
        config.setValue(ConfigKey.PULL_REBASE, "true");
        config.save();
        // On save the local entry is removed rather than written, because the global file already
        // gives the same value.
        assertEquals("", git(repo, "config", "--local", "--default", "", "pull.rebase"), "a value equal to the global one is not kept locally");
        assertEquals("true", git(repo, "config", "--global", "pull.rebase"));
        assertTrue(RepositoryConfig.open(repo, scope).isPullRebase());
    }

    @Test
    void parserReadsWhatGitReads() throws Exception {
        // Covers a BOM, comments, quoted and escaped values, a line continuation, inner spaces, an
        // uppercase key, a repeated key, a legacy dotted subsection, a quoted subsection with
        // escapes, and a repeated section whose later value wins.
        String text = "\uFEFF# comment\n"
                + "[core]\n"
                + "\tbare = false ; trailing comment\n"
                + "\tquoted = \"a ; b # c\"\n"
                + "\tescaped = a\\tb\\\\c\\\"d\\ne\n"
                + "\tcontinued = one \\\n two\n"
                + "\tspaced =   inner   spaces   \n"
                + "\tKEY-2=x\n"
                + "[remote \"origin\"]\n"
                + "\tfetch = +refs/heads/*:refs/remotes/origin/*\n"
                + "\tfetch = +refs/tags/*:refs/tags/*\n"
                + "[Legacy.SubSection]\n"
                + "\tkey = legacy\n"
                + "[weird \"sub \\\"q\\\" \\\\ name\"]\n"
                + "\tx = 1\n"
                + "[core]\n"
                + "\tquoted = last wins\n";
        Path file = home.resolve("test.config");
        Files.writeString(file, text);

        List<String> expected = new ArrayList<>();
        // With -z, git ends each entry with NUL and separates key and value by a newline.
        // Replacing only the first newline turns an entry into key=value and keeps the newline
        // that the escaped value holds.
        for (String entry : git(home, "config", "-f", file.toString(), "--list", "-z").split("\0")) {
            expected.add(entry.replaceFirst("\n", "="));
        }
        Config2 config = StreamConfig.fromStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "test");
        List<String> actual = new ArrayList<>();
        config.forEachEntry((section, subsection, name, value, path) -> actual.add(
                (section + (subsection != null ? "." + subsection : "")).replaceFirst("^[^.]*", section.toLowerCase()) + "." + name.toLowerCase() + "=" + value));
        assertEquals(expected, actual);
        assertEquals("last wins", config.getString("core", null, "quoted"));
        // Section and name lookups ignore case and return every value of the repeated key in file
        // order.
        assertArrayEquals(new String[] {"+refs/heads/*:refs/remotes/origin/*", "+refs/tags/*:refs/tags/*"}, config.getStringList("REMOTE", "origin", "Fetch"));
        assertEquals("legacy", config.getString("legacy", "subsection", "key"));
        // Subsections are case-sensitive, so "Origin" does not find "origin".
        assertFalse(config.hasSubsection("remote", "Origin"), "subsections are case-sensitive");
        assertFalse(config.getBoolean("core", null, "bare", true));
        // "last wins" is no boolean, so reading it as one throws.
        assertThrows(ConfigException.class, () -> config.getBoolean("core", null, "quoted", false));

        // Inputs that must fail: an unclosed section, an unclosed subsection quote, an unclosed
        // value quote, an unknown escape, an underscore in a key name, and an include inside a
        // stream.
        for (String bad : List.of("[core\n", "[sec \"sub]\n", "[core]\n\tkey = \"open\n", "[core]\n\tkey = a\\qb\n", "[core]\n\tbad_name = 1\n", "[core]\n[include]\n\tpath = x\n")) {
            assertThrows(ConfigException2.class, () -> StreamConfig.fromStream(new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8)), "bad"), bad);
            Path badFile = home.resolve("bad.config");
            Files.writeString(badFile, bad);
            // Git accepts an include in a file, so that case is checked against the stream parser
            // only.
            if (!bad.contains("include")) {
                assertNotEquals(0, gitExit(home, "config", "-f", badFile.toString(), "--list"), bad);
            }
        }
    }

    @Test
    void includesApplyWhereGitAppliesThem() throws Exception {
        // The directory is "Proj", capitalised, so the case-insensitive gitdir/i rule with "proj"
        // is really tested.
        Path repo = home.resolve("work/Proj");
        git(home, "init", "-q", "-b", "main", repo.toString());
        Files.writeString(home.resolve("inc-plain"), "[k]\n\tplain = yes\n\tover = plain\n");
        Files.writeString(home.resolve("inc-gitdir"), "[k]\n\tgitdir = yes\n");
        Files.writeString(home.resolve("inc-gitdir-i"), "[k]\n\tgitdiri = yes\n");
        Files.writeString(home.resolve("inc-branch"), "[k]\n\tbranch = yes\n[include]\n\tpath = inc-nested\n");
        // Holds a nested conditional include, which must stay out because this file itself is
        // never included.
        Files.writeString(home.resolve("inc-never"), "[k]\n\tnever = yes\n[includeIf \"gitdir:~/work/\"]\n\tpath = inc-nested-if\n");
        Files.writeString(home.resolve("inc-nested"), "[k]\n\tnested = yes\n");
        Files.writeString(home.resolve("inc-nested-if"), "[k]\n\tnestedif = yes\n");
        // over is set to global first and then overwritten by inc-plain, so the later value,
        // plain, wins. Relative include paths are resolved from the directory of the including
        // file.
        Files.writeString(home.resolve(".gitconfig"), "[k]\n\tover = global\n"
                + "[include]\n\tpath = inc-plain\n"
                + "[includeIf \"gitdir:~/work/\"]\n\tpath = ~/inc-gitdir\n"
                + "[includeIf \"gitdir/i:~/WORK/proj/.git\"]\n\tpath = inc-gitdir-i\n"
                + "[includeIf \"onbranch:feature/\"]\n\tpath = inc-branch\n"
                + "[includeIf \"gitdir:/elsewhere/**\"]\n\tpath = inc-never\n");

        List<String> keys = Arrays.asList("plain", "over", "gitdir", "gitdiri", "branch", "never", "nested", "nestedif");
        // On main, the gitdir rules match: a trailing slash covers everything below work/, and
        // gitdir/i ignores case. onbranch does not match yet, and /elsewhere never does.
        assertIncludesMatchGit(repo, keys, Map.of("plain", "yes", "over", "plain", "gitdir", "yes", "gitdiri", "yes"));
        git(repo, "checkout", "-q", "-b", "feature/x");
        // On feature/x, onbranch:feature/ matches too, bringing in inc-branch and its nested plain
        // include.
        assertIncludesMatchGit(repo, keys, Map.of("plain", "yes", "over", "plain", "gitdir", "yes", "gitdiri", "yes", "branch", "yes", "nested", "yes"));

        GitConfig2 global = GitConfig2.openDefault(scope);
        assertEquals("yes", global.getString("k", null, "plain"));
        // Without a repository, no gitdir condition can hold, so only unconditional includes
        // apply.
        assertNull(global.getString("k", null, "gitdir"), "conditions need a repository");
        global.setString("k", null, "added", "changed");
        global.save();
        // Saving writes only the global file's own entries. Entries read from included files are
        // not copied into it.
        assertFalse(Files.readString(home.resolve(".gitconfig")).contains("plain ="), "included entries stay in their file");
        assertEquals("changed", git(repo, "config", "k.added"));
    }

    /**
     * For each key, compares git's value, or "" when unset, with the parser's value, or null when
     * unset, against the expected map.
     */
    private void assertIncludesMatchGit(Path repo, List<String> keys, Map<String, String> expected) throws Exception {
        GitConfig2 config = GitConfig2.openRepo(repo.resolve(".git"), scope);
        for (String key : keys) {
            assertEquals(expected.getOrDefault(key, ""), git(repo, "config", "--default", "", "k." + key), key);
            assertEquals(expected.get(key), config.getString("k", null, key), key);
        }
    }

    private String git(Path dir, String... args) throws IOException, InterruptedException {
        Process process = start(dir, args);
        // Reads all output before waiting, so a full pipe cannot block git. stderr is merged into
        // stdout by start, so a failure message shows up in the assertion text.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), () -> "git " + String.join(" ", args) + ": " + out);
        // Drops only the final newline, keeping any inner ones.
        return out.endsWith("\n") ? out.substring(0, out.length() - 1) : out;
    }

    private int gitExit(Path dir, String... args) throws IOException, InterruptedException {
        Process process = start(dir, args);
        // Drains the output before waiting, for the same pipe reason, and returns just the exit
        // code.
        process.getInputStream().readAllBytes();
        return process.waitFor();
    }

    private Process start(Path dir, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        // Points git at the per-test home, disables the system-wide config, and removes the XDG
        // location, so git sees only the files the test writes.
        builder.environment().put("HOME", home.toString());
        builder.environment().put("GIT_CONFIG_NOSYSTEM", "1");
        builder.environment().remove("XDG_CONFIG_HOME");
        return builder.start();
    }
}
