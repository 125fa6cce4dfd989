/*
 * Declares the operations a hosting integration provides to the repository view: per-repository
 * lookups, updates of state and graph, painting and text output, ref and commit queries, and
 * listener registration. Most methods take the repository's GraphLayout as their first argument,
 * so one implementation can answer for several repositories. getHandler maps such a layout to a
 * HostingIntegration or to null.
 */
package norterex;

import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.GC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HostingIntegration {
    @Nullable HostingIntegration getHandler(@NotNull GraphLayout repository);

    boolean updateState(@NotNull RepositoryState state, boolean active);

    /**
     * This is the only method here that declares a checked exception, so callers of a graph update
     * must handle LoadException.
     */
    boolean updateGraph(@NotNull GraphContext ctx, @NotNull GraphOptions opts, boolean onlyReordering, boolean loadLogsOnly) throws LoadException;

    void decorateGraph(@NotNull GraphContext ctx, @NotNull GraphDecorator decorator);

    /**
     * Nullable result; callers must check for null before using the details, the panel or a ref
     * URL.
     */
    @Nullable RemoteDetails getRemoteDetails(@NotNull GraphLayout repository, @NotNull RemoteRequest request);

    @Nullable IntegrationPanel createPanel(@NotNull GraphLayout repository, @NotNull PageHost context);

    /**
     * The List and Set types here are raw, so the element types are left to the implementation.
     * Callers must cast what they take out, and the compiler checks none of it.
     */
    @NotNull List getRefItems(@NotNull GraphLayout repository, @NotNull Set l, @NotNull ObjectIndex ix, @NotNull Set names);

    void processItems(@NotNull GraphLayout repository, @NotNull List items, @NotNull ItemConsumer consumer);

    RefQueryResult queryRefs(@NotNull GraphLayout repository, @NotNull RefQuery query, @NotNull Set first, @NotNull Set second);

    void handleEvent(@NotNull RepositoryEvent event);

    String getPullRequestName(@NotNull GraphLayout repository);

    boolean supportsSide(@NotNull GraphLayout repository, @NotNull Side side);

    @NotNull List getRepositoryItems(@NotNull GraphLayout repository);

    @NotNull List getObjectItems(@NotNull GraphLayout repository, @NotNull ObjectKey k);

    void fillCell(@NotNull GraphLayout repository, @NotNull ObjectKey k, @NotNull TableCell c);

    @Nullable String getRefUrl(@NotNull GraphLayout repository, @NotNull RemoteRef ref);

    boolean hasObject(@NotNull GraphLayout repository, @NotNull ObjectKey k);

    boolean canOpenObject(@NotNull GraphLayout repository, @NotNull ObjectKey k);

    boolean supportsRef(@NotNull GraphLayout repository, @NotNull RemoteRef ref);

    boolean canOpenRef(@NotNull GraphLayout repository, @NotNull RemoteRef ref);

    boolean canShowRef(@NotNull GraphLayout repository, @NotNull RemoteRef ref);

    @NotNull List getCommitItems(@NotNull GraphLayout repository, @NotNull GraphCommit commit);

    boolean acceptsItems(@NotNull GraphLayout repository, @NotNull List c);

    /**
     * Listeners can only be added; the interface declares no method to remove them.
     */
    void addRepoListener(@NotNull IntegrationListener l);

    void addReloadListener(@NotNull IntegrationListener l);

    @NotNull List getCommentItems(@NotNull ReviewComment comment, @NotNull Side file);

    /**
     * Only the repository parameter carries a nullness annotation here. target, gc and metrics
     * have none.
     */
    boolean paintCell(@NotNull GraphLayout repository, int index, int x, int y, TextAppendable target, GC gc, RenderMetrics metrics);

    boolean appendText(@NotNull ContentSource contentSource, @NotNull TextAppendable target);

    boolean appendFormattedText(@NotNull ContentSource contentSource, @NotNull TextAppendable target, @NotNull PaintSettings settings);

    /**
     * gc is typed Object here, while paintCell takes an SWT GC, so implementations must cast it
     * themselves.
     */
    boolean paintContent(@NotNull ContentSource contentSource, @NotNull Object gc, int wc, int hc, @NotNull PaintSettings settings, boolean noSave);

    boolean isEnabled(@NotNull GraphLayout repository);

    /**
     * other may be null, ref may not. The same holds for o and r in compareContentRefs.
     */
    boolean compareRefs(@NotNull GraphLayout repository, @NotNull Ref2 ref, @Nullable Ref2 other);

    boolean compareContentRefs(@NotNull ContentSource contentSource, @NotNull Ref2 r, @Nullable Ref2 o);

    void collectLabels(@NotNull ContentSource contentSource, @NotNull List l, @NotNull LabelOptions options, @NotNull LabelCollector c);

    @Nullable List getContentCommitItems(@NotNull ContentSource contentSource, @NotNull GraphCommit commit);

    String getCommitUrl(@NotNull GraphLayout repository, @NotNull GraphCommit c, @NotNull Set refs);

    boolean matchesUrl(@NotNull GraphLayout repository, @NotNull String url);
}
