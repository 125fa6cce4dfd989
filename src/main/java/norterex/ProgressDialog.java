/*
 * Shows a task's progress in a small window. open builds a shell with a label and a progress bar
 * on the UI thread, and the sink from getMessages forwards text and progress to them. Calls
 * through the sink may come from any thread, since each update is posted to the UI thread with
 * ThreadChecker.runInUi.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A window showing the progress and the last message of a background task; it is also where the task writes them.
 */
public final class ProgressDialog implements MessageSource {

   private final String title;
   /**
    * Null until open runs, so open must come before any update or close; later calls only read it.
    */
   private Shell shell;
   private Label text;
   private ProgressBar bar;

   public ProgressDialog(@NotNull String title) {
      this.title = title;
   }

   void open() {
      ThreadChecker.checkUiThread();
      shell = new Shell(ThreadChecker.getDisplay(), SWT.DIALOG_TRIM);
      shell.setText(title);
      shell.setLayout(new GridLayout(1, false));
      text = new Label(shell, SWT.NONE);
      text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      bar = new ProgressBar(shell, SWT.HORIZONTAL);
      // The fixed 400-pixel width hint gives the bar its width, because pack sizes the shell from
      // its children.
      bar.setLayoutData(new GridData(400, SWT.DEFAULT));
      shell.pack();
      shell.open();
   }

   void close() {
      ThreadChecker.runInUi(() -> shell.dispose(), shell);
   }

   @NotNull
   @Override
   public MessageSink getMessages() {
      // Each call returns a new sink, and all of them write to the same widgets. The sink's close
      // does nothing, so the window stays open until close is called on the dialog.
      return new MessageSink() {
         @Override
         public void print(@NotNull String message) {
            show(message);
         }

         @Override
         public void close() {
         }

         @Override
         public void setProgress(long progress, long total) {
            ProgressDialog.this.setProgress(progress, total);
         }

         @Override
         public void setText(@Nullable String line) {
            show(line);
         }
      };
   }

   @NotNull
   @Override
   public ProgressMonitor createMonitor() {
      // The sink doubles as the monitor, so text and progress from either one reach the same
      // widgets.
      return getMessages();
   }

   private void show(@Nullable String line) {
      ThreadChecker.runInUi(() -> text.setText(line != null ? line : ""), shell);
   }

   private void setProgress(long progress, long total) {
      ThreadChecker.runInUi(() -> {
         // The maximum is at least 1, so a total of 0 still gives the bar a valid range.
         bar.setMaximum((int)Math.max(1, total));
         bar.setSelection((int)progress);
      }, shell);
   }
}
