/*
 * Marker type with no methods, taken by ResponseReader.readObject and returned by mapWith.
 */
package norterex;

public interface Projection {
}
