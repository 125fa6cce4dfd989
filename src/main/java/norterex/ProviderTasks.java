/*
 * Builds the Provider button's pop-up menu of hosting accounts, or shows an info message when
 * there are none. Picking an account opens a repository chooser, and its selected URL goes to the
 * consumer. When stored credentials exist for that URL and it has a host but no user, the
 * credentials' user name is put into the URL before it is formatted.
 */
package norterex;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

/**
 * The clone page's Provider button: a menu of the hosting accounts; the one picked lists its repositories
 * ({@link RepositorySelectDialog}), and the URL of the one selected goes to the consumer, with the user name of the
 * account's credentials for it, if any.
 */
final class ProviderTasks {

  private ProviderTasks() {
  }

  static void queueTasks(@NotNull HostingProviderStore store, @NotNull CloneContext cloneContext, @NotNull Executor executor,
                         @NotNull CredentialsProvider credentials, @NotNull Control anchor, @NotNull ProcessContext context,
                         @NotNull Consumer<String> urlConsumer) {
    final List<RemoteConfigAdapter> accounts = store.getProviders();
    if (accounts.isEmpty()) {
      Dialogs.showInfo("sgCloneNoHostingAccount", "Clone", "No hosting provider account is configured.",
                       "Add one in Edit > Preferences.", false, context);
      return;
    }
    final Menu menu = new Menu(anchor);
    for (RemoteConfigAdapter account : accounts) {
      final MenuItem item = new MenuItem(menu, SWT.PUSH);
      item.setText(account.getName());
      item.addListener(SWT.Selection, event -> {
        // The context is built when the item is clicked. It looks up the account's provider
        // definition by its remote name and gets the full account list.
        final ProviderContext provider = new ProviderContext(HostingProviderStore.findById(account.getRemoteName()), account, executor, store, accounts);
        final RepositorySelectDialog dialog = new RepositorySelectDialog(cloneContext, context, provider);
        dialog.open(new DialogCallback() {
          @Override
          protected void onOk() {
            final RemoteUrl url = dialog.getSelectedRepository();
            // Credentials are looked up by the URL formatted with format(true).
            final Credentials found = credentials.getCredentials(url.format(true));
            // Example: a chosen URL with no user, with stored credentials for user x, is rebuilt
            // with x as its user. A URL that already has a user, or has no host, is passed on as
            // formatted. The last create argument is true when the URL has no scheme.
            urlConsumer.accept(found != null && url.getUser() == null && url.getHost(false) != null
                               ? RemoteUrl.create(url.getScheme(), found.getUsername(), url.getHost(true), url.getPath(false), url.getScheme() == null).format(true)
                               : url.format(true));
          }
        });
      });
    }
    // The anchor's earlier menu is disposed before it is replaced, so repeated presses do not pile
    // up menus.
    if (anchor.getMenu() != null) {
      anchor.getMenu().dispose();
    }
    anchor.setMenu(menu);
    menu.setVisible(true);
  }
}
