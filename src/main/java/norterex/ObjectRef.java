package norterex;

/**
 * A link between a FileMode and an ID,
 */
public class ObjectRef
{
  private final FileMode2 type;
  private final ObjectKey id;

  /**
   * Both parts are required and final, so an ObjectRef never changes after construction.
   */
  public ObjectRef(@org.jetbrains.annotations.NotNull FileMode2 type, @org.jetbrains.annotations.NotNull ObjectKey id) {
    this.type = type;
    this.id = id;
  }

  public FileMode2 getType() {
    return type;
  }

  public ObjectKey getId() {
    return id;
  }

}
