/*
 * When the add-account dialog is confirmed, takes its account settings (which must not be null),
 * wraps them in a provider-specific settings adapter, adds that adapter to the owning task's
 * account list and selects it in the list editor.
 */
package norterex;

class AccountLoadCallback extends DialogCallback {
  final HostingProviderAddDialog loader;
  final AccountLoadTask parent;

  AccountLoadCallback(AccountLoadTask parent, HostingProviderAddDialog loader) {
    this.parent = parent;
    this.loader = loader;
    super();
  }

  @Override
  protected void onOk() {
    RemoteSettings config = Preconditions.checkNotNull(this.loader.getAccount());
    RemoteConfigAdapter account = HostingProviderStore.findById(config.getRemoteName()).createSettings(this.parent.taskRunner);
    account.setOverride(config);
    this.parent.accounts.add(account);
    this.parent.owner.listEditor.getViewer().select(account);
  }
}
