package norterex;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TeamCityStatusEntry implements StatusEntry {

    TeamCityStatusEntry(TeamCityStatusProvider provider, TeamCityBuild build) {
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
        String string = this.build.getStatusText();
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
        StatusState state = TeamCityStatusProvider.toStatusState(this.build.getStatus());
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
        String string = this.build.getDetails();
        return string;
    }

    final TeamCityBuild build;
    final TeamCityStatusProvider provider;
}
