package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What an edit of a history runs with: where its output goes, the repository, who takes its failure, its settings.
 */
public record EditContext(@Nullable OutputSink output, @NotNull Repository repository, @Nullable ResultSink errorHandler, @NotNull EditSettings settings,
                          @NotNull ProcessContext progress) {

  @NotNull
  public static EditContext create(@Nullable OutputSink output, @NotNull Repository repository, @Nullable ResultSink errorHandler, @NotNull EditSettings settings,
                                   @NotNull ProcessContext progress) {
    return new EditContext(output, repository, errorHandler, settings, progress);
  }
}
