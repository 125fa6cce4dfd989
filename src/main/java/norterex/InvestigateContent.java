/*
 * Registers the investigate window's toolbar actions and keeps its text components in step with
 * the stored text-component preferences. The constructor gives both log actions one shared output
 * sink, adds the license actions outside embedded mode, and subscribes a listener to a settings
 * key. dispose must be called to remove that subscription.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class InvestigateContent extends ActionContent {

  private final SettingsNotifier settingsListener;
  private final SettingsListener textComponentsListener;

  public InvestigateContent(@NotNull InvestigateActions toolbarActionCapsule, @NotNull UiContext context,
      @NotNull InvestigateWindow window, @NotNull InvestigateController controller,
      @NotNull InvestigateContext globalContext, @NotNull InvestigateEnvironment environment) {
    super(null, toolbarActionCapsule, context, controller, window, globalContext);
    // One sink serves both log actions, so their output goes to the same window and owner.
    WindowOutputSink outputSink = new WindowOutputSink(window, controller.getOwner());
    registerAction(InvestigateActions.FILE_LOG, new InvestigateAction(controller, environment, outputSink, true));
    registerAction(InvestigateActions.REPOSITORY_LOG, new InvestigateAction(controller, environment, outputSink, false));

    // In embedded mode the license and license-agreement actions are never registered.
    if (!PlatformFlags.isEmbedded()) {
      registerAction(CommonActionIds.LICENSE,
          new LicenseAction(globalContext.getLicenseManagerInstance(), controller.getOwner()));
      registerAction(CommonActionIds.LICENSE_AGREEMENT, new OpenUrlAction("License Agreement",
          "https://www.vendor.example/deepgit/license.html", "Open Browser", controller.getOwner()));
    }

    textComponentsListener = ids -> {
        // A settings change can arrive after either control is disposed. The change is then
        // dropped rather than applied to disposed widgets.
        if (controller.getFirstControl().isDisposed() || controller.getSecondControl().isDisposed()) {
          return;
        }
        controller.getTextComponents().apply(globalContext.getTextComponentSettings().get());
    };

    settingsListener = environment.getSettingsNotifier();
    settingsListener.addListener("settings.preferences.textcomponents", textComponentsListener);
  }

  public void dispose() {
    settingsListener.removeListener(textComponentsListener);
  }
}
