/*
 * Strategy deciding whether a repository's working tree counts as clean.
 */
package norterex;

public interface CleanChecker {

	boolean isClean(Repository path) throws RepoException;
}
