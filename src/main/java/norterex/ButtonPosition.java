/*
 * Places a button can sit; the only one declared is the window title.
 */
package norterex;

public enum ButtonPosition {
  windowTitle
}
