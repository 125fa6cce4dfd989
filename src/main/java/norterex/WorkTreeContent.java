package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the work tree's file list shows and selects: the commit (the work tree as the commit to come) and the chosen files.
 */
public record WorkTreeContent(@Nullable CommitInfo commit, @NotNull List<FilePathSpec> selectedFiles) {
}
