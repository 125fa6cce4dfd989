package norterex;

/**
 * Decides for each attribute whether matching continues; false makes matchAttributes return false.
 */
public interface AttributeFilter {
    boolean accept(Attribute attribute);
}
