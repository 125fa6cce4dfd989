/*
 * Deferred step that the hosting panel hands to RepositorySpec.runWith. When it proceeds, it opens
 * the add dialog over the current accounts and the visible providers, and routes the result to
 * AccountLoadCallback.
 */
package norterex;

import java.util.ArrayList;

class AccountLoadTask extends AccountCallback {
  final ItemList accounts;
  final RepositorySpec taskRunner;
  final HostingProvidersPanel owner;

  AccountLoadTask(HostingProvidersPanel owner, ItemList accounts, RepositorySpec taskRunner) {
    this.owner = owner;
    this.accounts = accounts;
    this.taskRunner = taskRunner;
    super();
  }

  @Override
  public void proceed() {
    // Copying the accounts into a new ArrayList means the dialog works on its own list, not on the
    // panel's live ItemList.
    HostingProviderAddDialog dialog = new HostingProviderAddDialog(new ArrayList<>(this.accounts), HostingProviderStore.getVisibleProviders(), this.owner.executor, this.owner.context);
    dialog.open(new AccountLoadCallback(this, dialog));
  }
}
