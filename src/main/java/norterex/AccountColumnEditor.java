/*
 * Renders the Account column of the hosting accounts table. Each row object is cast to
 * RemoteConfigAdapter, and the provider found under its remote name fills the cell. The comparison
 * always returns 0, so this column never orders rows.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class AccountColumnEditor extends CustomColumn {
  final HostingProvidersPanel owner;

  AccountColumnEditor(HostingProvidersPanel owner, String s) {
    this.owner = owner;
    super(s);
  }

  public void updateAccount(@NotNull RemoteConfigAdapter account, @NotNull TableCell target) {
    HostingProviderStore.findById(account.getRemoteName()).loadAccount(account, target);
  }

  public int compareAccounts(@NotNull RemoteConfigAdapter account, @NotNull RemoteConfigAdapter other, boolean ascending) {
    return 0;
  }

  @Override
  public void paint(@NotNull Object o, @NotNull TableCell tableCell) {
    this.updateAccount((RemoteConfigAdapter)o, tableCell);
  }

  @Override
  public int compare(@NotNull Object o1, @NotNull Object o2, boolean b) {
    // The ascending flag reaches compareAccounts but cannot change the result, because that method
    // returns 0 for every pair.
    return this.compareAccounts((RemoteConfigAdapter)o1, (RemoteConfigAdapter)o2, b);
  }
}
