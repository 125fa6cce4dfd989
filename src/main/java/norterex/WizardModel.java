package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What a wizard's pages fill in, and what it does with it: which page follows a checked one, and the work on Finish.
 */
public abstract class WizardModel {

  private final String title;
  private final ProcessContext processContext;

  protected WizardModel(@NotNull String title, @NotNull ProcessContext processContext) {
    this.title = title;
    this.processContext = processContext;
  }

  @NotNull
  public String getTitle() {
    return title;
  }

  @NotNull
  public ProcessContext getProcessContext() {
    return processContext;
  }

  /**
   * The page's input was checked and gave this result: the next page shows.
   */
  protected abstract void proceed(@NotNull WizardPage page, @NotNull Object result);

  /**
   * Finish on the last page; the model closes it when the work is done.
   */
  protected abstract void finish(@NotNull WizardPage page);
}
