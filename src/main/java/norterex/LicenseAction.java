/*
 * A menu action titled "License..."; performing it hands the stored ProcessContext to the
 * LicenseManager as the owner of the licence display.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the licence of the Investigate window.
 */
final class LicenseAction extends AbstractAction {

  private final LicenseManager manager;
  private final ProcessContext owner;

  LicenseAction(@NotNull LicenseManager manager, @NotNull ProcessContext owner) {
    super("License...");
    this.manager = manager;
    this.owner = owner;
  }

  @Override
  protected void perform() {
    manager.showLicense(owner);
  }
}
