/*
 * Dialog that shows the output of the latest command and lets the user choose whether it opens on
 * its own after a failed command. The text is filled from OutputModel through a callback and
 * re-filled by an OutputRefresher task, scheduled on the UI thread by createRefreshAction. The
 * checkbox reads and writes the "std.output.showForFailedCommand" setting, defaulting to true,
 * which showForFailedCommand also reads.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

final class OutputPanel extends AbstractWindow {
   private final OutputModel output;
   private final UiTheme styles;
   private final SettingsStore prefs;
   private final Task refresher;
   StyledText outputText;

   public static boolean showForFailedCommand(@NotNull SettingsStore properties) {
      return properties.getBoolean("std.output.showForFailedCommand", true);
   }

   public OutputPanel(@NotNull OutputModel model, @NotNull AppContext component, @NotNull ProcessContext client) {
      super(SWT.SHEET | SWT.DIALOG_TRIM | SWT.RESIZE, "sgOutput", client);
      this.output = model;
      this.styles = component.getTheme();
      this.prefs = component.getSettings();
      // The refresher is built once with this window and the model, so scheduled refreshes redraw
      // this panel's text.
      this.refresher = new OutputRefresher(this, 300, false, false, model);
      this.setDecoration(ThemeComponent.windowTitle, DecorationMode.remove);
      this.setTitle("Output");
      // Window size and position are stored under "std.output" in the window settings store.
      this.setStateKey("std.output", component.getWindowSettings().getStore());
   }

   @Override
   protected void createContents(@NotNull Shell window) {
      Composite parent = CompositeUtils.createComposite(window);
      DialogLayout.layout(this.buildContent(parent), this.buildButtons(parent), parent);
   }

   public Runnable createRefreshAction() {
      // The returned action may be called from any thread; it moves to the UI thread before
      // scheduling a refresh.
      return () -> ThreadChecker.runInUi(() -> this.refresher.schedule(), this);
   }

   @NotNull
   private Control buildContent(@NotNull Composite parent) {
      int outerMargins = Metrics.getOuterMargin(parent);
      Composite content = CompositeUtils.createComposite(parent);
      Control outputFile = this.output.getFileLabel().createControl(content);
      Control description = LabelFactory.createLabel("Review the output of the latest command.", ThreadChecker.getTheme().getHintFont(), content);
      // The styled text pulls its content from the model through fillText rather than holding it
      // here.
      this.outputText = OutputTextFactory.create(outerMargins, this.styles, content, (Consumer<StyledText>) styledText -> this.output.fillText(styledText));
      LayoutBuilder gb = LayoutBuilder.create(content);
      gb.addColumn();
      gb.addSpacing();
      // Three columns: the file label, a spacing column, then a growing column for the
      // description.
      gb.addGrowingColumn();
      gb.add(outputFile, gb.newRow(), 0);
      gb.add(description, gb.row(), 2, Alignment.FILL, Alignment.BEGIN);
      gb.addGrowingRow();
      // The output text spans all three columns on a growing row, so it takes all extra space.
      gb.add(this.outputText, gb.newRow(), 0, 1, 3, Alignment.FILL, Alignment.FILL);
      return content;
   }

   private Control buildButtons(Composite parent) {
      ButtonBar builder = new ButtonBar(parent);
      Button chAutoShow = builder.addCheckBox("Show automatically for failed command");
      chAutoShow.setSelection(showForFailedCommand(this.prefs));
      chAutoShow.addListener(
         13, event -> this.prefs.setBoolean("std.output.showForFailedCommand", chAutoShow.getSelection())
      );
      this.setCancelButton(builder.addButton(new DialogAction(this, Labels.getClose(), -1), ButtonRole.CANCEL));
      return builder.getControl();
   }
}
