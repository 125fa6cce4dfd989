/*
 * Two small checks. One checks how LimitedOutputStream passes bytes through up to and across its
 * limit. The other checks that CompareSettings keeps its values in a settings file across a new
 * instance.
 */
package norterex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiffSupportTest {

  @Test
  void processOutputStopsAfterTheLimit() throws Exception {
    final ByteArrayOutputStream target = new ByteArrayOutputStream();
    final LimitedOutputStream out = new LimitedOutputStream(target, 8);
    out.write("12345".getBytes(StandardCharsets.US_ASCII));
    // Six bytes against a limit of 8 are not yet over it.
    out.write('6');
    assertFalse(out.isExceeded());
    // The write that crosses the limit still passes all three bytes through, so the target holds 9
    // bytes, and only the later "more" is dropped.
    out.write("789".getBytes(StandardCharsets.US_ASCII), 0, 3);
    assertTrue(out.isExceeded());
    out.write("more".getBytes(StandardCharsets.US_ASCII));
    assertEquals("123456789", target.toString(StandardCharsets.US_ASCII));
  }

  @Test
  void compareTypeIsKeptInThePreferences(@TempDir Path dir) throws Exception {
    final Path file = dir.resolve("settings.properties");
    final CompareSettings settings = new CompareSettings(new Preferences(new SettingsStore(file), "changes"));
    // The defaults before anything is stored are indexVsWorkingTree and automatic selection
    // switched on.
    assertSame(CompareType.indexVsWorkingTree, settings.getCompareType());
    assertTrue(settings.isSelectCompareTypeAutomatically());
    settings.setCompareType(CompareType.headVsIndex);
    settings.setSelectCompareTypeAutomatically(false);

    // A new store over the same file sees both values, so the setters persist without any explicit
    // save.
    final CompareSettings restarted = new CompareSettings(new Preferences(new SettingsStore(file), "changes"));
    assertSame(CompareType.headVsIndex, restarted.getCompareType());
    assertFalse(restarted.isSelectCompareTypeAutomatically());
  }
}
