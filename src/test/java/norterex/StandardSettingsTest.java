package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.Executor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StandardSettingsTest {

  @Test
  void advancedModeAndDoubleClickStageAreReadBackFromStdYml(@TempDir Path dataDir) throws Exception {
    final StandardSettings settings = StandardSettings.create(dataDir, new SettingsSaver(), Set.of());
    assertTrue(settings.isAdvancedEnabled() && settings.isDoubleClickStage() && settings.isFlagB());
    settings.setAdvancedEnabled(false);
    settings.setDoubleClickStage(false);

    final StandardSettings restarted = StandardSettings.create(dataDir, new SettingsSaver(), Set.of());
    assertFalse(restarted.isAdvancedEnabled());
    assertFalse(restarted.isDoubleClickStage());
    assertFalse(restarted.isFlagB());
    assertEquals("advanced: false\ndoubleClickStage: false\n", Files.readString(dataDir.resolve("std.yml")));
  }

  @Test
  void resetToDefaultRemovesTheRepositoryEntry(@TempDir Path dataDir) throws Exception {
    final Path file = dataDir.resolve(Main.SETTINGS_FILE);
    final SettingsStore store = new SettingsStore(file);
    final Executor direct = Runnable::run;
    final Repository repository = new Repository(new CommandContext(dataDir.resolve("repo"), new ProcessContext() {}),
      new ForwardingCommandRunner(new ProcessCommand(Path.of("git"), direct, ProcessMode.DEFAULT, CommandAction.NO_OP)),
      new StoreOptions(ConfigScope2.DEFAULT));
    final Repository other = new Repository(new CommandContext(dataDir.resolve("other"), new ProcessContext() {}),
      new ForwardingCommandRunner(new ProcessCommand(Path.of("git"), direct, ProcessMode.DEFAULT, CommandAction.NO_OP)),
      new StoreOptions(ConfigScope2.DEFAULT));
    store.setValue(repository, "custom");
    store.setValue(other, "custom");
    assertEquals(2, new SettingsStore(file).getValues().size());

    new ResetToDefaultAction(repository, store, true).run();
    assertEquals(Set.of("repository." + other.getPath().toAbsolutePath()), new SettingsStore(file).getValues().keySet());
  }
}
