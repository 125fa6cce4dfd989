package norterex;

/**
 * The themes of a view's presentation, handed to its actions.
 */
public interface ThemeManager {
}
