package norterex;

/**
 * What a pull request asks of the user: a review of theirs is pending, changes were requested, or it is assigned to them.
 */
public enum ReviewStatus {
  pending("pending"), requestForChanges("changes requested"), requested("assigned");

  private final String text;

  ReviewStatus(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }
}
