/*
 * Callback for a yes-or-no choice; subclasses handle accept and decline.
 */
package norterex;

public abstract class ChoiceListener {

  protected abstract void accept();

  protected abstract void decline();
}
