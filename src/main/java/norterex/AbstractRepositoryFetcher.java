/*
 * Panel factory for a hosting account: accepts looks a URL up on a background thread and stores
 * the found repository in a field. buildPanel and getDescriptor then read that field, so accepts
 * must run before them. Each accepts call replaces the stored result, using settings fetched from
 * the remote configuration for the spec given at construction.
 */
package norterex;

import java.io.IOException;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves a URL to the hosted repository of one account, and shows it.
 */
public abstract class AbstractRepositoryFetcher<A extends RemoteSettings> implements HostingProviderPanelFactory {

  private static final Logger LOG = LoggerFactory.getLogger("norterex.hostingProvider");

  private final RemoteConfigAdapter config;
  private final RepositorySpec spec;
  @Nullable
  private RepositoryEntry repository;

  protected AbstractRepositoryFetcher(@NotNull RemoteConfigAdapter config, @NotNull RepositorySpec spec) {
    this.config = config;
    this.spec = spec;
  }

  @Nullable
  protected abstract RepositoryEntry fetchRepository(@NotNull RemoteUrl url, @NotNull A settings, @NotNull ProcessContext context) throws IOException, RepoException;

  /**
   * Looks the URL up with the account; in the background.
   *
   * @return whether it is a repository of the account's host
   */
  @Override
  @SuppressWarnings("unchecked")
  public boolean accepts(@NotNull RemoteUrl url, @NotNull ProcessContext ctx) {
    ThreadChecker.checkBackgroundThread();
    final RemoteSettings settings = config.tryFetchSettings(spec, null);
    // Cleared first, so a lookup without settings or with an error never leaves an earlier
    // repository behind.
    repository = null;
    if (settings != null) {
      try {
        repository = fetchRepository(url, (A) settings, ctx);
      }
      catch (IOException | ApiException | RepoException e) {
        LOG.warn("Could not look up " + url + ": " + e.getMessage());
      }
    }
    return repository != null;
  }

  @NotNull
  @Override
  public Composite buildPanel(@NotNull Composite parent, @NotNull PageContext page) {
    final Composite panel = CompositeUtils.createComposite(parent);
    final LabeledTextField name = new LabeledTextField("Repository", false, panel);
    final LabeledTextField url = new LabeledTextField("URL", false, panel);
    // Without an accepted repository both fields stay empty.
    if (repository != null) {
      name.setText(repository.getName());
      url.setText(repository.getSelection().format(false));
    }
    // Both fields are read-only; they only show the result.
    name.setEditable(false);
    url.setEditable(false);
    name.setInput(page);
    url.setInput(page);
    final LayoutBuilder layout = LayoutBuilder.create(panel);
    layout.fillWidth();
    layout.grabWidth();
    layout.addLabeled(name, layout.newRow(), 0);
    layout.addLabeled(url, layout.newRow(), 0);
    return panel;
  }

  @Nullable
  @Override
  public PanelDescriptor getDescriptor() {
    // The repository entry serves as the descriptor; null when the last accepts found nothing.
    return repository;
  }
}
