/*
 * Collects the output of git commands as lines, each with a style: bold for the command, italic
 * for info, normal, or the ERROR marker. After each change it runs onChange, and fillText renders
 * the lines into a StyledText. The lists and workTree are guarded by the model's monitor, while
 * the listener always runs outside it. FileLabel shows the work tree of the last command at the
 * moment its control is made.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OutputModel implements CommandListener {
   /**
    * A style value that marks error lines; fillText colours them red instead of setting a font
    * style.
    */
   private static final int ERROR = -1;
   private final List<String> lines = new ArrayList<>();
   /**
    * Kept parallel to lines: index i holds the style of line i, and both lists change under the
    * same lock.
    */
   private final List<Integer> styles = new ArrayList<>();
   private Path workTree;
   private Runnable onChange = () -> {};

   public synchronized void setOnChange(@NotNull Runnable onChange) {
      this.onChange = onChange;
   }

   /**
    * Starts the output of a new command: the calls before it are forgotten.
    */
   public void startCommand() {
      synchronized (this) {
         lines.clear();
         styles.clear();
      }
      changed();
   }

   @Override
   public void showExecutedCommand(@Nullable Path workTree, @NotNull List args) {
      synchronized (this) {
         this.workTree = workTree;
      }
      // Example: args [status, -s] give the line "git status -s". startCommand clears the lines
      // but keeps the work tree.
      add("git " + String.join(" ", args), SWT.BOLD);
   }

   @Override
   public void onInfo(@NotNull String line) {
      add(line, SWT.ITALIC);
   }

   @Override
   public void addLine(@NotNull String line) {
      add(line, SWT.NORMAL);
   }

   @Override
   public void onError(@NotNull String line) {
      add(line, ERROR);
   }

   @Override
   public void onFinished() {
      // Adds no line; it only tells the listener that the command ended.
      changed();
   }

   @NotNull
   public FileLabel getFileLabel() {
      return new FileLabel();
   }

   public synchronized void fillText(@NotNull StyledText text) {
      final StringBuilder content = new StringBuilder();
      final List<StyleRange> ranges = new ArrayList<>();
      for (int i = 0; i < lines.size(); i++) {
         final StyleRange range = new StyleRange();
         // Offsets count the newline after each earlier line: lines "ab" and "c" give ranges (0,
         // 2) and (3, 1).
         range.start = content.length();
         range.length = lines.get(i).length();
         if (styles.get(i) == ERROR) {
            range.foreground = text.getDisplay().getSystemColor(SWT.COLOR_RED);
         }
         else {
            range.fontStyle = styles.get(i);
         }
         ranges.add(range);
         content.append(lines.get(i)).append('\n');
      }
      text.setText(content.toString());
      text.setStyleRanges(ranges.toArray(new StyleRange[0]));
   }

   private void add(@NotNull String line, int style) {
      synchronized (this) {
         lines.add(line);
         styles.add(style);
      }
      changed();
   }

   private void changed() {
      final Runnable listener;
      synchronized (this) {
         listener = onChange;
      }
      // The listener runs without the monitor held, so the lines may change again before it reads
      // them.
      listener.run();
   }

   public final class FileLabel {
      private FileLabel() {
      }

      @NotNull
      public Control createControl(@NotNull Composite parent) {
         final Label label = new Label(parent, SWT.NONE);
         synchronized (OutputModel.this) {
            // The text is read once, so the label does not follow later commands.
            label.setText(workTree != null ? workTree.toString() : "No command has been executed yet.");
         }
         return label;
      }
   }
}
