/*
 * Keeps editors and checkers in two parallel lists, so editor i is always checked by checker i.
 * Registering adds Modify and Selection listeners that call check. check sends the result of
 * findProblem to the sink given at construction.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The checked inputs of a dialog: after each change it checks the enabled ones and reports the first problem, or null.
 */
public final class EditorRegistry {

  private final List<EditorControl> editors = new ArrayList<>();
  private final List<EditorChecker> checkers = new ArrayList<>();
  private final Consumer<String> problemSink;

  EditorRegistry(@NotNull Consumer<String> problemSink) {
    this.problemSink = problemSink;
  }

  public void registerCheckingEditor(@NotNull EditorControl editor, @NotNull EditorChecker checker) {
    editors.add(editor);
    checkers.add(checker);
    editor.getControl().addListener(SWT.Modify, event -> check());
    editor.getControl().addListener(SWT.Selection, event -> check());
  }

  void check() {
    problemSink.accept(findProblem());
  }

  @Nullable
  private String findProblem() {
    // Editors are checked in registration order, so an earlier editor's message wins. Disabled
    // editors are skipped, and null means every enabled editor passed.
    for (int i = 0; i < editors.size(); i++) {
      if (!editors.get(i).getControl().isEnabled()) {
        continue;
      }
      try {
        checkers.get(i).checkEditor(editors.get(i));
      }
      catch (ValidationException e) {
        return e.getMessage();
      }
    }
    return null;
  }
}
