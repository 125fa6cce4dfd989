package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * An action of a view, enabled and performed for the view's presentation context.
 */
public abstract class PresentationAction extends AbstractAction {

  /**
   * The context of the view the action belongs to.
   */
  protected final PresentationContext window;

  protected PresentationAction(@NotNull PresentationContext context, @NotNull ThemeManager themeManager, @NotNull LocaleManager localeManager) {
    this.window = context;
  }

  protected abstract boolean isEnabledFor(@NotNull ActionContext context);

  protected abstract boolean isVisibleFor(@NotNull Object context);

  protected abstract void performFor(@NotNull Object context);

  /**
   * Enables the action if it is visible and enabled for the context; the view calls it when its selection changes.
   */
  public final void updateState() {
    setEnabled(isVisibleFor(window) && isEnabledFor(window));
  }

  @Override
  protected void perform() {
    performFor(window);
  }
}
