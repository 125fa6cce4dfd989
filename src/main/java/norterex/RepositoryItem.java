/*
 * Row entry that pairs a Bitbucket repository reference with an index. The URL and name it reports
 * come straight from the reference, and the index is the first key the repository column sorts by.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class RepositoryItem implements RepositoryEntry {
    private final BitbucketRepositoryRef repository;
    private final int index;

    RepositoryItem(@NotNull final BitbucketRepositoryRef repository, final int index) {
        super();
        
        this.repository = repository;
        this.index = index;
    }
    
    @Override
    @NotNull
    public RemoteUrl getSelection() {
        return this.repository.getUrl();
    }
    
    @Override
    @NotNull
    public String getName() {
        return this.repository.getName();
    }
    
    public BitbucketRepositoryRef getRepository() {
        return this.repository;
    }

    public int getIndex() {
        return this.index;
    }
}
