/*
 * Named endpoint carrying push and fetch URLs, push and fetch mapping lists, a mirror flag and an
 * alias. The fetch URL goes to Endpoint as its URL, so displayName shows it when present.
 * getRefName returns the endpoint name, which lets a Remote be compared as a NamedRef2.
 */
package norterex;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Remote extends Endpoint implements NamedRef2 {
    private final RemoteUrl pushUrl;
    private final List<RefMapping> refSpecs;
    private final List<RefMapping> fetchSpecs;
    private final boolean mirrorFlag;
    private final String alias;

    /**
     * The raw lists are stored without copying, so later changes made by the caller show through
     * the read-only views the getters return.
     */
    public Remote(@NotNull String name, @Nullable RemoteUrl fetchUrl, @Nullable RemoteUrl pushUrl,
                  @NotNull List refSpecs, @NotNull List fetchSpecs,
                  boolean mirrorFlag, @Nullable String alias) {
        super(name, fetchUrl);
        this.pushUrl = pushUrl;
        this.refSpecs = refSpecs;
        this.fetchSpecs = fetchSpecs;
        this.mirrorFlag = mirrorFlag;
        this.alias = alias;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public Remote asRemote() {
        return this;
    }

    @Override
    public LocalRemote asLocal() {
        throw new IllegalTimestampException();
    }

    @Override
    @NotNull
    public String getRefName() {
        return this.getName();
    }

    @Nullable
    public RemoteUrl getPushUrl() {
        return this.pushUrl;
    }

    @NotNull
    public List<RefMapping> getPushSpecs() {
        return Collections.unmodifiableList(this.refSpecs);
    }

    @NotNull
    public List<RefMapping> getFetchSpecs() {
        return Collections.unmodifiableList(this.fetchSpecs);
    }

    public boolean isOrigin() {
        // True only for the exact, case-sensitive name origin.
        return "origin".equals(this.getName());
    }

    public boolean isMirror() {
        return this.mirrorFlag;
    }

    public boolean matchesRef(Ref2 rootRef) {
        // Only the push mappings are consulted. The ref matches when any mapping's map returns
        // non-null, and an empty list gives false.
        return this.refSpecs.stream().anyMatch(spec -> spec.map(rootRef) != null);
    }

    @Nullable
    String getAlias() {
        return this.alias;
    }
}
