/*
 * Pairs a repository with a user ref; callers in the package read the final fields directly.
 */
package norterex;

class RepoRefPair {
	
	final RepositoryModel repository;
	final UserRef ref;
	
	protected RepoRefPair(final RepositoryModel repository, final UserRef ref) {
		this.repository = repository;
		this.ref = ref;
	}
	
}
