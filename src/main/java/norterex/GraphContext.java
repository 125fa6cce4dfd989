/*
 * Gives graph-building and ranking code read access to one repository's log state: refs, branches,
 * commits, stashes, head references, label colors, settings, layout and ordering options.
 */
package norterex;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GraphContext
{
  @NotNull Repository2 getRepository();

  boolean isLoaded ();

  @NotNull
  public Set<RevInfo> getHiddenRefs();

  @NotNull FilePathSpec getRefModel();

  @NotNull List<RefInfo> getBranches();

  @NotNull
  CommitIndex getCommits();

  @NotNull
  Repository4 getStashes();

  @Nullable ObjectKey getHeadRef();

  @Nullable ObjectKey getRemoteHead();

  @Nullable ObjectKey getUpstreamRef();

  @Nullable
  Ref2 getHeadCommit();

  @NotNull
  Map<ObjectKey, LabelColor> getRefLabels();

  @NotNull
  Preferences2 getSettings();

  @NotNull GraphLayout getLayout ();

  @NotNull
  GraphNodeSource getGraphNodes();

  /**
   * This may be null, while BranchPriorityRanker requires a non-null GitFlowConfig, so callers
   * must check it before building one.
   */
  @Nullable
  GitFlowConfig getBranchClassifier();

  @NotNull RefTree getRefInfo();

  @Nullable OrderingRules getOrderingRules ();

  @NotNull LogOptions getLogOptions();
}
