package norterex;

class RepoRefPair {
	
	final RepositoryModel repository;
	final RefTarget ref;
	
	protected RepoRefPair(final RepositoryModel repository, final RefTarget ref) {
		this.repository = repository;
		this.ref = ref;
	}
	
}
