package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The outcome of a model refresh: what hands the new model to the view, null when the refresh was dropped.
 */
final class RefreshOutcome {
  @Nullable final GuiUpdate guiUpdate;

  RefreshOutcome(@Nullable GraphState model, @Nullable GuiUpdate guiUpdate) {
    this.guiUpdate = guiUpdate;
  }
}
