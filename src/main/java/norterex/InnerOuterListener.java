package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the inner or the outer of two nested repositories, as the user answered.
 */
final class InnerOuterListener extends ChoiceListener {

  private final AddRepositoryOperation operation;
  private final Path inner;
  private final Path outer;

  InnerOuterListener(@NotNull AddRepositoryOperation operation, @NotNull Path inner, @NotNull Path outer) {
    this.operation = operation;
    this.inner = inner;
    this.outer = outer;
  }

  @Override
  protected void accept() {
    operation.finishOpen(inner, false);
  }

  @Override
  protected void decline() {
    operation.finishOpen(outer, false);
  }
}
