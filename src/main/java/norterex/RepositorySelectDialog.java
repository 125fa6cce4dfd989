/*
 * A resizable sheet dialog that lists a hosting provider's repositories in a filterable table and
 * reports the one chosen. Opening it starts a ListRepositoriesTask on the provider's executor,
 * which later calls setRepositories on the UI thread or calls cancelDialog. The Select button is
 * enabled only while exactly one row is selected, and confirming records that row for
 * getSelectedRepository.
 */
package norterex;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

final class RepositorySelectDialog extends BaseDialog {
    private final FilterOptions filterOptions;
    private final Preferences settings;
    private final ProviderContext config;
    private ItemTable table;
    private TableFilter tableFilter;
    List<RepositoryEntry> repositories;
    private RepositoryEntry selected;

    public RepositorySelectDialog(@NotNull WindowContext source, @NotNull ProcessContext processContext, ProviderContext config) {
        super(SWT.SHEET | SWT.DIALOG_TRIM | SWT.RESIZE, "sgHostingProviderSelectRepository", processContext);
        this.filterOptions = FilterOptions.create();
        // Starts as an empty list so the field is never null before setRepositories is called.
        this.repositories = List.of();

        this.config = config;
        this.settings = source.getSettings();
        this.setTitle(config.definition.getLabel(true) + " Projects");
        this.getOkButton().setText("Select");
        this.getOkButton().setEnabled(false);

        this.setStateKey("hostingProvider." + config.definition.getName() + ".repository", source.getWindowState());
    }

    @Override
    @NotNull
    protected Control createControl(@NotNull Composite parent) {
        final var container = CompositeUtils.createComposite(parent);

        Control filterPanel = this.filterOptions.createControl("Filter", container);
        table = new ItemTable(true, container);
        // The store's first list gives columns added with the default flag, the second those added
        // with false, and its third value becomes part of the saved-state key.
        ActivationResult columnSetup = this.config.definition.getStore();
        for (AbstractTableColumn category : (List<AbstractTableColumn>) columnSetup.a) {
            table.addColumn(category);
        }
        for (AbstractTableColumn category : (List<AbstractTableColumn>) columnSetup.b) {
            table.addColumn(category, false);
        }
        table.createColumns();
        table.setSizeHint(5, 350);
        table.addSelectionListener(() -> getOkButton().setEnabled(table.getSelectionCount() == 1));
        table.setDefaultAction(this::onOk);
        // Saved table state is keyed by provider name and that third value, so different column
        // setups keep separate state.
        table.restoreState(settings.node("hostingProvider." + config.definition.getName() + ".repository." + columnSetup.c));
        table.finishSetup();

        tableFilter = new RepositoryFilterTable(this, filterOptions, table, null);
        tableFilter.install();

        // The supplier is asked for the message at display time, which tells a list emptied by the
        // filter apart from one with no repositories.
        table.setEmptyMessage((Supplier<String>) () -> tableFilter.getFilterText() != null ? "No repository matches the entered filter." : "No repository found.");
        FormBuilder builder = FormBuilder.of(container);
        builder.add(filterPanel);
        builder.addSpacer();
        builder.setPanel(table.getControl());
        return container;
    }

    @Override
    protected void onOpen() {
        super.onOpen();
        ThreadChecker.runInUi(() -> {
            this.config.executor.execute(new ListRepositoriesTask(this, config, getProcessContext()));
        }, this);
    }

    @Override
    protected void onOk() {
        // Fails fast if no row is selected; getSelectedRepository reads this field, so call it
        // only after OK.
        this.selected = Preconditions.checkNotNull((RepositoryEntry) table.getSelectedItem());
        super.onOk();
    }

    public RemoteUrl getSelectedRepository() {
        return this.selected.getSelection();
    }

    public void setRepositories(List repositories) {
        // Must run on the UI thread; replacing the list and then re-running the filter refreshes
        // the table.
        ThreadChecker.checkUiThread();
        this.repositories = repositories;
        tableFilter.refilter();
    }

    public void cancelDialog() {
        // Calling this on a disposed dialog does nothing; otherwise the dialog closes with -1
        // rather than the OK result.
        if (isDisposed()) {
            return;
        }
        this.close(-1);
    }
}
