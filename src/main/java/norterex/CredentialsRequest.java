/*
 * Call obtain before getJson, since obtain fills the secret that getJson sends. obtain reads the
 * host's entry from the RepositorySpec store and falls back to a dialog run through ThreadChecker.
 * getJson makes an authenticated GET and expects a JSON object back. A 401 leads to forget plus an
 * ApiException, and any other status of 400 or above leads to an IOException.
 */
package norterex;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;

/**
 * The credentials for a CI server: those the secure store keeps for the host, else those the user enters, which the
 * store then keeps. A server that refuses them drops them from the store, so the next query asks again.
 */
final class CredentialsRequest {
  @NotNull private final String hostKey;
  @NotNull private final String serviceName;
  @NotNull private final AuthType authType;
  @NotNull private final RepositorySpec store;
  @NotNull private final ProcessContext context;
  /**
   * Null until obtain succeeds; it is set from the store entry or the prompt, then sent by
   * getJson.
   */
  @Nullable private String secret;

  CredentialsRequest(@NotNull String hostKey, @NotNull String serviceName, @NotNull AuthType authType, @NotNull RepositorySpec store,
                     @NotNull ProcessContext context) {
    this.hostKey = hostKey;
    this.serviceName = serviceName;
    this.authType = authType;
    this.store = store;
    this.context = context;
  }

  /**
   * @return false if the user cancelled the prompt
   */
  boolean obtain() {
    final RepositorySpec.Entry entry = store.getEntry(hostKey);
    secret = entry != null ? entry.getValue() : null;
    if (secret == null) {
      // prompt builds SWT widgets, so it runs through ThreadChecker.syncCall, and its returned
      // text becomes the secret; null means the user cancelled.
      secret = ThreadChecker.syncCall(this::prompt);
      if (secret == null) {
        return false;
      }
      // Without an entry for the host, the entered secret lives only in this request; with an
      // entry, it is written to that entry and committed.
      if (entry != null) {
        entry.setValue(secret);
        store.commit(entry);
      }
    }
    return true;
  }

  /**
   * Sends a GET with the credentials, Basic for a user name and token, else Bearer.
   *
   * @throws ApiException if the server refused the credentials
   */
  @NotNull
  JSONObject getJson(@NotNull URL url, @NotNull HttpClientFactory connections, @NotNull SslSettings sslSettings) throws IOException {
    final HttpURLConnection connection = connections.open(url);
    JsonAccess.configure(connection, sslSettings, url.toString(), new ParseState(), new ParseState());
    connection.setRequestProperty("Accept", "application/json");
    // Basic sends the user:token text as UTF-8 bytes in Base64; for example, user "a" and token
    // "b" give "Basic YTpi".
    connection.setRequestProperty("Authorization", authType == AuthType.userNameToken
      ? "Basic " + Base64.getEncoder().encodeToString(String.valueOf(secret).getBytes(StandardCharsets.UTF_8)) : "Bearer " + secret);
    final int status = connection.getResponseCode();
    // A 401 clears the stored secret first, so the next obtain finds none and prompts again.
    if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
      forget();
      throw new ApiException(serviceName + " at " + hostKey + " refused the credentials");
    }
    // Any other status of 400 or above, such as 404 or 500, fails without touching the store.
    if (status >= 400) {
      throw new IOException(serviceName + " answered " + status + " to " + url);
    }
    // Anything readJson returns that is not a JSONObject, such as an array or null, is rejected.
    if (!(ApiClient.readJson(connection) instanceof JSONObject object)) {
      throw new IOException(url + " sent no JSON object");
    }
    return object;
  }

  /**
   * Clears the entry's value rather than removing the entry, then commits the cleared entry to the
   * store.
   */
  private void forget() {
    final RepositorySpec.Entry entry = store.getEntry(hostKey);
    if (entry != null) {
      entry.setValue(null);
      store.commit(entry);
    }
  }

  /**
   * @return {@code user:token} or the token, null if cancelled
   */
  @Nullable
  private String prompt() {
    final Shell shell = Dialogs.createShell(serviceName, context);
    Dialogs.createMessage(shell, null, "Log in to " + serviceName + " at " + hostKey + " to see the build status.", null);
    final Composite fields = new Composite(shell, SWT.NONE);
    fields.setLayout(new GridLayout(2, false));
    fields.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    // The user field exists only for userNameToken; other auth types ask for a single access
    // token.
    final LabeledTextField user = authType == AuthType.userNameToken ? new LabeledTextField("User name", false, fields) : null;
    final PasswordField token = new PasswordField(authType == AuthType.userNameToken ? "API token" : "Access token", fields);
    token.fillHorizontal();
    // The one-element array lets the OK listener hand back the text; it stays null unless OK is
    // pressed.
    final String[] result = new String[1];
    final Composite buttons = Dialogs.createButtonBar(shell);
    final Button ok = new Button(buttons, SWT.PUSH);
    ok.setText("OK");
    ok.addListener(SWT.Selection, event -> {
      // Both fields are trimmed and joined as user:token; for example, " ann " and "x1 " give
      // "ann:x1". Without a user field, only the token is returned.
      result[0] = (user != null ? user.getText().trim() + ":" : "") + token.getText().trim();
      shell.dispose();
    });
    final Button cancel = new Button(buttons, SWT.PUSH);
    cancel.setText("Cancel");
    cancel.addListener(SWT.Selection, event -> shell.dispose());
    // Pressing Enter selects OK.
    shell.setDefaultButton(ok);
    Dialogs.run(shell);
    return result[0];
  }
}
