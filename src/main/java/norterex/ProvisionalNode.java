/*
 * Wraps a change record with a fixed provisional flag and a mutable modified flag that starts
 * false.
 */
package norterex;

class ProvisionalNode {

  final ChangeRecord node;
  final boolean provisionary;
  boolean modified;

  public ProvisionalNode(ChangeRecord node, boolean provisionary) {
    this.node = node;
    this.provisionary = provisionary;
  }

  @Override
  public String toString() {
    return node + ";provisionary=" + provisionary;
  }
}
