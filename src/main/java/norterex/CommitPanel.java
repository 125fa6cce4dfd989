package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/**
 * The work-tree mode's commit message, with what the commit is to contain and whether it amends the last one; the window
 * keeps what is typed. It waits while the view is busy.
 */
final class CommitPanel extends ViewPanel {
  @NotNull private final Composite composite;
  @NotNull private final Label content;
  @NotNull private final Text message;
  @NotNull private final Button amend;
  @NotNull private final ViewAction busy;

  CommitPanel(@NotNull com.syntevo.norterex.AppContext appContext, @NotNull ViewState viewState, @NotNull HistoryPanel historyPanel,
              @NotNull ViewAction busy, @NotNull ProcessContext processContext, @NotNull Composite parent) {
    this.busy = busy;
    composite = new Composite(parent, SWT.NONE);
    composite.setLayout(new GridLayout(1, false));
    content = new Label(composite, SWT.NONE);
    content.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    message = new Text(composite, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
    message.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    amend = new Button(composite, SWT.CHECK);
    amend.setText("Amend last commit");
    message.addListener(SWT.Modify, event -> viewState.setPanelState(new PanelState(message.getText(), amend.getSelection())));
    amend.addListener(SWT.Selection, event -> viewState.setPanelState(new PanelState(message.getText(), amend.getSelection())));
  }

  /**
   * Shows what the commit is to contain: the files chosen in the work tree, else all its changes.
   */
  void setContent(@NotNull WorkTreeContent workTreeContent) {
    final CommitInfo commit = workTreeContent.commit();
    final int files = !workTreeContent.selectedFiles().isEmpty() ? workTreeContent.selectedFiles().size() : commit != null ? commit.getFileStatuses().size() : 0;
    content.setText(files == 1 ? "1 file to commit" : files + " files to commit");
    message.setEditable(!busy.isBusy());
  }

  void setState(@NotNull String text, boolean amendLast) {
    if (!message.getText().equals(text)) {
      message.setText(text);
    }
    amend.setSelection(amendLast);
  }

  @NotNull
  @Override
  Control getMenuControl() {
    return message;
  }

  @NotNull
  @Override
  public Control getControl() {
    return composite;
  }

  @Override
  public void setFocus() {
    message.setFocus();
  }
}
