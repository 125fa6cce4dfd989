/*
 * Filters the repository select dialog's table by testing each repository name against the typed
 * text. Each call rebuilds the rows from the dialog's full repository list, so the result depends
 * only on the current filter and not on earlier ones.
 */
package norterex;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RepositoryFilterTable extends TableFilter {
    final RepositorySelectDialog dialog;

    RepositoryFilterTable(RepositorySelectDialog dialog, FilterOptions options, ItemTable table, FilterDecorator extra) {
        this.dialog = dialog;
        super(options, table, extra);
    }

    @Override
    protected void applyFilter(@Nullable String filter, boolean wildcard, boolean ignoreCase, @NotNull ItemTable table) {
        Predicate<String> pattern;
        // A null filter matches every name, which restores the complete list.
        if (filter == null) {
            pattern = s -> true;
        } else if (wildcard) {
            pattern = new WildcardPatternFactory(Boolean.TRUE).createPattern(filter);
        } else {
            // Without wildcard mode, the text is matched as a substring of each name.
            pattern = PatternFactories.SUBSTRING.createPattern(filter);
        }

        // Filtering starts from dialog.repositories rather than the table's current rows, so
        // narrowing and then widening the filter brings hidden rows back.
        final List<RepositoryEntry> filteredRepositories = dialog.repositories.stream()
                .filter(repositoryEntry -> pattern.test(repositoryEntry.getName()))
                .collect(Collectors.toList());
        // The rows are replaced first and refresh follows, so the table redraws the new row set.
        table.setRows(filteredRepositories);
        table.refresh();
    }
}
