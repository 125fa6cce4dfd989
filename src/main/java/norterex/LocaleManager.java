package norterex;

/**
 * The language of a view's presentation, handed to its actions.
 */
public interface LocaleManager {
}
