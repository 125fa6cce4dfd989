/*
 * Adapts a ProcessCommand to the ProcessRunner interface, forwarding each call to the wrapped
 * command and holding no state of its own.
 */
package norterex;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ForwardingCommandRunner implements ProcessRunner {
	final ProcessCommand executor;

	ForwardingCommandRunner(ProcessCommand executor1) {
		this.executor = executor1;
	}

	@Override
	public @Nullable String getResult() throws CancelException, CommandAbortedException {
		return this.executor.getResult();
	}

	@Override
	public int execute(@NotNull ProcessContext2 ctx, @NotNull Path stageDirectory, @Nullable Consumer processAction, @NotNull OutputStream out, @NotNull OutputStream err, @NotNull InputStream in, boolean trace, @Nullable String command, @Nullable LineListener lineListener, @NotNull ProgressMonitor2 pm) throws RepoException {
		// Passes every argument through unchanged and in order, then adds Collections.emptyList()
		// as a final argument that the ProcessRunner signature has no slot for.
		return this.executor.execute(ctx, stageDirectory, processAction, out, err, in, trace, command, lineListener, pm, Collections.emptyList());
	}
}
