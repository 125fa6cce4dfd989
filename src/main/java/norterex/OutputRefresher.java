/*
 * A Task that, on each scheduled run, copies the output model's text into the panel's text widget.
 */
package norterex;

class OutputRefresher extends Task {
   final OutputModel output;
   final OutputPanel panel;

   OutputRefresher(OutputPanel panel, int delay, boolean repeating, boolean immediate, OutputModel output) {
      super(delay, repeating, immediate);
      this.panel = panel;
      this.output = output;
   }

   @Override
   protected void execute() {
      // Skips the run when the widget was never created or is already disposed, because writing to
      // a disposed SWT widget throws.
      if (this.panel.outputText != null && !this.panel.outputText.isDisposed()) {
         this.output.fillText(this.panel.outputText);
      }
   }
}
