package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JenkinsStatusEntry implements StatusEntry {

    JenkinsStatusEntry(JenkinsStatusProvider provider, JenkinsBuild build) {
        this.provider = provider;
        this.build = build;
    }

    @Override
    @NotNull
    public String getContext() {
        String string = this.build.getName();
        return string;
    }

    @Override
    @NotNull
    public String getDescription() {
        String string = String.valueOf(this.build.getNumber());
        return string;
    }

    @Override
    @NotNull
    public Ref2 getCommitId() {
        Ref2 commitId = this.build.getCommit();
        return commitId;
    }

    @Override
    @Nullable
    public ObjectKey getTargetUrl() {
        return this.build.getUrl();
    }

    @Override
    @NotNull
    public StatusState getState() {
        StatusState state = JenkinsStatusProvider.toStatusState(this.build.getResult());
        return state;
    }

    @Override
    @Nullable
    public Date getCreatedAt() {
        return this.build.getTimestamp();
    }

    @Override
    @NotNull
    public String getDetails() {
        String string = this.build.getDescription();
        return string;
    }

    final JenkinsBuild build;
    final JenkinsStatusProvider provider;
}
