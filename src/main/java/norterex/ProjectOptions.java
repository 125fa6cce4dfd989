package norterex;

/**
 * What a refresh of a window's hosted repositories is asked to do beyond its repositories.
 */
public interface ProjectOptions {
}
