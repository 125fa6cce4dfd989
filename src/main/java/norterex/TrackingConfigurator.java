/*
 * Stores a local branch's upstream in the git config and saves the config.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the upstream of a local branch to {@code branch.<name>.remote} and {@code branch.<name>.merge}.
 */
public final class TrackingConfigurator {
    @NotNull
    private final GitConfig2 config;

    public TrackingConfigurator(@NotNull GitConfig2 config) {
        this.config = config;
    }

    public void configure(@NotNull Ref2 branch, @NotNull Ref2 upstream, @NotNull Reporter reporter) throws ConfigException2 {
        if (!branch.isBranch()) {
            reporter.report("Could not configure tracking, as '" + branch.getName() + "' is no local branch.");
            return;
        }
        final RefName remote = upstream.getRemote();
        // An upstream without a remote is a local branch, written as remote "." with its own full
        // name as merge. A remote-tracking upstream gets its remote's name, and through localOf,
        // the ref as the remote names it.
        config.setString("branch", branch.getName(), "remote", remote != null ? remote.getRefName() : ".");
        config.setString("branch", branch.getName(), "merge", remote != null ? Ref2.localOf(upstream).getFullName() : upstream.getFullName());
        config.save();
    }
}
