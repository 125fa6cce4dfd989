/*
 * Base type for the two kinds of endpoint, a named Remote and a commit-pinned LocalRemote, each
 * holding a name and an optional URL. Remote and LocalRemote each throw IllegalTimestampException
 * when converted to the other kind.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Endpoint {
    private final RemoteUrl url;
    private final String name;

    public abstract boolean isLocal();

    public abstract Remote asRemote();
    public abstract LocalRemote asLocal();

    public static String displayName(@NotNull Endpoint endpoint) {
        // With a URL present, the display text is that URL formatted with false; otherwise it is
        // the plain name. For example, a LocalRemote with no fetch URL shows its commit string.
        boolean isNamed = endpoint.url != null;
        return isNamed ? endpoint.url.format(false) : endpoint.name;
    }

    protected Endpoint(@NotNull String name, @Nullable RemoteUrl url) {
        this.name = name;
        this.url = url;
    }

    @Override
    public final String toString() {
        return "[" + this.name + "(url=" + this.url + ")]";
    }

    public final boolean isRemote() {
        return !isLocal();
    }

    public final String getName() {
        return this.name;
    }

    @Nullable
    public final RemoteUrl getUrl() {
        return this.url;
    }

    public final RefName toRefName() {
        return new RefName(this.name);
    }
}
