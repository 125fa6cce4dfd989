package norterex;

/**
 * What a hosting panel shows: the repository a URL was resolved to.
 */
public interface PanelDescriptor {
}
