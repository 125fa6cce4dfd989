package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What an Investigate window shows: the position in the blame it has loaded; "blame-position-changed" is fired when
 * it changes.
 */
public final class InvestigateModel {

  public static final String POSITION_CHANGED = "blame-position-changed";

  private final Notifier events = new Notifier();
  @Nullable
  private BlameSelection selection;

  @Nullable
  public BlameSelection getSelection() {
    return selection;
  }

  void setSelection(@NotNull BlameSelection selection) {
    ThreadChecker.checkUiThread();
    this.selection = selection;
    events.fire(POSITION_CHANGED);
  }

  @NotNull
  public Notifier getEvents() {
    return events;
  }
}
