package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The hosting providers the program knows, and the accounts configured for them: each account under a settings
 * prefix of its own ({@code hosting.account.<id>.}) with its provider's id, its secrets in the secure store; and the
 * server certificates trusted though the JDK doesn't trust them, by SHA-1 fingerprint under
 * {@code hosting.certificates.<host>}.
 */
public final class HostingProviderStore implements ServerClient {

  /**
   * Copy-on-write, so findById and getVisibleProviders can iterate while register runs on another
   * thread without a ConcurrentModificationException.
   */
  private static final List<HostingProvider> PROVIDERS = new CopyOnWriteArrayList<>();
  private static final String ACCOUNTS = "accounts";
  private static final String ACCOUNT_PREFIX = "hosting.account.";
  private static final String PROVIDER = "provider";
  private static final String ID = "id";
  private static final String CERTIFICATES = "certificates.";

  private final SettingsStore settings;
  private final RepositorySpec secureStore;
  private final Preferences preferences;

  public HostingProviderStore(@NotNull SettingsStore settings, @NotNull RepositorySpec secureStore) {
    this.settings = settings;
    this.secureStore = secureStore;
    this.preferences = new Preferences(settings, "hosting");
  }

  /**
   * Makes the providers known, in the order the Add dialog offers them.
   */
  public static void register(@NotNull List<HostingProvider> providers) {
    for (HostingProvider provider : providers) {
      // A provider of a name already known replaces the earlier one and moves to the end of the
      // list, so each name is held once.
      PROVIDERS.removeIf(known -> known.getName().equals(provider.getName()));
      PROVIDERS.add(provider);
    }
  }

  @Nullable
  public static HostingProvider findById(@Nullable String id) {
    for (HostingProvider provider : PROVIDERS) {
      if (provider.getName().equals(id)) {
        return provider;
      }
    }
    return null;
  }

  @NotNull
  public static List<HostingProvider> getVisibleProviders() {
    // This is a copy, so callers can't change the registry through it.
    return new ArrayList<>(PROVIDERS);
  }

  /**
   * @return the usage statistics beside the settings
   */
  @NotNull
  public MessageBundle getStatistics() {
    return new MessageBundle(MessageBundle.getSentFile(settings));
  }

  @NotNull
  public RepositorySpec getSettings() {
    return secureStore;
  }

  @Override
  public boolean isTrusted(@NotNull String host, @NotNull String fingerprint) {
    for (String trusted : Preferences.readSet(CERTIFICATES + host, Set.of(), preferences)) {
      // Stored fingerprints match ignoring case and surrounding whitespace.
      if (trusted.trim().equalsIgnoreCase(fingerprint)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The account's settings with its secrets from the secure store.
   *
   * @param interactive whether the user may be asked to open the secure store
   * @throws CancelException if the secure store can't be opened
   */
  @NotNull
  public RemoteSettings resolveConfig(@NotNull RemoteConfigAdapter adapter, boolean interactive, @Nullable ProcessContext context) throws CancelException {
    final RemoteSettings settings = adapter.tryFetchSettings(secureStore, interactive ? AuthPrompts.create(context) : null);
    if (settings == null) {
      throw new CancelException();
    }
    return settings;
  }

  /**
   * @return the stored accounts, read anew
   */
  @NotNull
  public synchronized List<RemoteConfigAdapter> getProviders() {
    final List<RemoteConfigAdapter> accounts = new ArrayList<>();
    for (String id : Preferences.readSet(ACCOUNTS, Set.of(), preferences)) {
      final Preferences account = new Preferences(settings, ACCOUNT_PREFIX + id);
      final RemoteConfigAdapter adapter = createSettingsFrom(account.getString(PROVIDER, null), account);
      // Accounts of a provider no longer registered are left out here, but stay in the settings.
      if (adapter != null) {
        accounts.add(adapter);
      }
    }
    return accounts;
  }

  /**
   * @return the stored accounts of the provider of that name ({@link HostingProvider#getName()}), read anew
   */
  @NotNull
  public Set<RemoteConfigAdapter> getKeys(@NotNull String providerName) {
    final Set<RemoteConfigAdapter> accounts = new LinkedHashSet<>();
    for (RemoteConfigAdapter account : getProviders()) {
      if (account.getRemoteName().equals(providerName)) {
        accounts.add(account);
      }
    }
    return accounts;
  }

  /**
   * Stores these accounts as the configured ones; the others are dropped, their secrets too.
   */
  public synchronized void setProviders(@NotNull Collection<? extends RemoteConfigAdapter> adapters) {
    final Set<String> previous = Preferences.readSet(ACCOUNTS, Set.of(), preferences);
    final Set<String> stored = new LinkedHashSet<>();
    for (RemoteConfigAdapter adapter : adapters) {
      // Saving gives a new account its id, so the set holds every passed account's id, in the
      // order given.
      stored.add(save(adapter).getString(ID, null));
    }
    // The list of ids is written first; only then are the accounts that left it dropped.
    Preferences.writeSet(ACCOUNTS, stored, preferences);
    for (String id : previous) {
      if (!stored.contains(id)) {
        // Any setting under the dropped account's prefix whose value names an entry of the secure
        // store has that secret cleared and committed.
        settings.getValues().forEach((key, value) -> {
          final RepositorySpec.Entry secret = key.startsWith(ACCOUNT_PREFIX + id + ".") ? secureStore.getEntry(value) : null;
          if (secret != null && secret.getValue() != null) {
            secret.setValue(null);
            secureStore.commit(secret);
          }
        });
        // Only after its secrets are cleared are the account's own settings reset, since the loop
        // above reads them.
        new Preferences(settings, ACCOUNT_PREFIX + id).reset();
      }
    }
  }

  /**
   * The account takes these settings, and they are stored.
   */
  public synchronized void updateProvider(@NotNull RemoteConfigAdapter adapter, @NotNull RemoteSettings account) {
    adapter.setOverride(account);
    save(adapter);
  }

  /**
   * @return the settings the account is stored in
   */
  @NotNull
  private Preferences save(@NotNull RemoteConfigAdapter adapter) {
    final Preferences config = adapter.getOrCreateConfig(() -> {
      // The lowest id whose "id" setting is unset; for example, with accounts 0 and 2 stored, the
      // new one gets 1.
      int id = 0;
      while (settings.get(ACCOUNT_PREFIX + id + "." + ID) != null) {
        id++;
      }
      final Preferences created = new Preferences(settings, ACCOUNT_PREFIX + id);
      created.putString(ID, String.valueOf(id));
      return created;
    });
    config.putString(PROVIDER, adapter.getRemoteName());
    // The stored config is committed through an adapter freshly created for the provider on that
    // config.
    createSettingsFrom(adapter.getRemoteName(), config).commitChanges();
    return config;
  }

  /**
   * @return the account of the provider, null for an unknown one; Azure DevOps accounts have no provider in the
   * Add dialog
   */
  @Nullable
  private RemoteConfigAdapter createSettingsFrom(@Nullable String providerName, @NotNull Preferences account) {
    final HostingProvider provider = findById(providerName);
    // Azure DevOps accounts are recognised by the provider id "azure" alone.
    return provider != null ? provider.createSettingsFrom(account, secureStore)
                            : "azure".equals(providerName) ? new AzureConfigStore(account, secureStore) : null;
  }
}
