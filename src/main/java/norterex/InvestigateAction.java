/*
 * A menu action that opens a log window either for the file behind the current blame selection or
 * for the repository root. The constructor subscribes to blame-position events so the action is
 * enabled only while a selection exists. perform reads the selection's log target and hands off to
 * runInvestigate, which builds a UiTaskContext on the environment's executor and asks the log
 * window opener to show the log for a FileLocation under the blame's root.
 */
package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class InvestigateAction extends MenuAction {

  private final InvestigateController controller;
  private final InvestigateEnvironment environment;
  private final OutputSink outputSink;
  private final boolean openLatest;

  public static void runInvestigate(@NotNull FilePathSpec selectedPath, @Nullable ObjectKey commit,
      InvestigateController controller, InvestigateEnvironment environment, OutputSink outputSink) {
    BlameSelection model = Preconditions
        .checkNotNull(controller.getModel().getSelection());

    // commit may be null; perform always passes null here.
    CommitFilter path = CommitFilter.of(commit);
    Executor executor = environment.getExecutor();

    UiTaskContext uiContext = new UiTaskContext(executor, MessageSink.DEFAULT,
        LineListener.NONE, outputSink);

    environment.getLogWindowOpener()
        .openLog(new FileLocation(model.getBlame().getRoot(),
            selectedPath), path, uiContext, outputSink);
  }

  public InvestigateAction(InvestigateController controller, InvestigateEnvironment environment,
      @NotNull OutputSink outputSink, boolean openLatest) {
    super();
    this.controller = controller;
    this.environment = environment;
    this.outputSink = outputSink;
    this.openLatest = openLatest;

    // Re-checks enablement whenever the blame position changes, and only for that event id.
    controller
        .getModel()
        .getEvents()
        .addListener(ids -> updateEnabled(), new String[]{"blame-position-changed"});
    // Sets the initial state, since no event has fired yet at construction.
    updateEnabled();
  }

  @Override
  protected void perform() {
    LogTarget log =
        Preconditions.checkNotNull(controller.getModel().getSelection())
            .getBlame().getLogTarget();

    // When openLatest is true the log targets the blamed file; otherwise FilePathSpec.ROOT widens
    // it to the whole root.
    runInvestigate(openLatest ? log.getFile() : FilePathSpec.ROOT, null,
        controller, environment, outputSink);
  }

  private void updateEnabled() {
    // Enabled only while a selection exists, which is what the checkNotNull calls in perform and
    // runInvestigate require.
    setEnabled(controller.getModel().getSelection() != null);
  }
}
