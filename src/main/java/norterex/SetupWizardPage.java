/*
 * A wizard step with a title that adds itself to its wizard when created and reaches the wizard's
 * process context through it.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public abstract class SetupWizardPage extends WizardStep {

  private final String title;
  private final AbstractWizardDialog wizard;

  protected SetupWizardPage(@NotNull String title, @NotNull AbstractWizardDialog wizard) {
    this.title = title;
    this.wizard = wizard;
    // The page is added while its superclass constructor runs, before any subclass fields are set.
    wizard.addPage(this);
  }

  @NotNull
  public String getTitle() {
    return title;
  }

  @NotNull
  public AbstractWizardDialog getWizard() {
    return wizard;
  }

  @NotNull
  protected ProcessContext getDialogContext() {
    return wizard.getProcessContext();
  }
}
