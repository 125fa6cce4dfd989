/*
 * Settings page with checkboxes for crash reports, usage statistics and avatar images, plus a
 * cache-clearing button when a repository is supplied. createControl builds the widgets through
 * buildPage. That must happen before setStyle, loadSettings, saveSettings or setEnabled, because
 * each of these dereferences checkbox fields that buildPage assigns. loadSettings copies a
 * SettingsStore's values into the checkboxes and saveSettings writes them back. The store given to
 * the constructor only supplies the sent-file label.
 */
package norterex;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * UI for configuring various statistics settings.
 */
public final class StatisticsSettingsPage implements SettingsPage {

  /**
   * Null means no clear-cache button is built; ClearCacheAction reads this field directly.
   */
  @Nullable
  final RepositoryCache repository;
  /**
   * When true, buildPage leaves out both explanatory sub-rows, and the consent message uses the
   * setup level, which drops its opening sentence.
   */
  private final boolean setupOnly;
  @NotNull
  private final SettingsStore settings;

  /**
   * Page-wide enable flag, combined with the managed-certificate check in updateCheckboxes.
   */
  private boolean enabled = true;

  /**
   * Package-visible so ClearCacheAction can read its selection; null until buildPage runs.
   */
  CheckBox gravatarCheckbox;
  private CheckBox crashReportCheckbox;
  private CheckBox usageStatsCheckbox;

  @NotNull
  public static CheckBox createUsageStatsCheckbox(Composite parent) {
    return new CheckBox("Send usage statistics", parent);
  }

  @NotNull
  public static Control createConsentMessage(@NotNull CrashReportLevel crashReportLevel, @NotNull Composite parent) {
    // Example: level full yields the help sentence, a space, then the privacy sentence; setup or
    // any other level yields only the privacy sentence.
    final StringBuilder info = new StringBuilder();
    if (crashReportLevel == CrashReportLevel.full) {
      info.append("Please help to improve NorteRex's quality by automatically sending 'crash footprints'" +
        " and usage statistics.");
      info.append(" ");
    }
    info.append("Sent data contains *no potentially sensitive information* like user names, email addresses," +
      " file contents, file paths or server names.");
    Control result = LabelFactory.createLabel(info.toString(),
      ThreadChecker.getTheme().getDefaultFont(), 400,
      parent, new DialogAction());
    return result;
  }

  public StatisticsSettingsPage(@Nullable RepositoryCache repository, boolean setupOnly, @NotNull SettingsStore settings) {
    this.repository = repository;
    this.setupOnly = setupOnly;
    this.settings = settings;
  }

  @Override
  public String getTitle() {
    return StatisticsMessages.getTitle();
  }

  @Override
  @NotNull
  public Control createControl(@NotNull Composite parent) {
    final Composite composite = CompositeUtils.createComposite(parent);
    buildPage(composite);
    return composite;
  }

  @Override
  public void setStyle(@NotNull Style style) {
    gravatarCheckbox.setStyle(style);
    crashReportCheckbox.setStyle(style);
    usageStatsCheckbox.setStyle(style);
  }

  public LayoutBuilder buildPage(final Composite parent) {
    crashReportCheckbox = new CheckBox("Send 'crash footprints' after an internal error has occurred", parent);
    // Both defaults here are overwritten if loadSettings is called afterwards.
    crashReportCheckbox.setSelected(true);

    final CertificateStore certStore = CertificateStore.getInstance();
    // A managed certificate store locks the crash-report choice; updateCheckboxes repeats this
    // check so that setEnabled(true) cannot re-enable the checkbox.
    if (certStore.isManaged()) {
      crashReportCheckbox.setEnabled(false);
    }

    usageStatsCheckbox = createUsageStatsCheckbox(parent);
    usageStatsCheckbox.setSelected(true);

    gravatarCheckbox = new CheckBox("Use gravatar.com to show images for the users", parent);
    Button clearCacheButton = null;
    if (repository != null) {
      final AbstractAction clearCacheAction = new ClearCacheAction(this, "Clear Cache");
      // The first update sets the action's enabled state from the checkbox's current selection;
      // the listener below repeats it on each change.
      clearCacheAction.update();

      gravatarCheckbox.addChangeListener(e -> clearCacheAction.update());

      clearCacheButton = ButtonFactory.create(clearCacheAction, parent);
    }

    final LayoutBuilder layout = LayoutBuilder.create(parent);
    layout.nextIndex();

    layout.newRow();

    {
      layout.newRow();
      layout.add(crashReportCheckbox, layout.row(), 0, 1, 3);
      {
        // The sample-footprint note is shown only on the full page, not in setup mode.
        if (!setupOnly) {
          final LayoutBuilder subLayout = LayoutBuilder.create(parent);
          subLayout.row();
          subLayout.beginGroup();
          subLayout.add(LabelFactory.createLabel(
              "A sample 'crash footprint' can be found in the "
                + "[https://docs.vendor.example/Latest/Bug-Reports.html documentation]."
              , ThreadChecker.getTheme().getDefaultFont(), 600, parent, new DialogAction()),
            0, subLayout.nextIndex()
          );
          layout.newRow();
          layout.add(subLayout, layout.row(), 0);
        }
      }
      layout.newRow();

      layout.add(usageStatsCheckbox, layout.row(), 0, 1, 3);
      // The sent-file path comes from the store passed to the constructor, not from the one later
      // given to loadSettings or saveSettings.
      if (!setupOnly) {
        final LayoutBuilder subLayout = LayoutBuilder.create(parent);
        subLayout.row();
        subLayout.beginGroup();
        subLayout.add(LabelFactory.createLabel("This file will be sent as is: " +
            PathUtil.toDisplayString(MessageBundle.getSentFile(settings)),
          ThreadChecker.getTheme().getDefaultFont(), parent),
          0, subLayout.nextIndex()
        );
        layout.newRow();
        layout.add(subLayout, layout.row(), 0, 1, 3);
      }
      layout.newRow();

      // In setup mode the setup level is chosen, so the consent text is cut down to its privacy
      // sentence.
      layout.add(createConsentMessage(
          setupOnly ? CrashReportLevel.setup : CrashReportLevel.full, parent),
        layout.row(), 0,
        1, 3,
        Alignment.FILL, Alignment.FILL);

    }
    layout.newRow();

    layout.add(gravatarCheckbox, layout.row(), 0);
    // The button exists only when a repository was supplied, and it sits on the avatar checkbox's
    // row.
    if (clearCacheButton != null) {
      layout.add(clearCacheButton, layout.row(), 2);
    }

    return layout;
  }

  public void saveSettings(final SettingsStore settings) {
    // The avatar setting lives in a nested settings object, unlike the two flags below.
    settings.getAvatars().setEnabled(gravatarCheckbox.isSelected());
    settings.setCrashReports(crashReportCheckbox.isSelected());
    settings.setUsageStats(usageStatsCheckbox.isSelected());
  }

  public void loadSettings(final SettingsStore settings) {
    gravatarCheckbox.setSelected(settings.getAvatars().isEnabled());
    crashReportCheckbox.setSelected(settings.isCrashReports());
    usageStatsCheckbox.setSelected(settings.isUsageStats());
  }

  /**
   * Requires buildPage to have run, since updateCheckboxes touches every checkbox.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    updateCheckboxes();
  }

  private void updateCheckboxes() {
    // Even when the page is enabled, crash reports stay disabled under a managed certificate
    // store.
    crashReportCheckbox.setEnabled(enabled && !CertificateStore.getInstance().isManaged());
    gravatarCheckbox.setEnabled(enabled);
    usageStatsCheckbox.setEnabled(enabled);
  }
}
