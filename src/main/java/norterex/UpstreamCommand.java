package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sets or removes the upstream of a local branch with {@code git branch}.
 */
public final class UpstreamCommand extends GitCommand {

    public UpstreamCommand(@NotNull CommandContext context, @NotNull ProcessRunner runner) {
        super(context, runner);
    }

    /**
     * @param commit the commit the branch was seen at
     */
    public void setUpstream(@NotNull String branch, @Nullable ObjectKey commit, @NotNull String upstream) throws GitException {
        run(ProcessContext2.of("branch", "--set-upstream-to=" + upstream, branch));
    }

    public void unsetUpstream(@NotNull String branch) throws GitException {
        run(ProcessContext2.of("branch", "--unset-upstream", branch));
    }

    private void run(@NotNull ProcessContext2 command) throws GitException {
        try {
            execute(command, ProgressListener.NONE);
        }
        catch (RepoException e) {
            throw new GitException(e);
        }
    }
}
