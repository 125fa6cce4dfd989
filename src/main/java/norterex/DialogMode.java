/*
 * Enum of the two dialog modes, DEFAULT and MODAL.
 */
package norterex;

public enum DialogMode {
  DEFAULT, MODAL
}
