/*
 * Roles a button can take; the one constant declared is CANCEL.
 */
package norterex;

public enum ButtonRole {
  CANCEL
}
