/*
 * A Task whose execute only runs the given Runnable; node and both flags go to the Task
 * constructor, and owner is just stored.
 */
package norterex;

class RunnableAction extends Task
{
  final Runnable action;
  final ProgressOwner owner;

  RunnableAction(final ProgressOwner owner, final int node, final boolean progressKind, final boolean parent, final Runnable action) {
    super(node, progressKind, parent);
    this.owner = owner;
    this.action = action;
  }

  @Override
  protected void execute() {
    action.run();
  }
}
