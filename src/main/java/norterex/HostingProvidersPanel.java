/*
 * Settings page that shows hosting provider accounts in a two-column table with list edit buttons,
 * and moves them to and from a HostingProviderStore. createControl must run first, because
 * getItems, setModel and saveAccounts all use the viewer it builds. setModel must run before add
 * or edit, since both read the model's settings. Adding goes through RepositorySpec.runWith,
 * AccountLoadTask and the add dialog. Editing fetches the account's settings asynchronously, opens
 * the edit dialog and, on OK, stores the result as an override through AccountConnectCallback.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HostingProvidersPanel implements SettingsPage, ListEditHandler {
	private final int helpContextId;
	final Executor executor;
	final ProcessContext context;
	private TableViewerModel viewer;
	ListEditButtons listEditor;
	private HostingProviderStore model;

	public HostingProvidersPanel(int helpContextId, @NotNull Executor executor, @NotNull ProcessContext context) {
		this.helpContextId = helpContextId;
		this.executor = executor;
		this.context = context;
	}

	@Override
	public String getTitle() {
		return "Hosting Providers";
	}

	@Override
	public ItemList getItems() {
		return this.viewer.getItems();
	}

	public void refreshAccounts(EditorHost refresh, @Nullable RemoteConfigAdapter adapter, Consumer statusListener) {
		ItemList repositories = this.viewer.getItems();
		RepositorySpec tasks = this.model.getSettings();
		// The task receives the live item list together with the same settings object that runs
		// it, and auth prompts are bound to this panel's context.
		tasks.runWith(AuthPrompts.create(this.context), new AccountLoadTask(this, repositories, tasks));
	}

	public void connectAccount(RemoteConfigAdapter adapter, EditorHost refresh, Runnable statusListener) {
		// The provider lookup and the dialog both wait for fetchAsync to deliver the settings. The
		// dialog gets a copy of the current items, and statusListener runs only after the dialog
		// is confirmed.
		adapter.fetchAsync(this.model.getSettings(), AuthPrompts.create(this.context),
				(Consumer<RemoteSettings>) repositoryEntry -> {
					HostingProvider store = HostingProviderStore.findById(adapter.getRemoteName());
					HostingProviderEditDialog dialog = new HostingProviderEditDialog(store, repositoryEntry,
							new ArrayList<>(this.getItems()), null,
							executor, this.context);
					dialog.open(new AccountConnectCallback(this, dialog, adapter, statusListener));
				});
	}

	@Override
	@NotNull
	public Control createControl(@NotNull Composite parent) {
		Composite container = CompositeUtils.createComposite(parent);
		ItemTable table = this.createAccountTable(container);
		table.setMinimumSize(new Point(180, 120));
		// Rows start sorted by the Name column, the only column whose comparison distinguishes
		// rows.
		table.setSortColumns(new SortColumn[] {new SortColumn("Name", false)});
		Control tableControl = table.getControl();

		this.viewer = new TableViewerModel(table);
		// An empty list is installed at once, so getItems and setModel have a list to work on
		// before any model arrives.
		this.viewer.setItems(new ItemList());

		this.listEditor = new ListEditButtons(this.viewer, this);
		Control listControl = this.listEditor.createControl(Collections.emptyList(), container);
		LayoutBuilder layout = LayoutBuilder.create(container);
		layout.withoutMargins();
		layout.fillWidth();
		layout.fillHeight();
		layout.grabWidth();
		layout.grabHeight();
		layout.spacing();
		layout.add(LabelFactory.createInfoLabel(
				"You may configure hosting provider accounts to simplify accessing your hosted repositories or to enable the GitHub pull request and comment features.",
				ThreadChecker.getTheme().getHintColor(), this.helpContextId, container), 0, 0, 1, 3);
		layout.add(tableControl, 2, 0);
		layout.add(listControl, 2, 2);
		return container;
	}

	@Override
	public void init(@NotNull PageContext input) {
		// listEditor is created in createControl, so calling init before it throws
		// NullPointerException.
		this.listEditor.init(input);
	}

	public void saveAccounts(HostingProviderStore store) {
		// The raw cast passes the table's current rows to the store, including changes made
		// through the add and edit dialogs.
		store.setProviders((Collection) this.viewer.getItems());
	}

	public void setModel(HostingProviderStore model) {
		this.model = model;
		// Replaces the table's contents with the model's providers. The viewer must already exist,
		// so this has to follow createControl.
		Lists.setAll((Collection) this.viewer.getItems(), (Collection) model.getProviders());
	}

	private ItemTable createAccountTable(Composite parent) {
		ItemTable table = new ItemTable(true, parent);
		table.addColumn(new AccountNameColumn(this, "Name"));
		table.addColumn(new AccountColumnEditor(this, "Account"));
		return table;
	}

	@Override
	public void edit(Object object, EditorHost refresh, Runnable statusListener) {
		// A selected row that is not a RemoteConfigAdapter fails this cast with
		// ClassCastException.
		this.connectAccount((RemoteConfigAdapter) object, refresh, statusListener);
	}

	@Override
	public void add(EditorHost refresh, @Nullable Object object, Consumer statusListener) {
		// The object may be null, since add declares it @Nullable, and null passes the cast
		// unchanged.
		this.refreshAccounts(refresh, (RemoteConfigAdapter) object, statusListener);
	}

}
