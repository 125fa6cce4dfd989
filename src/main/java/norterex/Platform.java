/*
 * Holds the provider and account lists, each wrapped in Items, which copies it with List.copyOf.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The hosting providers the program offers and the accounts configured for them.
 */
public final class Platform {
  @NotNull private final Items<HostingProvider> providers;
  @NotNull private final Items<RemoteConfigAdapter> accounts;

  public Platform(@NotNull List<HostingProvider> providers, @NotNull List<RemoteConfigAdapter> accounts) {
    this.providers = new Items<>(providers);
    this.accounts = new Items<>(accounts);
  }

  @NotNull
  public Items<HostingProvider> getProviders() {
    return providers;
  }

  @NotNull
  public Items<RemoteConfigAdapter> getAccounts() {
    return accounts;
  }

  public static final class Items<T> {
    @NotNull private final List<T> items;

    Items(@NotNull List<T> items) {
      // The copy is unmodifiable and ignores later changes to the caller's list; a null element
      // throws NullPointerException here.
      this.items = List.copyOf(items);
    }

    @NotNull
    public List<T> getAll() {
      return items;
    }
  }
}
