/*
 * Action that passes its process context to a git executable runner when performed, with null as
 * the runner's first argument. The static factory labels the action with the shared preference
 * title and description. Calling the constructor directly leaves that text unset.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class GitExecutableTask extends AbstractAction {

  private final GitExecutableRunner chooser;
  private final ProcessContext context;

  public static AbstractAction create(final GitExecutableRunner chooser, final ProcessContext context) {
    final GitExecutableTask result = new GitExecutableTask(chooser, context);
    result.setText(PreferenceStrings.getTitle());
    result.setDescription(PreferenceStrings.getDescription());
    return result;
  }

  public GitExecutableTask(@NotNull GitExecutableRunner chooser, @NotNull ProcessContext context) {
    this.chooser = chooser;
    this.context = context;
  }

  @Override
  protected void perform() {
    chooser.run(null, context);
  }
}
