/*
 * Creates ActionRunner instances for several kinds of hosted target: a ref, a plain node, a named
 * node, a special node, or a node given by object key. Every variant takes a ContentSource, an
 * ActionPolicy and a ProcessContext, and the node variants also take the source ref.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The comment actions of a hosting provider: a comment on the pull request, a line comment, and edit, reply to and
 * delete a comment.
 */
public interface ActionFactory {
  /**
   * The name may be null here. Unlike the node variants, this one takes a ServiceHub but no source
   * ref.
   */
  ActionRunner createRefNode(@NotNull HostedRef ref, @Nullable String name, @NotNull ContentSource contentSource, @NotNull ActionPolicy policy,
                             @NotNull ServiceHub serviceHub, @NotNull ProcessContext context);

  ActionRunner createPlainNode(@NotNull HostedNode node, @NotNull ContentSource contentSource, @NotNull AbstractSourceRef sourceRef, @NotNull ActionPolicy policy,
                               @NotNull ProcessContext context);

  ActionRunner createNamedNode(@NotNull HostedNode node, @NotNull String name, @NotNull ContentSource contentSource, @NotNull AbstractSourceRef sourceRef,
                               @NotNull ActionPolicy policy, @NotNull ProcessContext context);

  ActionRunner createSpecialNode(@NotNull HostedNode node, @NotNull String name, @NotNull ContentSource contentSource, @NotNull AbstractSourceRef sourceRef,
                                 @NotNull ActionPolicy policy, @NotNull ProcessContext context);

  /**
   * The most general variant. It addresses the node by key, parent kind and index instead of a
   * HostedNode, and takes both a ServiceHub and a source ref.
   */
  ActionRunner createNode(@NotNull ObjectKey key, @NotNull ParentKind parentKind, int index, @NotNull String name, @NotNull ContentSource contentSource,
                          @NotNull AbstractSourceRef sourceRef, @NotNull ServiceHub serviceHub, @NotNull ActionPolicy policy, @NotNull ProcessContext context);
}
