/*
 * Three fetch settings: on, off and always.
 */
package norterex;

public enum FetchType {
   on,
   off,
   always
}
