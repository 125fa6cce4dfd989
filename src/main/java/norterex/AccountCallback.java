package norterex;

/**
 * Goes on once the secure store is open.
 */
public abstract class AccountCallback {

  public abstract void proceed();
}
