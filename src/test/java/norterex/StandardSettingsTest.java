/*
 * Checks that StandardSettings stores advanced mode and double-click staging in std.yml under the
 * data directory. A new instance created on the same directory must read both back. A std.yml the
 * settings can't read must survive a later setter byte for byte.
 */
package norterex;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StandardSettingsTest {

  @Test
  void advancedModeAndDoubleClickStageAreReadBackFromStdYml(@TempDir Path dataDir) throws Exception {
    final StandardSettings settings = StandardSettings.create(dataDir, new SettingsSaver(), Set.of());
    // With no std.yml yet, all three flags start out true.
    assertTrue(settings.isAdvancedEnabled() && settings.isDoubleClickStage() && settings.isFlagB());
    settings.setAdvancedEnabled(false);
    settings.setDoubleClickStage(false);

    final StandardSettings restarted = StandardSettings.create(dataDir, new SettingsSaver(), Set.of());
    assertFalse(restarted.isAdvancedEnabled());
    assertFalse(restarted.isDoubleClickStage());
    // isFlagB also reads back false after only the two setters above ran, though nothing set it
    // directly.
    assertFalse(restarted.isFlagB());
    // Only the two keys are written, one per line in this order, with no header or other defaults.
    assertEquals("advanced: false\ndoubleClickStage: false\n", Files.readString(dataDir.resolve("std.yml")));

    // The comment line holds a non-ASCII character written in ISO-8859-1. Per the assertion
    // message, that makes std.yml a file the settings can't read, so the setter below must leave
    // these exact bytes in place.
    final byte[] latin1 = "# J\u00fcrgen\nadvanced: false\n".getBytes(StandardCharsets.ISO_8859_1);
    Files.write(dataDir.resolve("std.yml"), latin1);
    StandardSettings.create(dataDir, new SettingsSaver(), Set.of()).setDoubleClickStage(true);
    assertArrayEquals(latin1, Files.readAllBytes(dataDir.resolve("std.yml")), "a file that can't be read is not overwritten");
  }
}
