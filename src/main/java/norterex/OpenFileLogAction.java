/*
 * Menu action that runs the investigation for the target's file at its commit. It reaches the
 * window's controller through the menu factory and sends output to a new sink for that window.
 */
package norterex;

class OpenFileLogAction extends MenuAction {

  final LogTarget log;
  final InvestigateEnvironment environment;
  final InvestigateMenuFactory menuFactory;

  OpenFileLogAction(InvestigateMenuFactory menuFactory, String name,
      LogTarget log, InvestigateEnvironment environment) {
    super(name);

    this.menuFactory = menuFactory;
    this.log = log;
    this.environment = environment;
  }

  @Override
  protected void perform() {
    InvestigateAction.runInvestigate(log.getFile(),
        log.getCommit(), menuFactory.window.investigateController,
        environment, new WindowOutputSink(menuFactory.window, menuFactory.window.investigateController.getOwner()));
  }
}
