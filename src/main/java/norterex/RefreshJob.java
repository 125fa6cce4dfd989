package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A model refresh the user asked for, run by the window's task runner outside the command queue: resumes the file
 * monitor, refreshes the model for the target with the changes the monitor collected meanwhile and hands the model to
 * the view in the UI thread.
 */
final class RefreshJob implements Runnable {
  @NotNull private final GraphModel graphModel;
  @NotNull private final Dispatcher dispatcher;
  @NotNull private final RefreshTarget target;

  RefreshJob(@NotNull GraphModel graphModel, @NotNull Dispatcher dispatcher, @NotNull RefreshTarget target) {
    this.graphModel = graphModel;
    this.dispatcher = dispatcher;
    this.target = target;
  }

  @Override
  public void run() {
    new RefreshCommand(graphModel, target, dispatcher.getUiContext()).run();
  }
}
