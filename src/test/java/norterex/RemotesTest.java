package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        git(clone, "config", "--add", "remote.origin.push", "refs/heads/*:refs/heads/review/*");

        GitConfig2 config = GitConfig2.openRepo(clone.resolve(".git"), ConfigScope2.of(FS.DETECTED.newInstance().setUserHome(home.toFile())));
        List<RefMapping> fetch = new ArrayList<>();
        for (String spec : config.getStringList("remote", "origin", "fetch")) {
            fetch.add(RefMapping.parse(spec));
        }
        List<RefMapping> push = List.of(RefMapping.parse(config.getString("remote", "origin", "push")));
        Remote origin = new Remote("origin", null, null, push, fetch, false, null);

        Ref2 merge = Ref2.of(config.getString("branch", "main", "merge"));
        Ref2 upstream = origin.getFetchSpecs().get(0).map(merge);
        assertEquals(git(clone, "rev-parse", "--symbolic-full-name", "main@{upstream}"), upstream.getFullName());
        assertEquals(merge, origin.getFetchSpecs().get(0).mapBack(upstream));
        assertEquals("refs/heads/review/main", origin.getPushSpecs().get(0).map(Ref2.of("main")).getFullName());
        assertTrue(origin.matchesRef(Ref2.of("main")));
        assertNull(origin.getFetchSpecs().get(0).map(Ref2.of("refs/tags/v1")));
        assertNull(RefMapping.parse("refs/heads/main").map(merge), "no destination, no tracking ref");
        assertEquals("refs/remotes/origin/main", RefMapping.parse("main:refs/remotes/origin/main").map(Ref2.of("main")).getFullName());
    }

    private String git(Path dir, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=T", "-c", "user.email=t@example.com"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
        builder.environment().put("HOME", home.toString());
        builder.environment().put("GIT_CONFIG_NOSYSTEM", "1");
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, process.waitFor(), () -> "git " + String.join(" ", args) + ": " + out);
        return out;
    }
}
