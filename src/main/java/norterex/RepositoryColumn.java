/*
 * Column that draws a row as owner/name, with the owner part in the auxiliary theme color. It
 * sorts rows by index, then owner, then name.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class RepositoryColumn extends AbstractTableColumn<RepositoryItem> {
    final BitbucketService service;
    
    RepositoryColumn(final BitbucketService service, final String displayName) {
        super(displayName);
        
        this.service = service;
    }
    
    @Override
    protected void renderRepository(@NotNull final RepositoryItem repository, @NotNull final TableCell cell) {
        final BitbucketRepo origin = repository.getRepository().getRepository();
        
        // The slash belongs to the colored prefix, so only the name uses the default style.
        cell.appendColored(origin.getOwner() + "/", new ThemeColor("table.auxiliary.foregroundDark"));
        cell.append(origin.getName());
    }
    
    @Override
    public int compare(@NotNull final RepositoryItem repository1, @NotNull final RepositoryItem repository2, final boolean order) {
        // The index decides first, so rows with different indexes never compare by owner or name.
        // Each stage applies the order flag to its own result.
        int val = BooleanOrder.compareInts(repository1.getIndex(), repository2.getIndex());
        
        if(val != 0) {
            return BooleanOrder.applyOrder(val, order);
        }
        
        final BitbucketRepo origin1 = repository1.getRepository().getRepository();
        final BitbucketRepo origin2 = repository2.getRepository().getRepository();
        
        val = BooleanOrder.compareValues(origin1.getOwner(), origin2.getOwner());
        
        if(val != 0) {
            return BooleanOrder.applyOrder(val, order);
        }
        
        val = BooleanOrder.compareValues(origin1.getName(), origin2.getName());
        
        return BooleanOrder.applyOrder(val, order);
    }
}
