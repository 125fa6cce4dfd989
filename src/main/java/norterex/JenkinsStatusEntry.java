/*
 * Presents one Jenkins build as a StatusEntry by forwarding each getter to the build; the
 * description is the build number as text, and the state comes from JenkinsStatusProvider's result
 * mapping.
 */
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
        return this.build.getName();
    }

    @Override
    @NotNull
    public String getDescription() {
        // The numeric build number becomes the description, so build 42 is shown as "42".
        return String.valueOf(this.build.getNumber());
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
        // The mapping throws for any result outside its four known values, so this getter can
        // throw as well.
        return JenkinsStatusProvider.toStatusState(this.build.getResult());
    }

    @Override
    @Nullable
    public Date getCreatedAt() {
        return this.build.getTimestamp();
    }

    @Override
    @NotNull
    public String getDetails() {
        return this.build.getDescription();
    }

    final JenkinsBuild build;
    final JenkinsStatusProvider provider;
}
