/*
 * A table column that shows a repository's original path as a dimmed parent prefix followed by its
 * name. It sorts rows by repository name in natural order.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class RepositoryNameColumn extends AbstractTableColumn<RepositoryRow> {

    final GitHubProvider2 provider;

    RepositoryNameColumn(final GitHubProvider2 provider, final String title) {
        super(title);
        this.provider = provider;
    }

    @Override
    protected void renderRepository(@NotNull final RepositoryRow row, @NotNull final TableCell cell) {
        // For a path a/b/repo, the cell gets "a/b/" in the auxiliary dark foreground color, then
        // "repo" in the default style.
        final FilePathSpec path = row.getItem().getRepository().getOriginal();
        cell.appendColored(path.getParent().getPath() + "/", new ThemeColor("table.auxiliary.foregroundDark"));
        cell.append(path.getName());
    }

    @Override
    public int compare(@NotNull final RepositoryRow r1, @NotNull final RepositoryRow r2, final boolean descending) {
        final RepositoryModel model1 = r1.getItem().getRepository();
        final RepositoryModel model2 = r2.getItem().getRepository();
        // Sorting uses the model's name rather than the rendered path, so rows under different
        // parents interleave; the descending flag is handed to BooleanOrder.
        return BooleanOrder.applyOrder(NaturalComparator.INSTANCE.compare(model1.getName(), model2.getName()), descending);
    }
}
