package norterex;

/**
 * A marker interface that declares no methods.
 */
public interface LabelCollector {
}
