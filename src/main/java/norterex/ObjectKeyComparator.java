/*
 * Orders keys by their hex names, the same order as sorting the name strings.
 */
package norterex;

import java.util.Comparator;

final class ObjectKeyComparator implements Comparator<ObjectKey> {

  static final ObjectKeyComparator INSTANCE = new ObjectKeyComparator();

  private ObjectKeyComparator() {
  }

  @Override
  public int compare(ObjectKey first, ObjectKey second) {
    return first.getName().compareTo(second.getName());
  }
}
