/*
 * Ranks a commit by the kinds of branch refs it carries, and that rank is used as the priority of
 * the PriorityCalculator base. A static initializer reads the configured order once, when the
 * class loads. Each of the six branch kinds gets its zero-based position in that order as its
 * rank. getPriority has the GitFlowConfig classify every ref of the commit and returns the
 * smallest rank found, or null if no ref matches.
 */
package norterex;

import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BranchPriorityRanker extends PriorityCalculator
{
  private static final Logger log = LoggerFactory.getLogger("norterex.log.graph.cache");

  /**
   * With the default order, develop is 0, feature 1, release 2, master 3, hotfix 4 and support 5.
   */
  private final static int developRank;
  private final static int featureRank;
  private final static int releaseRank;
  private final static int masterRank;
  private final static int hotfixRank;
  private final static int supportRank;

  public BranchPriorityRanker(@NotNull final GraphContext2 refTree, @NotNull final GitFlowConfig branchClassifier) {
    super(refTree);
    this.branchClassifier = branchClassifier;
  }

  @Nullable
  @Override
  public Integer getPriority(final GraphCommit commit) {
    final List<RefEntry> refEntries = commit.getRefEntries();
    if (refEntries.isEmpty()) {
      return null;
    }
    // just take highest branch
    int currentHighestPriorityBranch = Integer.MAX_VALUE;
    // The else-if chain gives each ref only its first matching kind, so a ref the classifier
    // accepts as both develop and master counts with the develop rank.
    for (int j = 0; j < refEntries.size(); j++) {
      final RefEntry refEntry = refEntries.get(j);
      final Ref2 ref = refEntry.getRef();
      if (branchClassifier.isDevelop(ref, true)) {
        currentHighestPriorityBranch = Math.min(developRank, currentHighestPriorityBranch);
      } else if (branchClassifier.isFeature(ref)) {
        currentHighestPriorityBranch = Math.min(featureRank, currentHighestPriorityBranch);
      } else if (branchClassifier.isRelease(ref)) {
        currentHighestPriorityBranch = Math.min(releaseRank, currentHighestPriorityBranch);
      } else if (branchClassifier.isMaster(ref, true)) {
        currentHighestPriorityBranch = Math.min(masterRank, currentHighestPriorityBranch);
      } else if (branchClassifier.isHotfix(ref)) {
        currentHighestPriorityBranch = Math.min(hotfixRank, currentHighestPriorityBranch);
      } else if (branchClassifier.isSupport(ref)) {
        currentHighestPriorityBranch = Math.min(supportRank, currentHighestPriorityBranch);
      }
      // else it is another ref, not our concern, ignore
    }
    // Ranks are positions in a six-token list, so MAX_VALUE can only remain when no ref matched
    // any kind; an empty ref list has already returned null above.
    if (currentHighestPriorityBranch == Integer.MAX_VALUE) {
      // this commit doesn't have any main-branch ref
      return null;
    } else {
      return currentHighestPriorityBranch;
    }
  }

  @Nullable
  @Override
  public Integer getSecondary(final GraphCommit commit) {
    // no secondary priority
    return null;
  }

  //
  // Configuration
  //

  static {
    // if used on objects with a branch-ref, they will be ordered according to the given order.
    final String order = new BranchOrderProp().getValue();
    final List<String> correctTokens = Strings.split("develop,feature,release,master," +
            "hotfix,support", ", ", false);
    List<String> userTokens = Strings.split(order, ", ", false);
    // Comparing as sets ignores order but requires the same six tokens, so a missing, unknown or
    // misspelled token makes the whole setting fall back to the default order.
    if (!new HashSet<String>(userTokens).equals(new HashSet<String>(correctTokens))) {
      log.warn("Invalid custom log priorities '" + order + "', because not exactly following set of tokens has been used 'develop,feature,release,master,hotfix,support'");
      userTokens = correctTokens;
    }
    // For example, the order master,develop,feature,release,hotfix,support gives masterRank 0 and
    // developRank 1, so a commit carrying both refs gets priority 0.
    developRank = userTokens.indexOf("develop");
    featureRank = userTokens.indexOf("feature");
    releaseRank = userTokens.indexOf("release");
    masterRank = userTokens.indexOf("master");
    hotfixRank = userTokens.indexOf("hotfix");
    supportRank = userTokens.indexOf("support");
  }

  private final GitFlowConfig branchClassifier;
}
