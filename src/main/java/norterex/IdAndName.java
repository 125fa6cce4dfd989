/*
 * Immutable pair of a numeric id and a name, with getters only.
 */
package norterex;

public class IdAndName {
  private final long id;
  private final String name;

  public IdAndName(long id, String name) {
    this.id = id;
    this.name = name;
  }

  public long getId() { return id; }

  public String getName() { return name; }
}
