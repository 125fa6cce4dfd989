package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Runs one refresher after a model refresh with files, then in the UI thread shows the model it made and goes on with
 * the next refreshers (all of them again, in a new round, when the refresher asks for it). Once another model has
 * replaced the one it refreshes, before it runs or meanwhile, the refreshers run again, in a new round, on the model
 * that replaced it.
 */
final class DependentRefreshCommand implements Runnable {
  @NotNull private final GraphModel graphModel;
  @NotNull private final List<String> toRun;
  private final int iteration;
  @NotNull private final IRefresher refresher;
  @NotNull private final GraphState model;
  @NotNull private final Object baseState;
  @NotNull private final List refreshers;

  DependentRefreshCommand(@NotNull GraphModel graphModel, @NotNull List<String> toRun, int iteration, @NotNull IRefresher refresher, @NotNull GraphState model,
                          @NotNull Object baseState, @NotNull List refreshers) {
    this.graphModel = graphModel;
    this.toRun = toRun;
    this.iteration = iteration;
    this.refresher = refresher;
    this.model = model;
    this.baseState = baseState;
    this.refreshers = refreshers;
  }

  @Override
  public void run() {
    final Cancellation cancellation = () -> graphModel.getModel() != model;
    if (cancellation.isCancelled()) {
      ThreadChecker.runInUi(() -> graphModel.refreshDependents(graphModel.getModel(), refreshers, iteration + 1), null);
      return;
    }
    Pair result;
    try {
      result = refresher.refresh(model, baseState, new RefreshOptions(), cancellation);
    }
    catch (RepoException e) {
      GraphModel.LOG.warn("Refreshing " + refresher.getName() + " failed: " + e.getMessage());
      result = null;
    }
    final Pair refreshed = result;
    ThreadChecker.runInUi(() -> apply(refreshed), null);
  }

  private void apply(Pair result) {
    final List rest = refreshers.subList(1, refreshers.size());
    if (result == null) {
      graphModel.refreshDependents(model, rest, iteration);
      return;
    }
    final GraphState newModel = (GraphState)result.first;
    final GraphState current;
    synchronized (graphModel.state) {
      current = graphModel.state.getModel();
      if (current == model) {
        graphModel.state.update(ModelState.of(newModel, graphModel.state.getState().roots), null, "refreshed " + refresher.getName());
      }
    }
    if (current != model) {
      // a refresh the refresher's own changes started (a fetch moves refs) must not lose them: again on its model
      GraphModel.LOG.debug("Dropping " + refresher.getName() + " of the replaced model " + model + " (" + toRun + "), running it on " + current);
      graphModel.refreshDependents(current, refreshers, iteration + 1);
      return;
    }
    graphModel.notifyListeners(newModel, Revelation.NONE, true, false);
    if (Boolean.TRUE.equals(result.second)) {
      graphModel.refreshDependents(newModel, refreshers, iteration + 1);
    }
    else {
      graphModel.refreshDependents(newModel, rest, iteration);
    }
  }
}
