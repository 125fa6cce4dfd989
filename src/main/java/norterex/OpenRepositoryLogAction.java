/*
 * Menu action that runs the investigation on the repository root at the target's commit, ignoring
 * the target's file. It reaches the controller through the menu factory's window and writes to a
 * new window sink.
 */
package norterex;

class OpenRepositoryLogAction extends MenuAction {

  final LogTarget log;
  final InvestigateEnvironment environment;
  final InvestigateMenuFactory menuFactory;

  OpenRepositoryLogAction(InvestigateMenuFactory menuFactory, String name,
      LogTarget log, InvestigateEnvironment environment) {
    super(name);

    this.menuFactory = menuFactory;
    this.log = log;
    this.environment = environment;
  }

  @Override
  protected void perform() {
    InvestigateAction.runInvestigate(FilePathSpec.ROOT,
        log.getCommit(), menuFactory.window.investigateController,
        environment, new WindowOutputSink(menuFactory.window, menuFactory.window.investigateController.getOwner()));
  }
}
