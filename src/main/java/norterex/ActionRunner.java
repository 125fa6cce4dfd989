package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * An operation on a hosted repository of a repository window (a comment on a pull request's line).
 */
public interface ActionRunner {
	void run(@NotNull ContentSource source, @NotNull AbstractSourceRef repo, @NotNull OperationContext ctx, @NotNull CommandContext taskContext,
	         @NotNull CommandOptions qo, @NotNull CommandLog log, @NotNull ProgressMonitor monitor, @NotNull LineListener listener,
	         @NotNull ProcessContext pk) throws IOException, RepoException;
}
