/*
 * Lists two transport protocols as enum constants: SSH and HTTPS.
 */
package norterex;

public enum Protocol {
  SSH, HTTPS
}
