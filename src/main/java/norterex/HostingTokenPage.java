/*
 * Runs a browser-based OAuth authorization through a local callback server and hands the resulting
 * token to a consumer. onOpen starts LocalOAuthServer with three callbacks. The first, given a
 * number, builds the authorization link, copies it, shows it and opens it when a launcher is set.
 * The second exchanges a received code on the executor, then either delivers the result and closes
 * or shows an error. The third shows an error dialog when the server reports a failure. cancel
 * stops the server, and every widget update is sent back to the UI thread.
 */
package norterex;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public final class HostingTokenPage extends WizardPage {

    private static final Logger LOG = LoggerFactory.getLogger("norterex.hostingProvider");
    /**
     * Stored as raw types; the constructor's type parameter T ties the authorizer's result type to
     * the consumer's argument, which lets the result be passed on without a cast.
     */
    private final Function tokenSupplier;
    private final TokenAuthorizer authorizer;
    private final Consumer tokenConsumer;
    private final Executor executor;
    @NotNull
    private final String providerName;
    private final ProcessContext taskContext;
    /**
     * Null until onOpen starts the server; cancel stops it.
     */
    private LocalOAuthServer pollTask;
    private LabeledTextField linkField;
    /**
     * Set only through start; a page shown in another way displays the link without opening a
     * browser.
     */
    private BrowserLauncher launcher;

    public <T> HostingTokenPage(@NotNull final Function<Integer, String> tokenSupplier,
                            @NotNull final TokenAuthorizer<T> authorizer,
                            @NotNull final Consumer<T> tokenConsumer,
                            @NotNull final Executor executor,
                            @NotNull final String providerName,
                            @NotNull final ProcessContext taskContext) {
        super(SWT.SHEET | SWT.DIALOG_TRIM | SWT.RESIZE, "sgProviderGenerateToken", "Generate a new API token for " + providerName,
            "Authenticate at " + providerName + " and grant access to NorteRex.", taskContext);
        this.tokenSupplier = tokenSupplier;
        this.authorizer = authorizer;
        this.tokenConsumer = tokenConsumer;
        this.executor = executor;
        this.providerName = providerName;
        this.taskContext = taskContext;
        setTitle("Generate API Token");
        getHeader().setMessage("Authenticate");
    }

    /**
     * Shows the page, which starts the authorization; the link is opened with the launcher.
     */
    public void start(@NotNull final BrowserLauncher launcher) {
        this.launcher = launcher;
        show(DialogMode.DEFAULT);
    }

    @Override
    protected void onOpen() {
        // The OK button and header stay disabled until a code exchange finishes.
        getOkButton().setEnabled(false);
        getHeader().setEnabled(false);
        // The first callback's number goes to tokenSupplier; for example, 8123 yields the URL that
        // is then copied to the clipboard, put in the read-only link field and opened when a
        // launcher exists.
        pollTask = LocalOAuthServer.start(executor,
            integer -> ThreadChecker.runInUi(() -> {
                final String url = (String) HostingTokenPage.this.tokenSupplier.apply(integer);
                ThreadChecker.setClipboardText(url);
                linkField.setText(url);
                if (launcher != null) {
                    launcher.open(url);
                }
            }, HostingTokenPage.this),
            (BiConsumer<String, Integer>) (code, integer) -> ThreadChecker.runInUi(() -> {
                final Shell shell = getShell();
                // The dialog is brought to the front when the code arrives, and the exchange
                // itself then runs off the UI thread.
                shell.forceActive();
                executor.execute(() -> {
                    final ResponseTransform transform = new ResponseTransform();
                    final String[] error = new String[1];
                    try {
                        // ResponseTransform carries the authorizer's result to the UI callback; if
                        // the exchange throws IOException, the value stays unset and the message
                        // is kept instead.
                        transform.set(HostingTokenPage.this.authorizer.apply(code, integer));
                    } catch (IOException e) {
                        LOG.error(e.getMessage(), e);
                        error[0] = e.getMessage();
                    }
                    ThreadChecker.runInUi(() -> {
                        shell.setCursor(null);
                        getHeader().setEnabled(true);
                        getOkButton().setEnabled(true);
                        final Object result = transform.get();
                        // A non-null result goes to the consumer and the base onOk closes the
                        // page; with neither a result nor a message, the page stays open with its
                        // controls enabled.
                        if (result != null) {
                            HostingTokenPage.this.tokenConsumer.accept(result);
                            HostingTokenPage.super.onOk();
                        } else if (error[0] != null) {
                            setError(error[0], true);
                        }
                    }, shell);
                });
            }, HostingTokenPage.this),
            (Consumer<String>) reason -> ThreadChecker.runInUi(() -> {
                getShell().forceActive();
                // A null reason is shown as empty detail text.
                Dialogs.showError("sgProviderGenerateTokenInternalServerFailed",
                    HostingTokenPage.this.providerName + " OAuth Authorization",
                    "The OAuth authorization has failed.", Strings.nullToEmpty(reason), false, taskContext, new ThemeComponent[0]);
            }, HostingTokenPage.this));
    }

    @Override
    @NotNull
    protected Control createControl(@NotNull final Composite parent) {
        final Composite panel = CompositeUtils.createComposite(parent);
        linkField = new LabeledTextField("Link", false, panel);
        linkField.setEditable(false);
        linkField.setContext(uiContext);
        final LinkPanel linkPanel = LinkPanel.create(panel);
        // The explanatory label is wrapped at width 400 and placed at row 0, column 0 with spans 1
        // and 2, above the link row.
        linkPanel.build().add(LabelFactory.createLabel("Your browser should have opened automatically, let you authenticate with your preferred account at " + providerName + " and grant access to " + Product.getName() + ". If this didn't happen, manually open following link:", ThreadChecker.getTheme().getDefaultFont(), 400, panel), 0, 0, 1, 2);
        linkPanel.newRow();
        linkPanel.build().fillWidth();
        linkPanel.addField(linkField);
        return panel;
    }

    @Override
    protected void cancel(final int buttonId) {
        // The base cancel runs first; pollTask is still null if the page is cancelled before
        // onOpen, so the stop call is guarded.
        super.cancel(buttonId);
        if (pollTask != null) {
            pollTask.stop();
        }
    }
}
