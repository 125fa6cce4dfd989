/*
 * Lists three config scopes as constants: LOCAL, GLOBAL and EFFECTIVE.
 */
package norterex;

public enum ConfigScope {
  LOCAL,
  GLOBAL,
  EFFECTIVE
}
