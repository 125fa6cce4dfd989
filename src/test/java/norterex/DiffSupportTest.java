package norterex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiffSupportTest {

  @Test
  void processOutputStopsAfterTheLimit() throws Exception {
    final ByteArrayOutputStream target = new ByteArrayOutputStream();
    final LimitedOutputStream out = new LimitedOutputStream(target, 8);
    out.write("12345".getBytes(StandardCharsets.US_ASCII));
    out.write('6');
    assertFalse(out.isExceeded());
    out.write("789".getBytes(StandardCharsets.US_ASCII), 0, 3);
    assertTrue(out.isExceeded());
    out.write("more".getBytes(StandardCharsets.US_ASCII));
    assertEquals("123456789", target.toString(StandardCharsets.US_ASCII));

    final LimitedOutputStream stopped = new LimitedOutputStream(new ByteArrayOutputStream(), 100);
    stopped.setExceeded(true);
    assertTrue(stopped.isExceeded());
  }

  @Test
  void compareTypeIsKeptInThePreferences(@TempDir Path dir) throws Exception {
    final Path file = dir.resolve("settings.properties");
    final CompareSettings settings = new CompareSettings(new Preferences(new SettingsStore(file), "changes"));
    assertSame(CompareType.indexVsWorkingTree, settings.getCompareType());
    assertTrue(settings.isSelectCompareTypeAutomatically());
    settings.setCompareType(CompareType.headVsIndex);
    settings.setSelectCompareTypeAutomatically(false);

    final CompareSettings restarted = new CompareSettings(new Preferences(new SettingsStore(file), "changes"));
    assertSame(CompareType.headVsIndex, restarted.getCompareType());
    assertFalse(restarted.isSelectCompareTypeAutomatically());
  }

  @Test
  void codecHonoursEncodingAndLineSeparators(@TempDir Path dir) throws Exception {
    final TextCodec codec = new CharsetCodec(StandardCharsets.ISO_8859_1,
      LineSeparatorWriter.forSeparator(LineSeparators.CRLF.getSeparator()), CodingErrorAction.REPORT);
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (Writer writer = codec.createWriter(bytes)) {
      writer.write("gr\u00fc\u00df\nb\r\nc\rd\n");
    }
    assertArrayEquals("gr\u00fc\u00df\r\nb\r\nc\r\nd\r\n".getBytes(StandardCharsets.ISO_8859_1), bytes.toByteArray());

    final TextCodec utf8 = new CharsetCodec(StandardCharsets.UTF_8, LineSeparatorWriter.forSeparator(null), CodingErrorAction.REPORT);
    try (Reader reader = utf8.createReader(new ByteArrayInputStream(bytes.toByteArray()))) {
      assertThrows(CharacterCodingException.class, () -> reader.read(new char[16]));
    }

    final Path file = dir.resolve("text");
    final String[][] cases = {{"a\r\nb\r\n", "CRLF"}, {"a\nb\r\n", "LF"}, {"a", "NONE"}, {"", "NONE"}};
    for (String[] texts : cases) {
      Files.writeString(file, texts[0]);
      final DecodedText text = DecodedText.decode(StreamSource.of(file), StreamUtil::newReader, null, null, LineListener.NONE);
      assertEquals(texts[1], text.getLineSeparators().name(), texts[0]);
    }
  }
}
