package norterex;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class SubmoduleCommandTest {
  @TempDir
  Path home;

  @Test
  void submodulesAreAddedInitializedUpdatedAndRemoved() throws Exception {
    ExecutorService executor = Executors.newCachedThreadPool();
    ProcessCommand git = GitExecutableVerifier.createGit(Path.of("git"), executor, null);
    // git >= 2.38.1 clones submodules from local paths only if the file protocol is allowed
    ProcessRunner runner = new ProcessRunner() {
      @Override
      public String getResult() throws CancelException, CommandAbortedException {
        return git.getResult();
      }

      @Override
      public int execute(ProcessContext2 ctx, Path directory, Consumer<Process> processAction, OutputStream out, OutputStream err, InputStream in,
                         boolean trace, String command, LineListener lineListener, ProgressMonitor2 pm) throws RepoException {
        return git.execute(ctx, directory, processAction, out, err, in, trace, command, lineListener, pm,
                           List.of("GIT_CONFIG_COUNT=1", "GIT_CONFIG_KEY_0=protocol.file.allow", "GIT_CONFIG_VALUE_0=always"));
      }
    };
    try {
      Path library = home.resolve("library.git");
      git(home, "init", "-q", "--bare", "-b", "main", library.toString());
      Path work = home.resolve("work");
      git(home, "clone", "-q", library.toString(), work.toString());
      Files.writeString(work.resolve("lib.txt"), "lib");
      git(work, "add", "lib.txt");
      git(work, "commit", "-q", "-m", "lib");
      git(work, "push", "-q", "origin", "main");

      Path app = home.resolve("app");
      git(home, "init", "-q", "-b", "main", app.toString());
      git(app, "remote", "add", "origin", home.resolve("app.git").toString());
      Repository repository = new Repository(new CommandContext(app, new ProcessContext() {}), runner, new StoreOptions(ConfigScope2.DEFAULT));
      SubmoduleCommand submodules = repository.getSubmodules();
      FilePathSpec path = FilePathSpec.parse("libs/lib");

      submodules.add(path, RemoteUrl.parse(library.toString()), RemoteUrl.parse(library.toString()), null, ProgressListener.NONE);
      assertEquals("lib", Files.readString(app.resolve("libs/lib/lib.txt")));
      git(app, "commit", "-q", "-m", "add lib");

      submodules.setActive(path, false);
      assertEquals("false", git(app, "config", "submodule.libs/lib.active"));
      submodules.setActive(path, true);

      git(app, "config", "-f", ".gitmodules", "submodule.libs/lib.url", "../library.git");
      git(app, "add", ".gitmodules");
      submodules.deinit(path, ProgressListener.NONE);
      assertFalse(Files.exists(app.resolve("libs/lib/lib.txt")));
      submodules.initSubmodule(path, ProgressListener.NONE);
      assertEquals(library.toString(), git(app, "config", "submodule.libs/lib.url"), "a relative URL is resolved against the superproject's origin");
      submodules.update(path, false, true, ProgressListener.NONE, ProgressMonitor.NONE);
      assertEquals("lib", Files.readString(app.resolve("libs/lib/lib.txt")));

      submodules.setUrl(path, RemoteUrl.parse("/elsewhere/library.git"), ProgressListener.NONE);
      assertEquals("/elsewhere/library.git", git(app, "config", "submodule.libs/lib.url"));
      submodules.sync(path, ProgressListener.NONE);
      assertEquals(library.toString(), git(app, "config", "submodule.libs/lib.url"));
      submodules.setUrl(path, RemoteUrl.parse("/elsewhere/library.git"), ProgressListener.NONE);
      submodules.syncAll(ProgressListener.NONE);
      assertEquals(library.toString(), git(app, "config", "submodule.libs/lib.url"));

      submodules.remove(path, ProgressListener.NONE);
      assertEquals("M  .gitmodules\nD  libs/lib", git(app, "status", "--short"));
      assertEquals("", Files.readString(app.resolve(".gitmodules")).trim());
    }
    finally {
      git.dispose();
      executor.shutdown();
    }
  }

  private static String git(Path dir, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=T", "-c", "user.email=t@example.com"));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    assertEquals(0, process.waitFor(), () -> "git " + String.join(" ", args) + ": " + out);
    return out;
  }
}
