package norterex;

import java.util.List;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/**
 * What the repository list of one hosting account works with: its provider, the account, the secure store, the
 * executor of the listing, and the account store with all accounts (checked for duplicates when the account is
 * edited, stored again afterwards).
 */
final class ProviderContext {

  @NotNull final HostingProvider definition;
  @NotNull final RemoteConfigAdapter provider;
  @NotNull final RepositorySpec settings;
  @NotNull final Executor executor;
  @NotNull final HostingProviderStore registry;
  @NotNull final List<RemoteConfigAdapter> allProviders;
  @NotNull final List<RemoteConfigAdapter> providers;

  ProviderContext(@NotNull HostingProvider definition, @NotNull RemoteConfigAdapter provider, @NotNull Executor executor,
                  @NotNull HostingProviderStore registry, @NotNull List<RemoteConfigAdapter> accounts) {
    this.definition = definition;
    this.provider = provider;
    this.settings = registry.getSettings();
    this.executor = executor;
    this.registry = registry;
    this.allProviders = accounts;
    this.providers = accounts;
  }
}
