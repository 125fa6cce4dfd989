package norterex;

import java.util.Set;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

/**
 * Loads the model of a {@link GraphModel} the first time: finds the repository, starts monitoring its files and
 * refreshes the model; in the UI thread hands the model to the listeners, then to the callback with the window's
 * context.
 */
final class ModelInitializer implements Runnable {
  @NotNull private final GraphModel graphModel;
  @NotNull private final Dispatcher dispatcher;
  @NotNull private final BiConsumer callback;

  ModelInitializer(@NotNull GraphModel graphModel, @NotNull Dispatcher dispatcher, @NotNull BiConsumer callback) {
    this.graphModel = graphModel;
    this.dispatcher = dispatcher;
    this.callback = callback;
  }

  @Override
  public void run() {
    final ProcessContext context = dispatcher.getUiContext();
    try {
      final RepositoryLocation root;
      synchronized (graphModel.state) {
        final ModelState state = graphModel.state.getState();
        root = RepositoryLocation.detect(state.model.getLocation(), ConfigScope2.DEFAULT, true);
        graphModel.state.update(ModelState.of(state.model, state.roots), null, "initialize");
      }
      graphModel.startFileMonitoring(root);
      final GuiUpdate update = graphModel.refreshAndResumeMonitoring(root, Set.of(), true, null, null, context);
      if (update != null) {
        ThreadChecker.runInUi(() -> {
          update.apply(context);
          callback.accept(graphModel.getModel(), context);
        }, null);
      }
    }
    catch (RepoException | RuntimeException e) {
      GraphModel.LOG.error("Loading the model failed", e);
    }
  }
}
