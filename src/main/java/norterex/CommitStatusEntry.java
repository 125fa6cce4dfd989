/*
 * Adapts a WorkflowRun to StatusEntry by forwarding each getter to the run it wraps.
 */
package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A GitHub Actions run of a branch as a CI status: the workflow, the run's number, the commit it ran for.
 */
class CommitStatusEntry implements StatusEntry {

    CommitStatusEntry(@NotNull WorkflowRun run) {
        this.run = run;
    }

    @Override
    @NotNull
    public String getContext() {
        return this.run.getWorkflowName();
    }

    @Override
    @NotNull
    public String getDescription() {
        return this.run.getNumber();
    }

    @Override
    @NotNull
    public Ref2 getCommitId() {
        return this.run.getRef();
    }

    @Override
    @Nullable
    public ObjectKey getTargetUrl() {
        return this.run.getCommit();
    }

    @Override
    @NotNull
    public StatusState getState() {
        // The run's own status is mapped to the shared StatusState values by CommitStatusProvider.
        return CommitStatusProvider.toStatusState(this.run.getStatus());
    }

    @Override
    @Nullable
    public Date getCreatedAt() {
        // Uses the run's finish time as the entry's time; it may be null.
        return this.run.getFinished();
    }

    @Override
    @NotNull
    public String getDetails() {
        return this.run.getWebUrl();
    }

    @NotNull
    final WorkflowRun run;
}
