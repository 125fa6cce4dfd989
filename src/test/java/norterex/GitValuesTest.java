package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GitValuesTest {

  @Test
  void filePathSpecNavigatesRepositoryPaths() {
    FilePathSpec file = FilePathSpec.parse("/src/main/App.java/");
    assertEquals("src/main/App.java", file.getPath());
    assertEquals("App.java", file.getName());
    assertEquals(FilePathSpec.parse("src/main"), file.getParent());
    assertEquals(FilePathSpec.ROOT, FilePathSpec.parse("src").getParent());
    assertNull(FilePathSpec.ROOT.getParent());
    assertEquals(file, FilePathSpec.ROOT.child("src").child("main/App.java"));
    assertEquals(FilePathSpec.parse("main/App.java"), file.relativeTo(FilePathSpec.parse("src")));
    assertTrue(file.relativeTo(file).isEmpty());
    assertNull(FilePathSpec.parse("srcx/a").relativeTo(FilePathSpec.parse("src")));
    assertNull(file.relativeTo(FilePathSpec.parse("SRC")));
    assertEquals(FilePathSpec.parse("main/App.java"), FilePathSpec.join(file, FilePathSpec.parse("SRC")));
    assertEquals(FilePathSpec.parse("src"), file.firstComponent());
  }

  @Test
  void remoteUrlParsesHttpsSshScpAndLocalForms() {
    RemoteUrl https = RemoteUrl.parse("https://alice:secret@example.com:8443/org/repo.git");
    assertEquals("https", https.getScheme());
    assertEquals("alice:secret", https.getUser());
    assertEquals("example.com", https.getHost(false));
    assertEquals("example.com:8443", https.getHost(true));
    assertEquals("/org/repo.git", https.getPath(false));
    assertEquals("https://alice@example.com:8443/org/repo.git", https.format(false));
    assertEquals("https://alice:secret@example.com:8443/org/repo.git", https.format(true));

    RemoteUrl ssh = RemoteUrl.parse("ssh://git@example.com/org/repo.git");
    assertEquals("ssh", ssh.getScheme());
    assertEquals("git", ssh.getUser());
    assertFalse(ssh.isLocalPath());

    RemoteUrl scp = RemoteUrl.parse("git@example.com:org/repo.git");
    assertNull(scp.getScheme());
    assertEquals("git", scp.getUser());
    assertEquals("example.com", scp.getHost(false));
    assertFalse(scp.isLocalPath());
    assertEquals("git@example.com:org/lib.git", RemoteUrl.resolve(scp, "../lib.git").format(true));
    assertEquals(RemoteUrl.parse("https://example.com/org/lib.git"),
        RemoteUrl.resolve(RemoteUrl.parse("https://example.com/org/repo.git"), "../lib.git"));
    assertNull(RemoteUrl.resolve(RemoteUrl.parse("https://example.com"), "../lib.git"));

    assertTrue(RemoteUrl.parse("/home/me/repo").isLocalPath());
    assertTrue(RemoteUrl.parse("C:\\work\\repo").isLocalPath());
    assertEquals(https.hashCode(), RemoteUrl.parse(https.format(true)).hashCode());
  }

  @Test
  void ref2NamesLocalRemoteAndTagRefs() {
    Ref2 local = Ref2.of("feature/x");
    assertEquals("refs/heads/feature/x", local.getFullName());
    assertEquals("feature/x", local.getName());
    assertTrue(local.isBranch());
    assertFalse(local.isRemote(true));

    Ref2 remote = Ref2.of("refs/remotes/origin/feature/x");
    assertEquals("origin/feature/x", remote.getName());
    assertEquals("feature/x", remote.getShortName());
    assertEquals(new RefName("origin"), remote.getRemote());
    assertTrue(remote.isRemote(false));
    assertFalse(remote.isBranch());
    assertEquals(remote, Ref2.trackingRef(new RefName("origin"), local));
    assertEquals(local, Ref2.localOf(remote));
    assertFalse(Ref2.of("refs/remotes/origin/HEAD").isRemote(false));
    assertTrue(Ref2.of("refs/remotes/origin/HEAD").isRemote(true));

    Ref2 tag = Ref2.of("refs/tags/v1.0");
    assertTrue(tag.isTag());
    assertEquals("v1.0", tag.getName());
    assertNull(tag.getRemote());
  }
}
