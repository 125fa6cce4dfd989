package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The outcome of a model refresh: the new model and what hands it to the view, both null when the refresh was dropped.
 */
final class RefreshOutcome {
  @Nullable final GraphState model;
  @Nullable final GuiUpdate guiUpdate;

  RefreshOutcome(@Nullable GraphState model, @Nullable GuiUpdate guiUpdate) {
    this.model = model;
    this.guiUpdate = guiUpdate;
  }
}
