/*
 * The action the author dialog is opened with. Its execute reads the chosen name and e-mail back
 * from that dialog and submits an author-change task for the stored commit to the context's task
 * runner, under the task name "Edit Author".
 */
package norterex;

class EditAuthorAction extends BaseCommand {

  final EditAuthorDialog dialog;

  final CommandContext   context;
  final CommitSelection  commit;
  final CommitSource     commitSource;
  final CommandServices  services;

  EditAuthorAction(final EditAuthorDialog dialog,
                   final CommandContext context,
                   final CommitSelection commit,
                   final CommitSource commitSource,
                   final CommandServices services) {
    this.dialog = dialog;
    this.context = context;
    this.commit = commit;
    this.commitSource = commitSource;
    this.services = services;
  }

  @Override
  protected void execute() {
    // The pair holds the name first and the e-mail second; both are cast to String for the task.
    final Pair authorResult = this.dialog.getAuthor();
    final AuthorChangeTask task =
        new AuthorChangeTask(this.commit.getRepository(), this.commit,
                                          (String)authorResult.first, (String)authorResult.second, this.commitSource,
                                          this.services.getConfig().getFormatter(), this.context.getProcessContext());
    this.context.getTaskRunner().submit(task, new TaskName("Edit Author"));
  }

}
