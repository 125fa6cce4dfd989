/*
 * Azure-specific ActionFactory that turns generic hosting requests into Azure action runners. Each
 * interface override casts its HostedRef, HostedNode or AbstractSourceRef arguments to the Azure
 * types and delegates to the same-named overload, which builds one runner. The contentSource,
 * policy, context and repo parameters are accepted but never passed to any runner. Named, special
 * and plain node actions get this factory and the stored ServiceHub, while createNode and
 * createRefNode use the ServiceHub passed in each call.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TreeNodeFactory implements ActionFactory {
    /**
     * Shared ServiceHub given to named, special and plain node actions. It is separate from the
     * per-call ServiceHub that createNode and createRefNode pass on.
     */
    private final ServiceHub nodeContext;
    /**
     * Used only by createNode, which passes it to each AzureCommentAction.
     */
    private final CommitProvider repoStore;

    public TreeNodeFactory(ServiceHub nodeContext, CommitProvider repoStore) {
        this.nodeContext = nodeContext;
        this.repoStore = repoStore;
    }

    public ActionRunner createNode(@NotNull ObjectKey key, @NotNull ParentKind parentKind, int index, @NotNull String name, @NotNull ContentSource contentSource, @NotNull AzureRepo repo, @NotNull ServiceHub serviceHub, @NotNull ActionPolicy policy, @NotNull ProcessContext context) {
        return new AzureCommentAction(key, parentKind, index, name, repoStore, serviceHub);
    }

    public ActionRunner createNamedNode(@NotNull AzureNode node, @NotNull String name, @NotNull ContentSource contentSource, @NotNull AzureRepo repo, @NotNull ActionPolicy policy, @NotNull ProcessContext context) {
        // The action receives this factory itself along with the shared ServiceHub, and the repo
        // argument is not used.
        return new NamedNodeAction(this, nodeContext, node, name);
    }

    public ActionRunner createSpecialNode(@NotNull AzureNode node, @NotNull String name, @NotNull ContentSource contentSource, @NotNull AzureRepo repo, @NotNull ActionPolicy policy, @NotNull ProcessContext context) {
        return new SpecialNodeAction(this, nodeContext, node, name);
    }

    public ActionRunner createPlainNode(@NotNull AzureNode node, @NotNull ContentSource contentSource, @NotNull AzureRepo repo, @NotNull ActionPolicy policy, @NotNull ProcessContext context) {
        return new PlainNodeAction(this, nodeContext, node);
    }

    public ActionRunner createRefNode(@NotNull AzureRef ref, @Nullable String name, @NotNull ContentSource contentSource, @NotNull ActionPolicy policy, @NotNull ServiceHub serviceHub, @NotNull ProcessContext context) {
        return new RefNodeAction(ref, name, serviceHub);
    }

    // The interface methods below narrow the generic hosting types to their Azure counterparts.

    @Override
    public ActionRunner createRefNode(@NotNull HostedRef ref, @Nullable String name, @NotNull ContentSource contentSource, @NotNull ActionPolicy policy, @NotNull ServiceHub serviceHub, @NotNull ProcessContext context) {
        // The cast throws ClassCastException if ref is not an AzureRef, so this factory must only
        // receive Azure refs.
        return this.createRefNode((AzureRef)ref, name, contentSource, policy, serviceHub, context);
    }

    @Override
    public ActionRunner createPlainNode(@NotNull HostedNode node, @NotNull ContentSource contentSource, @NotNull AbstractSourceRef sourceRef, @NotNull ActionPolicy policy, @NotNull ProcessContext context) {
        // Both node and sourceRef are cast here. A non-Azure node, or a source reference that is
        // not an AzureRepo, fails with ClassCastException before any runner is built.
        return this.createPlainNode((AzureNode)node, contentSource, (AzureRepo)sourceRef, policy, context);
    }

    @Override
    public ActionRunner createNamedNode(@NotNull HostedNode node, @NotNull String name, @NotNull ContentSource contentSource, @NotNull AbstractSourceRef sourceRef, @NotNull ActionPolicy policy, @NotNull ProcessContext context) {
        return this.createNamedNode((AzureNode)node, name, contentSource, (AzureRepo)sourceRef, policy, context);
    }

    @Override
    public ActionRunner createSpecialNode(@NotNull HostedNode node, @NotNull String name, @NotNull ContentSource contentSource, @NotNull AbstractSourceRef sourceRef, @NotNull ActionPolicy policy, @NotNull ProcessContext context) {
        return this.createSpecialNode((AzureNode)node, name, contentSource, (AzureRepo)sourceRef, policy, context);
    }

    @Override
    public ActionRunner createNode(@NotNull ObjectKey key, @NotNull ParentKind parentKind, int index, @NotNull String name, @NotNull ContentSource contentSource, @NotNull AbstractSourceRef sourceRef, @NotNull ServiceHub serviceHub, @NotNull ActionPolicy policy, @NotNull ProcessContext context) {
        return this.createNode(key, parentKind, index, name, contentSource, (AzureRepo)sourceRef, serviceHub, policy, context);
    }
}
