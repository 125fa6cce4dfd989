/*
 * Runs when the edit dialog is confirmed. It stores the dialog's settings on the account as an
 * override before calling onDone, so the completion action sees the updated account.
 */
package norterex;

class AccountConnectCallback extends DialogCallback {
  final HostingProviderEditDialog fetcher;
  final RemoteConfigAdapter account;
  final Runnable onDone;
  final HostingProvidersPanel owner;

  AccountConnectCallback(HostingProvidersPanel owner, HostingProviderEditDialog fetcher, RemoteConfigAdapter account, Runnable onDone) {
    this.owner = owner;
    this.fetcher = fetcher;
    this.account = account;
    this.onDone = onDone;
    super();
  }

  @Override
  protected void onOk() {
    RemoteSettings config = this.fetcher.getAccount();
    this.account.setOverride(config);
    this.onDone.run();
  }
}
