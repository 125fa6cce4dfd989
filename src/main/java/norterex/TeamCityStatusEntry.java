/*
 * Presents one TeamCity build as a StatusEntry by forwarding each getter to the build; the
 * description is the build's status text, and the state comes from TeamCityStatusProvider's
 * mapping.
 */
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
        return this.build.getName();
    }

    @Override
    @NotNull
    public String getDescription() {
        return this.build.getStatusText();
    }

    @Override
    @NotNull
    public Ref2 getCommitId() {
        return this.build.getCommit();
    }

    @Override
    @Nullable
    public ObjectKey getTargetUrl() {
        return this.build.getUrl();
    }

    @Override
    @NotNull
    public StatusState getState() {
        // Unlike the Jenkins mapping, this one never throws: any unmapped status becomes other.
        return TeamCityStatusProvider.toStatusState(this.build.getStatus());
    }

    @Override
    @Nullable
    public Date getCreatedAt() {
        return this.build.getTimestamp();
    }

    @Override
    @NotNull
    public String getDetails() {
        return this.build.getDetails();
    }

    final TeamCityBuild build;
    final TeamCityStatusProvider provider;
}
