package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The licence of an Investigate window: shows it, and unless offline has the monitor ask the licence server at once.
 */
public final class LicenseManager {

  private static final Logger LOG = LoggerFactory.getLogger("norterex.investigate.license");

  private final LicenseSource source;
  @Nullable
  private final LicenseMonitor monitor;

  public LicenseManager(boolean offline, @NotNull RepositorySpec store, @NotNull LicenseSource source, @Nullable LicenseMonitor monitor,
                        @NotNull Executor executor) {
    this.source = source;
    this.monitor = monitor;
    if (!offline && monitor != null) {
      monitor.refresh(LOG::info);
    }
  }

  public void showLicense(@NotNull ProcessContext owner) {
    new LicenseDialog(source, monitor, "The license of the Investigate window.", owner).show(DialogMode.DEFAULT);
  }
}
