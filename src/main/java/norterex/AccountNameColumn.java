/*
 * Text column that shows each account's name. A row object that is not a RemoteConfigAdapter fails
 * the cast with ClassCastException.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class AccountNameColumn extends TextColumn {
  final HostingProvidersPanel owner;

  AccountNameColumn(HostingProvidersPanel owner, String s) {
    this.owner = owner;
    super(s);
  }

  public String getLabel(@NotNull RemoteConfigAdapter account) {
    return account.getName();
  }

  @Override
  public String getText(@NotNull Object o) {
    return this.getLabel((RemoteConfigAdapter)o);
  }
}
