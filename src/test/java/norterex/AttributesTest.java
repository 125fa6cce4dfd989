/*
 * Checks two kinds of rule files written into a fresh temporary directory: a key-to-text mapping
 * file loaded into a PatternBundle, and .gitattributes rules. The attribute parsers' answers are
 * compared with the real git check-attr output produced through GitTestSupport.git. They are then
 * checked through a push/pop directory stack of the kind a scan walks, through one-path lookups
 * that read the work tree, the index or the HEAD commit, and through a resolver built from
 * attribute file contents held in memory. Each test starts from an empty root, so git init or
 * writeAttributeFiles must run first.
 */
package norterex;

import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AttributesTest {

  /**
   * JUnit hands each test method a new empty directory here, so a repository set up by one test
   * never reaches another.
   */
  @TempDir
  Path root;

  @Test
  void mappingFileIsLoadedFoundValidatedSortedAndRewritten() throws IOException {
    Path file = root.resolve("mapping");
    // Each line covers one form the assertions below check: a comment header, a colon-prefixed
    // entry whose value comes back flagged, literal keys, an alternation group, a $1 variable in
    // key and value, a backslash continuation, an indented comment, a %1 key resolved against a
    // master text, and a star pattern.
    Files.writeString(file, "# Mapping\n:*.ok==OK\ndlg.save.ok=Okay\ndlg.save.title=Save\n"
        + "menu.(open|close)=Menu item\nfile.label.$1=Datei $1\nshort=\\\n long value\n#    !=checked\n"
        + "btn.delete%1=L\u00f6sche $1 Dateien\n*.x=Star\n");
    PatternBundle bundle = PatternBundle.load(file);
    // validate throws IOException for a bundle it rejects; this one passes, while the x.$1 file
    // below, whose value never uses $1, fails.
    PatternBundle.validate(bundle);

    // dlg.save.ok also has its own literal line with Okay, yet find answers OK with the flag set,
    // so the colon-prefixed *.ok entry takes precedence here.
    assertEquals(new FlaggedValue("OK", true), bundle.find("dlg.save.ok"));
    assertEquals(new FlaggedValue("Save", false), bundle.find("dlg.save.title"));
    // The group matches either word; menu.quit matches no line, and find returns null rather than
    // throwing.
    assertEquals("Menu item", bundle.find("menu.close").value);
    assertNull(bundle.find("menu.quit"));
    // The key's $1 captures readme and the value's $1 repeats it, giving Datei readme.
    assertEquals("Datei readme", bundle.find("file.label.readme").value);
    assertEquals("long value", bundle.find("short").value);
    MappingEntry master = MappingEntry.of("Delete $1 files");
    // findWithContext matches the %1 key only when the actual text fits the master's form: 3 fills
    // $1 in Delete $1 files, so the translation gets the same 3, while Remove 3 files does not fit
    // and yields null.
    assertEquals("L\u00f6sche 3 Dateien", bundle.findWithContext("btn.delete", master, "Delete 3 files").value);
    assertNull(bundle.findWithContext("btn.delete", master, "Remove 3 files"));
    // Set.of has no fixed iteration order, so the expected list shows sortKeys imposing its own:
    // literal key first, then the alternation, then the star pattern.
    assertEquals(List.of("dlg.save.ok", "menu.(open|close)", "*.x"),
        PatternBundle.sortKeys(Set.of("*.x", "menu.(open|close)", "dlg.save.ok")));

    Path copy = root.resolve("copy");
    // save writes the given header as the first comment line; the continuation comes back as
    // written, the indented comment loses its spaces, and loading the copy restores the flagged
    // entry.
    PatternBundle.save(copy, bundle, "Generated");
    String text = Files.readString(copy);
    assertTrue(text.startsWith("# Generated\n:*.ok==OK\n"), text);
    assertTrue(text.contains("short=\\\n long value\n#!=checked\n"), text);
    assertEquals(new FlaggedValue("OK", true), PatternBundle.load(copy).find("dlg.save.ok"));

    // The same file is rewritten into each failing case in turn: a $1 key whose value never uses
    // it fails only at validate, while an alternation naming the same word twice fails already at
    // load.
    Files.writeString(file, "x.$1=No variable\n");
    assertThrows(IOException.class, () -> PatternBundle.validate(PatternBundle.load(file)));
    Files.writeString(file, "a.(b|b)=Twice\n");
    assertThrows(IOException.class, () -> PatternBundle.load(file));
    // literal escapes $ and ( with backslashes so that the key, used as a pattern, matches only
    // its own text.
    assertEquals("a\\$b\\(c", KeyPattern.literal("a$b(c").getSource());
    assertEquals("Save", PatternBundle.load(new ByteArrayInputStream("k=Save\n".getBytes(StandardCharsets.UTF_8))).find("k").value);
  }

  @Test
  void attributeRulesAnswerAsGitCheckAttr() throws Exception {
    // Runs with core.ignorecase false and then true in the same root; the second git init leaves
    // the existing repository in place, and the files are rewritten anyway.
    rulesAnswerAsGit(false);
    rulesAnswerAsGit(true);
  }

  private void rulesAnswerAsGit(boolean ignoreCase) throws Exception {
    git(root, "init", "-q", ".");
    // The setting changes how check-attr matches case, so the expected lines differ between
    // passes, for example for case.txt against the Case.TXT rule.
    git(root, "config", "core.ignorecase", String.valueOf(ignoreCase));
    // The rules cover set, unset, valued and unspecified (!eol) states, a ** pattern, a leading
    // slash anchored at the root, a comment, the binary macro, several attributes on one line and
    // a bracket class.
    Files.writeString(root.resolve(".gitattributes"), "* text=auto\n*.txt text eol=lf\n*.bat eol=crlf\n*.bin binary\n"
        + "*.png -text diff=png\ndocs/**/*.md diff=markdown\n/top.dat -text\n# comment\n"
        + "*.lfs filter=lfs diff=lfs merge=lfs -text lockable\nunset.txt !eol\nCase.TXT eol=crlf\n[ab]?.c diff=c\n");
    Files.createDirectories(root.resolve("sub"));
    // subx begins with the letters sub, so it checks that sub rules reach only paths under sub/.
    Files.createDirectories(root.resolve("subx"));
    Files.writeString(root.resolve("sub/.gitattributes"), "*.txt eol=crlf\n*.c -text\ndeep/*.h text\n*.lfs -lockable\n");
    Files.writeString(root.resolve("subx/.gitattributes"), "*.h diff=cpp\n");
    // In git, .git/info/attributes outranks every .gitattributes file, so *.bat -text here
    // overrides the root text=auto for run.bat.
    Files.writeString(root.resolve(".git/info/attributes"), "*.bat -text\n");
    List<String> paths = List.of("a.txt", "sub/a.txt", "sub/x/b.txt", "run.bat", "sub/run.bat", "img.png", "file.bin",
        "docs/a/b/c.md", "docs/c.md", "x/docs/c.md", "top.dat", "sub/top.dat", "big.lfs", "sub/big.lfs", "unset.txt",
        "sub/c.c", "subx/c.c", "sub/deep/x.h", "sub/deep/y/z.h", "subx/x.h", "case.txt", "ax.c", "abc.c", "other");
    List<String> names = List.of("text", "eol", "diff", "merge", "filter", "lockable");

    List<String> args = new ArrayList<>(List.of("check-attr"));
    args.addAll(names);
    args.add("--");
    args.addAll(paths);
    // check-attr prints one line per path and attribute, in the form path: name: value, path by
    // path and then name by name, which is the format the loop below rebuilds for a single string
    // comparison.
    List<String> expected = git(root, args.toArray(String[]::new)).lines().toList();

    AttributeRuleStack stack = new AttributeRuleStack();
    // Each directory's parsed file is registered under its folder, the root under the empty
    // string; the returned rule objects are what the loop picks per path.
    AttributeRule rootRule = stack.addRule("", parse(".gitattributes", ignoreCase));
    AttributeRule subRule = stack.addRule("sub", parse("sub/.gitattributes", ignoreCase));
    AttributeRule subxRule = stack.addRule("subx", parse("subx/.gitattributes", ignoreCase));
    // The info file is not added to the stack; the loop layers it on top for each path by building
    // a new AttributeRule around the directory rule.
    GitAttributes info = parse(".git/info/attributes", ignoreCase);
    List<String> actual = new ArrayList<>();
    for (String path : paths) {
      AttributeRule dir = path.startsWith("sub/") ? subRule : path.startsWith("subx/") ? subxRule : rootRule;
      Map<String, String> values = new HashMap<>();
      // null stands for unspecified, SET and UNSET for the bare and minus forms, and any other
      // value prints its own name, the same words check-attr uses.
      new AttributeRule(info, "", dir).apply(path, attribute -> {
        AttributeValue value = attribute.getValue();
        values.put(attribute.getName(), value == null ? "unspecified" : value == AttributeValue.SET ? "set"
            : value == AttributeValue.UNSET ? "unset" : value.getName());
        return true;
      });
      for (String name : names) {
        // A name the callback never reported falls back to unspecified, which is how check-attr
        // shows an attribute that no rule mentions.
        actual.add(path + ": " + name + ": " + values.getOrDefault(name, "unspecified"));
      }
    }
    // Comparing the joined text makes a failure show the first differing line rather than only a
    // count.
    assertEquals(String.join("\n", expected), String.join("\n", actual));

    TextEolAttributes eol = new TextEolAttributes();
    // For sub/run.bat, info's -text beats the root text=auto, and eol=crlf comes from the root
    // *.bat line because sub sets no eol for .bat.
    new AttributeRule(info, "", subRule).apply("sub/run.bat", eol);
    assertEquals(AttributeValue.UNSET, eol.getText());
    assertEquals(AttributeValue.of("crlf"), eol.getEol());
    FilterLockableAttribute lfs = new FilterLockableAttribute();
    // With neither info nor sub rules in play, big.lfs gets filter=lfs and lockable from the root
    // line.
    rootRule.apply("big.lfs", lfs);
    assertTrue(lfs.isLfsFilter && lfs.isLockable);
  }

  @Test
  void workTreeAttributesFollowTheScansDirectoryStack() throws Exception {
    writeAttributeFiles();
    // Only the last flag differs from withoutLocking below, which answers handled instead of
    // lockable for the same big.lfs, so that flag decides whether lockable is reported.
    GitAttributesFile attributes = GitAttributesFile.create(root, false, true);
    // Directories are pushed from the root down as a scan enters them and popped in reverse as it
    // leaves; the rules of every pushed directory apply to the lookups made in between.
    attributes.push(FilePathSpec.ROOT, true);
    attributes.push(FilePathSpec.parse("sub"), true);
    attributes.push(FilePathSpec.parse("sub/deep"), true);
    // sub/deep has no attribute file of its own, yet sub's *.txt -text still applies, giving
    // FALSE.
    assertTextFilterIdent(attributes, "sub/deep/a.txt", Tristate.FALSE, null, false);
    // sub's *.c eol=crlf sets no text, so text stays at the root's text=auto, reported as AUTO.
    assertTextFilterIdent(attributes, "sub/x.c", Tristate.AUTO, null, false);
    // sub's -lockable removes locking while keeping the lfs filter, so the status is handled
    // rather than lockable.
    assertTextFilterIdent(attributes, "sub/big.lfs", Tristate.FALSE, "lfs", false);
    assertEquals(LfsStatus.handled, attributes.getAttributesFor(FilePathSpec.parse("sub/big.lfs")));
    attributes.pop(FilePathSpec.parse("sub/deep"));
    attributes.pop(FilePathSpec.parse("sub"));
    // After popping back to the root only root rules count, and *.txt text gives TRUE.
    assertTextFilterIdent(attributes, "a.txt", Tristate.TRUE, null, false);
    // Both names match *.id ident, but the info file's b.id -ident turns it off for b.id.
    assertTextFilterIdent(attributes, "a.id", Tristate.AUTO, null, true);
    assertTextFilterIdent(attributes, "b.id", Tristate.AUTO, null, false);
    assertEquals(LfsStatus.lockable, attributes.getAttributesFor(FilePathSpec.parse("big.lfs")));
    // A path without the lfs filter gets null.
    assertNull(attributes.getAttributesFor(FilePathSpec.parse("a.txt")));
    // checkEmpty throws while a directory, here the root, is still pushed.
    assertThrows(IllegalStateException.class, attributes::checkEmpty);
    attributes.pop(FilePathSpec.ROOT);
    attributes.checkEmpty();
    GitAttributesFile withoutLocking = GitAttributesFile.create(root, false, false);
    withoutLocking.push(FilePathSpec.ROOT, true);
    assertEquals(LfsStatus.handled, withoutLocking.getAttributesFor(FilePathSpec.parse("big.lfs")));
  }

  @Test
  void oneFileIsQueriedInWorkTreeIndexAndCommit() throws Exception {
    writeAttributeFiles();
    git(root, "add", "-A");
    git(root, "-c", "user.name=t", "-c", "user.email=t@localhost", "commit", "-q", "-m", "attributes");
    Files.writeString(root.resolve("sub/.gitattributes"), "*.c eol=lf diff=java\n");
    FilePathSpec c = FilePathSpec.parse("sub/x.c");
    // forPath reads the work tree, so it sees the rewritten, uncommitted sub/.gitattributes:
    // eol=lf and diff=java.
    GitAttributes2 workTree = GitAttributes2.forPath(root, c, false);
    assertEquals("lf", workTree.getValue(c));
    assertEquals("java", workTree.getSingleValue(c));
    // The rewritten sub line sets no text, so text is still AUTO from the root's * text=auto.
    assertEquals(Tristate.AUTO, workTree.getAttributes(c).first);
    assertEquals(LfsStatus.lockable, GitAttributes2.forPath(root, FilePathSpec.parse("big.lfs"), false).getKind(FilePathSpec.parse("big.lfs")));
    // An object built for the root path throws IllegalStateException when asked about sub/x.c.
    assertThrows(IllegalStateException.class, () -> GitAttributes2.forPath(root, FilePathSpec.ROOT, false).getValue(c));

    try (Repository3 repo = Repository3.open2(root, null, ConfigScope2.DEFAULT)) {
      // forCommit reads the files committed at HEAD, where sub holds *.c eol=crlf and no diff, so
      // getSingleValue is null.
      GitAttributes2 commit = GitAttributes2.forCommit(c, repo.requireHead(), context(repo, null));
      assertEquals("crlf", commit.getValue(c));
      assertNull(commit.getSingleValue(c));
      // The java rules are staged and the work tree file is changed again, so index and work tree
      // now differ.
      git(root, "add", "sub/.gitattributes");
      Files.writeString(root.resolve("sub/.gitattributes"), "*.c diff=python\n");
      IndexSnapshot index = IndexSnapshot.load(repo, CancelMonitor.NONE);
      // forRepository reads through the context's index snapshot and finds java, while forPath on
      // the work tree finds python.
      assertEquals("java", GitAttributes2.forRepository(c, context(repo, index)).getSingleValue(c));
      assertEquals("python", GitAttributes2.forPath(root, c, false).getSingleValue(c));
      assertFalse(GitAttributes2.isIgnoreCase(repo));
    }
  }

  @Test
  void resolverComparesAttributeBlobsForTheEolFix() throws Exception {
    writeAttributeFiles();
    git(root, "config", "core.ignorecase", "true");
    // Attribute file contents are handed over as byte arrays keyed by path, so the resolver
    // matches against these bytes rather than the files on disk.
    Map<FilePathSpec, byte[]> blobs = new HashMap<>();
    blobs.put(FilePathSpec.parse(".gitattributes"), Files.readAllBytes(root.resolve(".gitattributes")));
    blobs.put(FilePathSpec.parse("sub/.gitattributes"), Files.readAllBytes(root.resolve("sub/.gitattributes")));
    try (Repository3 repo = Repository3.open2(root, null, ConfigScope2.DEFAULT)) {
      AttributeResolver resolver = AttributeResolver.create(blobs, repo);
      // With core.ignorecase true, the upper-case A.TXT matches *.txt: sub gives -text and the
      // root *.txt line gives eol=lf.
      TextEolAttributes deep = resolver.resolve2(FilePathSpec.parse("sub/deep/A.TXT"));
      assertEquals(AttributeValue.UNSET, deep.getText());
      assertEquals(AttributeValue.of("lf"), deep.getEol());
      assertEquals(AttributeValue.of("crlf"), resolver.resolve2(FilePathSpec.parse("sub/x.c")).getEol());
      // subx has no entry in the map, so no eol rule reaches subx/x.c.
      assertNull(resolver.resolve2(FilePathSpec.parse("subx/x.c")).getEol());
      // a.cfg -text exists only in .git/info/attributes, which is not in the map, yet it applies,
      // so the resolver takes info attributes from the repository.
      assertEquals(AttributeValue.UNSET, resolver.resolve2(FilePathSpec.parse("a.cfg")).getText());
    }
  }

  private void writeAttributeFiles() throws Exception {
    git(root, "init", "-q", ".");
    // Shared setup with no commit; sub/deep is created without an attribute file, so lookups there
    // fall back to sub's rules.
    Files.writeString(root.resolve(".gitattributes"), "* text=auto\n*.txt text eol=lf\n*.lfs filter=lfs -text lockable\n*.id ident\n");
    Files.createDirectories(root.resolve("sub/deep"));
    Files.writeString(root.resolve("sub/.gitattributes"), "*.txt -text\n*.lfs -lockable\n*.c eol=crlf\n");
    Files.writeString(root.resolve(".git/info/attributes"), "b.id -ident\na.cfg -text\n");
  }

  private static void assertTextFilterIdent(GitAttributesFile attributes, String path, Tristate text, String filter, boolean ident) throws IOException {
    ConfigData values = attributes.getTextAndFilterAndIdent(FilePathSpec.parse(path));
    // Both lists turn a null filter into the string null, so equality also holds for files without
    // a filter; the path labels any failure.
    assertEquals(List.of(text, String.valueOf(filter), ident), List.of(values.first, String.valueOf(values.second), values.third), path);
  }

  private static ScanContext context(Repository3 repo, IndexSnapshot index) {
    // Only the repository and the given index snapshot come from the test; the other getters
    // return null or fixed defaults.
    return new ScanContext() {
      public Repository3 getRepository() {
        return repo;
      }

      public IndexSnapshot getIndexSnapshot() {
        return index;
      }

      public ConfigScope2 getConfig() {
        return ConfigScope2.DEFAULT;
      }

      public StoreOptions getStoreOptions() {
        return null;
      }

      public boolean isPrecomposeUnicodeSupported() {
        return false;
      }

      public StatOptions getIgnoreSource() {
        return null;
      }

      public ProcessCommand getLfsCache() {
        return null;
      }
    };
  }

  private GitAttributes parse(String file, boolean ignoreCase) throws IOException {
    try (var in = Files.newInputStream(root.resolve(file))) {
      // The stream is closed once parsing returns, with the given case rule applied.
      return GitAttributes.parse(in, ignoreCase);
    }
  }
}
