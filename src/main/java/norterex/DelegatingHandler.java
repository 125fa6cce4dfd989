/*
 * Presents several hosting integrations as one by tracking which of them is responsible for each
 * repository path. updateState and updateGraph offer the update to every integration and record
 * the first that accepts in a path-keyed map. That entry then routes every other query for a
 * repository with the same path. Until an entry exists, or after an update in which none accepted,
 * queries fall back to neutral answers such as null, false or an empty list. Repo and reload
 * events raised by the children are re-fired to listeners registered on this object.
 */
package norterex;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DelegatingHandler implements HostingIntegration {
    /**
     * Fixed-size list view over the constructor's varargs array. Its order decides which
     * integration wins when several accept the same update.
     */
    private final List<HostingIntegration> handlers;
    private final ListenerList repoListeners = new ListenerList();
    private final ListenerList reloadListeners = new ListenerList();
    /**
     * Maps each path to the integration that last accepted an update for it. It is read and
     * written only inside blocks synchronized on this map.
     */
    private final Map<Path, HostingIntegration> handlersByPath = new HashMap<>();

    public @SuppressWarnings("AssignmentOrReturnOfFieldWithMutableType") DelegatingHandler(HostingIntegration... handlers) {
        this.handlers = Arrays.asList(handlers);

        // Relays are installed once per child, so listeners added later through addReloadListener
        // or addRepoListener still receive child events. The relay passes this aggregate to fire,
        // not the child that raised the event.
        for (HostingIntegration hd : handlers) {
            hd.addReloadListener(o -> reloadListeners.fire(this));
        }
        for (HostingIntegration hr : handlers) {
            hr.addRepoListener(w -> repoListeners.fire(this));
        }
    }

    @Nullable
    @Override
    public HostingIntegration getHandler(@NotNull GraphLayout repository) {
        // Returns null for a repository whose path no update has mapped yet.
        return this.findHandler(repository);
    }

    @Override
    public boolean updateState(@NotNull RepositoryState state, boolean active) {
        // Holds the first child whose updateState returned true. Later acceptors are still updated
        // but are not recorded.
        HostingIntegration responsible = null;

        // every integration is updated, but only the first accepting one gets the flag and becomes responsible
        for (HostingIntegration handler : this.handlers) {
            // Example with children A, B and C and active true: A sees true and answers false, B
            // sees true, answers true and becomes responsible, and C then sees false. The
            // non-short-circuit & acts like && here because both sides are plain booleans.
            if (handler.updateState(state, responsible == null & active)) {
                if (responsible == null) {
                    responsible = handler;
                }
            }
        }

        // A null result removes the path's entry, so an update that no child accepts drops earlier
        // routing. The returned value is always true.
        return this.setHandler(state.getRepository(), responsible);
    }

    @Override
    public boolean updateGraph(
            @NotNull GraphContext ctx,

            @NotNull GraphOptions opts,
            boolean onlyReordering,
            boolean loadLogsOnly
    ) throws LoadException {
        HostingIntegration responsible = null;

        for (HostingIntegration handler : this.handlers) {
            // Same selection as updateState, but only loadLogsOnly is gated to the first acceptor.
            // onlyReordering reaches every child unchanged.
            if (handler.updateGraph(ctx, opts, onlyReordering, responsible == null & loadLogsOnly)) {
                if (responsible == null) {
                    responsible = handler;
                }
            }
        }

        // Keyed by the context's layout path, so graph updates and state updates share one routing
        // entry per path.
        return this.setHandler(ctx.getLayout(), responsible);
    }

    @Override
    public void decorateGraph(@NotNull GraphContext ctx, @NotNull GraphDecorator decorator) {
        // With no mapped handler the decorator is left untouched.
        HostingIntegration handler = this.findHandler(ctx.getLayout());
        if (handler != null)
            handler.decorateGraph(ctx, decorator);
    }

    @Override
    public @Nullable RemoteDetails getRemoteDetails(@NotNull GraphLayout repository, @NotNull RemoteRequest request) {
        HostingIntegration handler = this.findHandler(repository);

        return handler == null ? null : handler.getRemoteDetails(repository, request);
    }

    @Override
    public @Nullable IntegrationPanel createPanel(@NotNull GraphLayout repository, @NotNull PageHost context) {
        HostingIntegration handler = this.findHandler(repository);

        return handler == null ? null : handler.createPanel(repository, context);
    }

    @Override
    public final @NotNull List getRefItems(
            @NotNull GraphLayout repository,

            @NotNull Set l,

            @NotNull ObjectIndex ix,

            @NotNull Set names
    ) {
        HostingIntegration handler = this.findHandler(repository);

        // An unmapped repository gets an immutable empty list rather than null, unlike
        // getRemoteDetails and createPanel.
        return handler == null ? Collections.emptyList() : handler.getRefItems(repository, l, ix, names);
    }

    @Override
    public final void processItems(@NotNull GraphLayout repository, @NotNull List items, @NotNull ItemConsumer consumer) {
        HostingIntegration handler = this.findHandler(repository);
        if (handler != null) {
            // With no mapped handler the items go unprocessed and the consumer is never called.
            handler.processItems(repository, items, consumer);
        }
    }

    @Override
    public RefQueryResult queryRefs(@NotNull GraphLayout repository, @NotNull RefQuery query, @NotNull Set first, @NotNull Set second) {
        HostingIntegration handler = this.findHandler(repository);

        // Returns null for an unmapped repository.
        if (handler != null) {
            return handler.queryRefs(repository, query, first, second);
        }

        return null;
    }

    @Override
    public final void handleEvent(@NotNull RepositoryEvent event) {
        // Events are routed by the event's repository, so an event for an unmapped path is
        // dropped.
        HostingIntegration handler = this.findHandler(event.getRepository());

        if (handler != null) {
            handler.handleEvent(event);
        }
    }

    @Override
    public String getPullRequestName(@NotNull GraphLayout repository) {
        HostingIntegration handler = this.findHandler(repository);

        // Fallback label used when no integration is mapped for the repository.
        return handler == null ? "Pull Request" : handler.getPullRequestName(repository);
    }

    @Override
    public boolean supportsSide(@NotNull GraphLayout repository, @NotNull Side side) {
        HostingIntegration handler = this.findHandler(repository);

        // Boolean queries answer false when unmapped, and && skips calling the child entirely.
        return handler != null && handler.supportsSide(repository, side);
    }

    @Override
    public @NotNull List getRepositoryItems(@NotNull GraphLayout repository) {
        HostingIntegration handler = this.findHandler(repository);

        return handler == null ? Collections.emptyList() : handler.getRepositoryItems(repository);
    }

    @Override
    public @NotNull List getObjectItems(@NotNull GraphLayout repository, @NotNull ObjectKey k) {
        HostingIntegration handler = this.findHandler(repository);

        return handler == null ? Collections.emptyList() : handler.getObjectItems(repository, k);
    }

    @Override
    public void fillCell(@NotNull GraphLayout repository, @NotNull ObjectKey k, @NotNull TableCell c) {
        HostingIntegration handler = this.findHandler(repository);
        // The cell is left unfilled when no handler is mapped.
        if (handler != null)
            handler.fillCell(repository, k, c);
    }

    @Override
    public @Nullable String getRefUrl(@NotNull GraphLayout repository, @NotNull RemoteRef ref) {
        HostingIntegration handler = this.findHandler(repository);

        return handler == null ? null : handler.getRefUrl(repository, ref);
    }

    @Override
    public boolean hasObject(@NotNull GraphLayout repository, @NotNull ObjectKey k) {
        HostingIntegration handler = this.findHandler(repository);

        return handler != null && handler.hasObject(repository, k);
    }

    @Override
    public boolean canOpenObject(@NotNull GraphLayout repository, @NotNull ObjectKey k) {
        HostingIntegration handler = this.findHandler(repository);

        return handler != null && handler.canOpenObject(repository, k);
    }

    @Override
    public boolean supportsRef(@NotNull GraphLayout repository, @NotNull RemoteRef ref) {
        HostingIntegration handler = this.findHandler(repository);

        return handler != null && handler.supportsRef(repository, ref);
    }

    @Override
    public boolean canOpenRef(@NotNull GraphLayout repository, @NotNull RemoteRef ref) {
        HostingIntegration handler = this.findHandler(repository);

        return handler != null && handler.canOpenRef(repository, ref);
    }

    @Override
    public boolean canShowRef(@NotNull GraphLayout repository, @NotNull RemoteRef ref) {
        HostingIntegration handler = this.findHandler(repository);

        return handler != null && handler.canShowRef(repository, ref);
    }

    @Override
    public @NotNull List getCommitItems(@NotNull GraphLayout repository, @NotNull GraphCommit commit) {
        HostingIntegration handler = this.findHandler(repository);

        return handler == null ? Collections.emptyList() : handler.getCommitItems(repository, commit);
    }

    @Override
    public boolean acceptsItems(@NotNull GraphLayout repository, @NotNull List c) {
        HostingIntegration handler = this.findHandler(repository);

        return handler != null && handler.acceptsItems(repository, c);
    }

    @Override
    public void addRepoListener(@NotNull IntegrationListener l) {
        // Listeners here receive the child events relayed by the constructor. They are not
        // registered on the children themselves.
        this.repoListeners.add(l);
    }

    @Override
    public void addReloadListener(@NotNull IntegrationListener l) {
        this.reloadListeners.add(l);
    }

    @Override
    public @NotNull List getCommentItems(@NotNull ReviewComment comment, @NotNull Side file) {
        HostingIntegration handler = this.findHandler(comment.getRepository());

        return handler == null ? Collections.emptyList() : handler.getCommentItems(comment, file);
    }

    @Override
    public boolean paintCell(
            @NotNull GraphLayout repository,

            int index,
            int x,
            int y,

            TextAppendable target,
            org.eclipse.swt.graphics.GC gc,
            RenderMetrics metrics
    ) {
        HostingIntegration handler = this.findHandler(repository);

        // Returns false without painting anything when no handler is mapped.
        return handler != null && handler.paintCell(repository, index, x, y, target, gc, metrics);
    }

    @Override
    public boolean appendText(@NotNull ContentSource contentSource, @NotNull TextAppendable target) {
        // Content-source methods route by the source's kind, whose path is looked up in the same
        // map as a repository's.
        HostingIntegration handler = this.findHandler(contentSource.getKind());

        return handler != null && handler.appendText(contentSource, target);
    }

    @Override
    public boolean appendFormattedText(
            @NotNull ContentSource contentSource,

            @NotNull TextAppendable target,
            @NotNull PaintSettings settings
    ) {
        HostingIntegration handler = this.findHandler(contentSource.getKind());

        return handler != null && handler.appendFormattedText(contentSource, target, settings);
    }

    @Override
    public boolean paintContent(
            @NotNull ContentSource contentSource,

            @NotNull Object gc,
            int wc,
            int hc,
            @NotNull PaintSettings settings,
            boolean noSave
    ) {
        HostingIntegration handler = this.findHandler(contentSource.getKind());

        return handler != null && handler.paintContent(contentSource, gc, wc, hc, settings, noSave);
    }

    @Override
    public boolean isEnabled(@NotNull GraphLayout repository) {
        HostingIntegration handler = this.findHandler(repository);

        return handler != null && handler.isEnabled(repository);
    }

    @Override
    public boolean compareRefs(
            @NotNull GraphLayout repository,

            @NotNull Ref2 ref,
            @Nullable Ref2 other
    ) {
        HostingIntegration handler = this.findHandler(repository);

        return handler != null && handler.compareRefs(repository, ref, other);
    }

    @Override
    public boolean compareContentRefs(
            @NotNull ContentSource contentSource,
            @NotNull Ref2 r,

            @Nullable Ref2 o
    ) {
        HostingIntegration handler = this.findHandler(contentSource.getKind());

        return handler != null && handler.compareContentRefs(contentSource, r, o);
    }

    @Override
    public void collectLabels(@NotNull ContentSource contentSource, @NotNull List l, @NotNull LabelOptions options, @NotNull LabelCollector c) {
        HostingIntegration handler = this.findHandler(contentSource.getKind());

        if (handler != null) {
            // Only a mapped handler adds labels; with none, the collector receives nothing.
            handler.collectLabels(contentSource, l, options, c);
        }
    }

    @Override
    public @Nullable List getContentCommitItems(@NotNull ContentSource contentSource, @NotNull GraphCommit commit) {
        HostingIntegration handler = this.findHandler(contentSource.getKind());

        // Returns null, not an empty list, when unmapped.
        return handler == null ? null : handler.getContentCommitItems(contentSource, commit);
    }

    @Override
    public String getCommitUrl(@NotNull GraphLayout repository, @NotNull GraphCommit c, @NotNull Set refs) {
        HostingIntegration handler = this.findHandler(repository);

        // Null when no handler is mapped.
        return handler == null ? null : handler.getCommitUrl(repository, c, refs);
    }

    @Override
    public boolean matchesUrl(@NotNull GraphLayout repository, @NotNull String url) {
        HostingIntegration handler = this.findHandler(repository);

        return handler != null && handler.matchesUrl(repository, url);
    }

    private @Nullable HostingIntegration findHandler(@NotNull GraphLayout repository) {
        // Lookup is by path alone, so distinct layout objects with equal paths share one handler.
        // Locking the map keeps lookups from seeing the HashMap while another thread changes it.
        synchronized (this.handlersByPath) {
            return this.handlersByPath.get(repository.getPath());
        }
    }

    private boolean setHandler(@NotNull GraphLayout repository, @Nullable HostingIntegration handler) {
        synchronized (this.handlersByPath) {
            Path path = repository.getPath();
            // put replaces any previous handler recorded for the path.
            if (handler != null)
                this.handlersByPath.put(path, handler);
            else
                this.handlersByPath.remove(path);
        }
        return true;
    }
}
