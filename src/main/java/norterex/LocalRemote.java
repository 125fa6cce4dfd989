/*
 * Endpoint pinned to a commit that also carries a forced flag. Its name is the commit's string
 * form, so toRefName and a URL-less displayName both yield that string.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class LocalRemote extends Endpoint {
    @NotNull
    private final ObjectKey commit;
    private final boolean forced;

    public LocalRemote(@NotNull ObjectKey commit, RemoteUrl fetchUrl, boolean forced) {
        super(commit.toString(), fetchUrl);
        this.commit = commit;
        this.forced = forced;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public Remote asRemote() {
        // A LocalRemote is never a Remote, so callers should check isLocal before converting.
        throw new IllegalTimestampException();
    }

    @Override
    public LocalRemote asLocal() {
        return this;
    }

    @NotNull
    public ObjectKey getCommit() {
        return this.commit;
    }

    public boolean isForced() {
        return this.forced;
    }
}
