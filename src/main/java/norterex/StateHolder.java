package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model state a {@link GraphModel} shows and the refresh target it works towards; the model synchronizes on it.
 */
final class StateHolder {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.std.model.state");

  @NotNull private ModelState state;
  @NotNull private RefreshTarget target;
  private int lastTargetId;

  StateHolder(@NotNull ModelState state, @NotNull RefreshTarget target) {
    this.state = state;
    this.target = target;
    lastTargetId = target.id;
  }

  @NotNull
  ModelState getState() {
    return state;
  }

  @NotNull
  GraphState getModel() {
    return state.model;
  }

  @NotNull
  RefreshTarget getTarget() {
    return target;
  }

  int nextTargetId() {
    return ++lastTargetId;
  }

  /**
   * @param state  the new state, null to keep the current one
   * @param target the new target, null to keep the current one
   */
  void update(@Nullable ModelState state, @Nullable RefreshTarget target, @NotNull String reason) {
    if (state != null) {
      this.state = state;
    }
    if (target != null) {
      this.target = target;
    }
    LOG.debug("state " + this.state.model + ", target " + this.target + ": " + reason);
  }
}
