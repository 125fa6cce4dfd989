/*
 * Menu action that runs the investigation at the target's commit. It uses the target's file when
 * fileLog is set and the repository root otherwise, and writes to a new window sink.
 */
package norterex;

class OpenLogAction extends MenuAction {

  final boolean fileLog;
  final LogTarget log;
  final InvestigateWindow window;

  OpenLogAction(InvestigateWindow window, String name, boolean fileLog,
      LogTarget log) {
    super(name);

    this.window = window;
    this.fileLog = fileLog;
    this.log = log;
  }

  @Override
  protected void perform() {
    InvestigateAction.runInvestigate(fileLog ? log.getFile() : FilePathSpec.ROOT,
        log.getCommit(), window.investigateController, window.environment,
        new WindowOutputSink(window, window.investigateController.getOwner()));
  }
}
