/*
 * Text column that shows each row's repository name, read through the item's repository reference.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class NameColumn extends TextColumn<RepositoryItem> {
    final BitbucketService service;
    
    NameColumn(final BitbucketService service, final String displayName) {
        super(displayName);
        
        this.service = service;
    }
    
    @Override
    public String getText(@NotNull final RepositoryItem repository) {
        return repository.getRepository().getRepository().getName();
    }
}
