package norterex;

/**
 * A list field of a query whose elements a reader maps (ResponseReader.readList).
 */
public interface ListField {
}
