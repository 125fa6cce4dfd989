/*
 * Text column that shows each row's repository owner, read through the item's repository
 * reference.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class OwnerColumn extends TextColumn<RepositoryItem> {
    final BitbucketService service;
    
    OwnerColumn(final BitbucketService service, final String displayName) {
        super(displayName);
        
        this.service = service;
    }
    
    @Override
    public String getText(@NotNull final RepositoryItem repository) {
        return repository.getRepository().getRepository().getOwner();
    }
}
