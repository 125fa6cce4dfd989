package norterex;

/**
 * How a finished branch is merged into its base: {@code git merge --no-ff} or {@code --squash}.
 */
public enum FinishOptions {
  MERGE_COMMIT("--no-ff"),
  SQUASH("--squash");

  final String mergeOption;

  FinishOptions(String mergeOption) {
    this.mergeOption = mergeOption;
  }
}
