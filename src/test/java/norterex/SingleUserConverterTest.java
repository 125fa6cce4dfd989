/*
 * Converts a repository with two authors into a new repository with one author and committer
 * identity, by calling Main.convertRepositoryToSingleUser with git settings read from a settings
 * file in the temp directory. A shared cached thread pool is handed to every conversion and shut
 * down after each test. The first test checks that the target keeps every tree, subject, ref and
 * HEAD of the source while every commit ID changes. The second test checks that the same
 * directory, an existing target directory and a signed tag each make the conversion throw
 * RepoException.
 */
package norterex;

import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Main's --convertRepositoryToSingleUser, behind the licence gate: SingleUserConverter with the configured git.
 */
class SingleUserConverterTest {

  private final ExecutorService executor = Executors.newCachedThreadPool();

  @TempDir
  Path dir;

  @AfterEach
  void stop() {
    // shutdownNow interrupts any git process threads a failed conversion may have left running, so
    // they don't outlive the test.
    executor.shutdownNow();
  }

  @Test
  void aTwoAuthorRepositoryGetsOneIdentityWithItsTreesAndRefsMoved() throws Exception {
    // The source holds commits by two identities. Only its config names the identity wanted,
    // because this call passes no name or email arguments.
    final Path source = createTwoAuthorRepository();
    git(source, "config", "user.name", "Solo");
    git(source, "config", "user.email", "solo@example.com");
    final Path target = dir.resolve("target");

    convert("--convertRepositoryToSingleUser", source.toString(), target.toString());

    // The format joins author and committer name and email, and lines() collapses duplicates. One
    // element therefore means every commit on every ref carries the configured identity as both
    // author and committer.
    assertEquals(Set.of("Solosolo@example.comSolosolo@example.com"), lines(target, "log", "--all", "--format=%an%ae%cn%ce"));
    // The source still shows two distinct identities, so the conversion only wrote to the target.
    assertEquals(2, lines(source, "log", "--all", "--format=%an%ae%cn%ce").size());
    // Compared as whole output, not as sets, so the order of commits, their trees and their
    // subjects must match too.
    assertEquals(git(source, "log", "--all", "--format=%T %s"), git(target, "log", "--all", "--format=%T %s"));
    assertEquals(lines(source, "for-each-ref", "--format=%(refname)"), lines(target, "for-each-ref", "--format=%(refname)"));
    for (String ref : List.of("main", "side", "v1", "v2")) {
      // ^{commit} peels the annotated tag v1 to its commit. Commit IDs must differ because the
      // identity inside them changed, while ^{tree} must stay equal because file content is
      // untouched.
      assertNotEquals(git(source, "rev-parse", ref + "^{commit}"), git(target, "rev-parse", ref + "^{commit}"), ref);
      assertEquals(git(source, "rev-parse", ref + "^{tree}"), git(target, "rev-parse", ref + "^{tree}"), ref);
    }
    assertEquals("refs/heads/main", git(target, "symbolic-ref", "HEAD"));
  }

  @Test
  void theSameDirectoryAnExistingTargetAndASignedTagAreRefused() throws Exception {
    final Path source = createTwoAuthorRepository();
    final Path existing = Files.createDirectories(dir.resolve("existing"));
    // The source passed as its own target is refused, even with an explicit name and email.
    assertThrows(RepoException.class, () -> convert("--convertRepositoryToSingleUser", source.toString(), source.toString(), "N", "n@example.com"));
    assertThrows(RepoException.class, () -> convert("--convertRepositoryToSingleUser", source.toString(), existing.toString(), "N", "n@example.com"));
    // A refused existing directory must not have been turned into a repository.
    assertFalse(Files.exists(existing.resolve(".git")));

    // Builds a raw tag object by hand whose message carries a PGP signature block. Git stores it
    // as is, so the converter sees a signed tag it would have to rewrite.
    final String tag = "object " + git(source, "rev-parse", "main") + "\ntype commit\ntag signed\ntagger A <a@example.com> 1700000000 +0000\n\nsigned\n"
                       + "-----BEGIN PGP SIGNATURE-----\n\niQEzBAABCAAdFiEE\n-----END PGP SIGNATURE-----\n";
    final Path tagFile = dir.resolve("tag.txt");
    Files.writeString(tagFile, tag);
    git(source, "update-ref", "refs/tags/signed", git(source, "hash-object", "-t", "tag", "-w", tagFile.toString()));
    final Path target = dir.resolve("target");
    // The exception message must name the signed tag so the user can see which ref blocked the
    // conversion.
    final RepoException e = assertThrows(RepoException.class, () -> convert("--convertRepositoryToSingleUser", source.toString(), target.toString(), "N", "n@example.com"));
    assertTrue(e.getMessage().contains("signed"), e.getMessage());
    // Even after the refusal, the target exists and its main resolves to the same commit as the
    // source's main.
    assertEquals(git(source, "rev-parse", "main"), git(target, "rev-parse", "main"));
  }

  private void convert(String... args) throws Exception {
    // The settings file need not exist. Only its git settings are used, together with the shared
    // executor.
    Main.convertRepositoryToSingleUser(args, new SettingsStore(dir.resolve("settings.properties")).getGitSettings(), executor);
  }

  /**
   * Builds main with a first-author commit annotated as v1, and branch side forked there. Main
   * then gets a second-author commit with lightweight tag v2, and side gets its own second-author
   * commit. The checkout returns to main so HEAD is main.
   */
  private Path createTwoAuthorRepository() throws Exception {
    final Path repo = GitTestSupport.init(dir.resolve("source"));
    commitAs("Ann", repo, "a.txt", "one");
    git(repo, "tag", "-a", "-m", "first", "v1");
    git(repo, "branch", "side");
    commitAs("Bob", repo, "b.txt", "two");
    git(repo, "tag", "v2");
    git(repo, "checkout", "-q", "side");
    commitAs("Bob", repo, "c.txt", "three");
    git(repo, "checkout", "-q", "main");
    return repo;
  }

  private static void commitAs(String name, Path repo, String file, String text) throws Exception {
    Files.writeString(repo.resolve(file), text);
    // Starts from the isolated environment and overrides the author and committer variables with
    // the same name, so each commit has one identity of its own.
    final Map<String, String> env = new HashMap<>(GitTestSupport.ISOLATED);
    env.putAll(Map.of("GIT_AUTHOR_NAME", name, "GIT_AUTHOR_EMAIL", name + "@example.com", "GIT_COMMITTER_NAME", name, "GIT_COMMITTER_EMAIL", name + "@example.com"));
    git(env, repo, "add", file);
    git(env, repo, "commit", "-q", "-m", text);
  }

  private static Set<String> lines(Path repo, String... args) throws Exception {
    // Splitting on newlines into a sorted set makes the comparisons ignore order and drop
    // duplicate lines.
    return new TreeSet<>(Arrays.asList(git(repo, args).split("\n")));
  }
}
