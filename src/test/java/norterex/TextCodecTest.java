/*
 * Checks that TextFileSupport follows a temp repository's config and attributes. gui.encoding sets
 * the charset, eol and text attributes plus core.eol and core.autocrlf decide line separators, and
 * a diff driver supplies the textconv command. The second test sorts files by Git LFS status: a
 * valid pointer, a file that should be a pointer, and a file outside LFS. Both tests run against
 * repositories freshly initialised in the temp directory.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static norterex.GitTestSupport.git;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class TextCodecTest {

  @TempDir
  Path dir;

  @Test
  void textFileSupportFollowsTheRepositoryConfigAndAttributes() throws Exception {
    git(dir, "init", "-q");
    git(dir, "config", "gui.encoding", "ISO-8859-1");
    // The diff driver named upper gets a textconv command that the attributes below attach to
    // *.txt.
    git(dir, "config", "diff.upper.textconv", "sed y/abcd/ABCD/");
    Files.writeString(dir.resolve(".gitattributes"), "*.crlf eol=crlf\n*.lf eol=lf\n*.bin -text\n*.txt text diff=upper\n");

    final TextFileSupport support = TextFileSupport.create(file("a.crlf"), true, ConfigScope2.DEFAULT);
    // getContent returns the charset name taken from gui.encoding.
    assertEquals("ISO-8859-1", support.getContent());
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (Writer writer = support.createWriter(bytes)) {
      writer.write("gr\u00fc\u00df\nx\n");
    }
    // The writer turns each \n into \r\n for an eol=crlf file and encodes in ISO-8859-1.
    assertArrayEquals("gr\u00fc\u00df\r\nx\r\n".getBytes(StandardCharsets.ISO_8859_1), bytes.toByteArray());
    final StringWriter text = new StringWriter();
    try (Reader reader = support.createReader(new ByteArrayInputStream(bytes.toByteArray()))) {
      reader.transferTo(text);
    }
    // The reader decodes the bytes but leaves \r\n as it is.
    assertEquals("gr\u00fc\u00df\r\nx\r\n", text.toString());

    assertEquals(LineSeparators.LF, separators("a.lf", true));
    // -text and a disabled attribute lookup both give null, even for a file marked eol=crlf.
    assertNull(separators("a.bin", true));
    assertNull(separators("a.crlf", false));
    // text without eol gives DEFAULT until core.eol=crlf below makes it CRLF.
    assertEquals(LineSeparators.DEFAULT, separators("a.txt", true));
    git(dir, "config", "core.eol", "crlf");
    assertEquals(LineSeparators.CRLF, separators("a.txt", true));
    // With core.autocrlf=input, a file with no matching attribute is judged by its content.
    git(dir, "config", "core.autocrlf", "input");
    Files.writeString(dir.resolve("b.other"), "a\r\nb\r\n");
    assertEquals(LineSeparators.CRLF, separators("b.other", true));
    Files.writeString(dir.resolve("b.other"), "a\nb\r\n");
    // A single LF among its line ends gives LF, and a missing file gives null.
    assertEquals(LineSeparators.LF, separators("b.other", true));
    assertNull(separators("missing.other", true));

    assertEquals("sed y/abcd/ABCD/", TextFileSupport.textconvContent(file("a.txt"), ConfigScope2.DEFAULT));
    // a.lf has no diff attribute, so there is no textconv command.
    assertNull(TextFileSupport.textconvContent(file("a.lf"), ConfigScope2.DEFAULT));
  }

  @Test
  void lfsStatusTellsPointersFromFilesThatShouldBeOne() throws Exception {
    git(dir, "init", "-q");
    Files.writeString(dir.resolve(".gitattributes"), "*.dat filter=lfs diff=lfs merge=lfs -text\n");
    // The pointer has the version line, an oid of 64 hex digits and a size, which is the LFS
    // pointer layout.
    Files.writeString(dir.resolve("pointer.dat"), "version https://git-lfs.github.com/spec/v1\noid sha256:"
                                                  + "0123456789abcdef".repeat(4) + "\nsize 12\n");
    Files.writeString(dir.resolve("plain.dat"), "not a pointer\n");
    Files.writeString(dir.resolve("new.dat"), "untracked\n");
    Files.writeString(dir.resolve("a.txt"), "text\n");
    git(dir, "add", "pointer.dat", "plain.dat", "a.txt");
    final Executor direct = Runnable::run;
    // The process command runs git directly on this thread.
    final Repository project = new Repository(new CommandContext(dir, new ProcessContext() {}),
      new ForwardingCommandRunner(new ProcessCommand(Path.of("git"), direct, ProcessMode.DEFAULT, CommandAction.NO_OP)),
      new StoreOptions(ConfigScope2.DEFAULT));
    final OperationContext context = new OperationContext(project);

    assertEquals(LfsStatus.handled, TextFileSupport.lfsStatus(FilePathSpec.parse("pointer.dat"), context));
    // A staged file under an lfs filter that isn't a pointer is expected, and so is an untracked
    // one. A file outside the filter gives null.
    assertEquals(LfsStatus.expected, TextFileSupport.lfsStatus(FilePathSpec.parse("plain.dat"), context));
    assertEquals(LfsStatus.expected, TextFileSupport.lfsStatus(FilePathSpec.parse("new.dat"), context));
    assertNull(TextFileSupport.lfsStatus(FilePathSpec.parse("a.txt"), context));
  }

  private RepoContext file(String name) {
    // Pairs the temp repository's git directory with a path relative to it.
    return new RepoPathPair(GitDirectory.of(dir), FilePathSpec.parse(name));
  }

  private LineSeparators separators(String name, boolean useAttributes) throws Exception {
    return TextFileSupport.determineLineSeparators(file(name), useAttributes, ConfigScope2.DEFAULT);
  }
}
