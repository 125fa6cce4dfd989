/*
 * Base class whose subclasses define what happens on OK.
 */
package norterex;

public abstract class DialogCallback {

  protected abstract void onOk();
}
