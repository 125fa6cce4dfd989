/*
 * Adapts a GitLab node to a repository list entry: the entry's selection is the node's URL and its
 * name is the node's project name.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A GitLab project as an entry of the repository list.
 */
final class NodeWrapper implements RepositoryEntry {

  @NotNull
  private final GitLabNode node;

  NodeWrapper(@NotNull GitLabNode node, int index) {
    this.node = node;
  }

  @NotNull
  public GitLabNode getNode() {
    return node;
  }

  @NotNull
  @Override
  public RemoteUrl getSelection() {
    return node.getUrl();
  }

  @NotNull
  @Override
  public String getName() {
    return node.getProject().getName();
  }
}
