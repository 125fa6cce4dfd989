package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * The repositories a path lies in, and the question whether to create one.
 */
final class NestedRepositories {

  private NestedRepositories() {
  }

  /**
   * @return the work trees at the path or above it, the innermost first
   */
  @NotNull
  static List<Path> find(@NotNull Path path, @NotNull RepositoryFactory factory) {
    final List<Path> repositories = new ArrayList<>();
    for (Path directory = path.toAbsolutePath().normalize(); directory != null; directory = directory.getParent()) {
      if (factory.isRepository(directory)) {
        repositories.add(directory);
      }
    }
    return repositories;
  }

  /**
   * Asks whether to create a repository at the path; runs create if so.
   */
  static void confirmCreate(@NotNull Path path, @NotNull Shell shell, @NotNull Runnable create) {
    final String[] names = path.toFile().list();
    final String content = names == null || names.length == 0 ? "The directory is empty or does not exist yet."
                           : "The directory already contains " + String.join(", ", Arrays.stream(names).sorted().limit(3).toList())
                             + (names.length > 3 ? " and " + (names.length - 3) + " more" : "") + "; the new repository leaves them untracked.";
    new QuestionDialog("sgOpenRepositoryCreate", shell.getText(), "Do you want to create a new repository at '" + PathUtil.toDisplayString(path) + "'?",
                       content, "Create", "Cancel", false, false, new ProcessContext() {
    }).open(new ChoiceListener() {
      @Override
      protected void accept() {
        create.run();
      }

      @Override
      protected void decline() {
      }
    });
  }
}
