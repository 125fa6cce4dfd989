/*
 * Edits a Bitbucket account's settings in an SWT page with a token field, a button that generates
 * a token, an SSH checkbox and an OAuth checkbox. createControl must run before any other method
 * that touches these widgets, since it creates them. refreshRepository copies settings into the
 * widgets, and removeRepository copies them back and commits. prepareRepository validates the
 * token before doing that copy. The token generator receives this panel as its TokenCallback, so a
 * generated token lands in the field and resets the app version to the default.
 */
package norterex;

import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public final class BitbucketSettingsPanel implements EditorChecker, TokenCallback, RepositoryActions<BitbucketSettings> {
    private final ErrorReporter cacheStore;
    private final HttpClientFactory requestFactory;
    private final Executor executor;
    private final ServerClient progress;
    private final ProcessContext settings;
    
    private PasswordField tokenField;
    private Button requestButton;
    private CheckBox sshCheckbox;
    private CheckBox oauthCheckbox;
    /**
     * This is the version saved with the settings. It is null until settings are loaded or a token
     * arrives, and a null value means the default version is saved.
     */
    private BitbucketAppVersion selectedProvider;

    public BitbucketSettingsPanel(@NotNull final ErrorReporter cacheStore, @NotNull final HttpClientFactory requestFactory, final Executor executor, final ServerClient progress, @NotNull final ProcessContext settings) {
        super();
        
        this.cacheStore = cacheStore;
        this.requestFactory = requestFactory;
        this.executor = executor;
        this.progress = progress;
        this.settings = settings;
    }
    
    public void checkEditor(@NotNull final EditorControl control) throws ValidationException {
        // Only an absent token fails, and the field's contents are not checked further.
        if(this.tokenField.getTextOrNull() == null) {
            throw new ValidationException("Please enter an OAuth 'refresh' token.");
        }
    }
    
    public void refreshRepository(@NotNull final BitbucketSettings settings) {
        this.tokenField.setText(settings.getRefreshToken());
        this.sshCheckbox.setSelected(settings.useSshUrl());
        this.oauthCheckbox.setSelected(settings.isUseOAuthRepositoryAuthentication());
        this.selectedProvider = settings.getAppVersion();
    }
    
    @NotNull
    public Control createControl(@NotNull final PageHost context, @NotNull final Composite parent) {
        final Composite settingsPanel = CompositeUtils.createComposite(parent);
        
        (this.tokenField = new PasswordField("Token", settingsPanel)).fillHorizontal();
        this.requestButton = ButtonFactory.create(new BitbucketTokenGenerator(this, this.cacheStore, this.requestFactory, this.executor, this.progress, this.settings), settingsPanel);
        this.sshCheckbox = new CheckBox("Use SSH instead of HTTPS to access repositories", settingsPanel);
        (this.oauthCheckbox = new CheckBox("Use OAuth token for repository authentication (instead of password)", settingsPanel)).setSelected(true);
        
        // Registers the OAuth checkbox as a dependent of the SSH checkbox with the true flag.
        DependencyUtils.addDependents(this.sshCheckbox, true, new Dependency[] { DependencyUtils.createDependency(this.oauthCheckbox) });

        final LayoutBuilder layout = LayoutBuilder.create(settingsPanel);
        
        layout.setParent(0, context);
        layout.newRow();
        layout.beginGroup();
        
        layout.addLabeled(this.tokenField, layout.newRow(), 0);
        layout.newRow();
        layout.add(this.requestButton, layout.newRow(), 2, Alignment.FILL, Alignment.BEGIN);
        layout.endGroup();
        
        layout.add(this.sshCheckbox, layout.newRow(), 0, 1, 3);
        layout.newRow();
        layout.add(this.oauthCheckbox, layout.newRow(), 0, 1, 3);
        
        return settingsPanel;
    }
    
    public void setInput(@NotNull final PageContext input) {
        this.tokenField.setInput(input);
        input.addControl(this.requestButton);
        this.sshCheckbox.setInput(input);
        this.oauthCheckbox.setInput(input);
    }
    
    public void prepareRepository(@NotNull final BitbucketSettings settings) throws ValidationException {
        try {
            this.checkEditor(this.tokenField);
        }
        catch(final ValidationException ex) {
            // Rethrows with the token control attached, so the error is tied to that field, and
            // keeps the original message.
            throw new ValidationException(this.tokenField.getControl(), "sgBitbucketSettingsInvalidToken", ex.getMessage(), "Please enter an OAuth 'refresh' token or use 'Request Token' to generate a token.");
        }
        
        this.removeRepository(settings);
    }
    
    public void removeRepository(@NotNull final BitbucketSettings settings) {
        settings.setRefreshToken(this.tokenField.getTextOrNull());
        settings.setUseSshUrl(this.sshCheckbox.isSelected());
        settings.setUseOAuthRepositoryAuthentication(this.oauthCheckbox.isSelected());
        // A panel that was never loaded from settings and never given a token falls back to the
        // default version.
        settings.setVersion((this.selectedProvider != null) ? this.selectedProvider : BitbucketApi.defaultVersion);
        settings.commit();
    }
    
    public void setSelection(@NotNull final EditorRegistry registry) {
        registry.registerCheckingEditor(this.tokenField, this);
    }
    
    public void runInBackground(final BitbucketSettings settings, final Runnable action) {
        // Runs the action at once on the calling thread, and the settings argument is ignored.
        action.run();
    }
    
    @Override
    public void onTokenReceived(final String token) {
        this.tokenField.setText(token);
        // The generator requests tokens for the default version, so the loaded version is replaced
        // to match the new token.
        this.selectedProvider = BitbucketApi.defaultVersion;
    }
}
