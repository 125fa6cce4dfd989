/*
 * Azure DevOps credentials that present the fixed username "oauth" and the session token's value
 * as the password. When the server rejects them, onVerified throws a RepoException pointing to the
 * Azure provider configuration.
 */
package norterex;

class OAuthCredentials implements Credentials {

  final AzureCredentials session;
  final CredentialsFactory    factory;

  OAuthCredentials(final CredentialsFactory factory, final AzureCredentials s) {
    this.factory = factory;
    this.session = s;
  }

  @Override
  public String getUsername() {
    return "oauth";
  }

  @Override
  public String getPassword() {
    // The token value is read from the session on every call rather than stored here.
    return session.getToken().getValue();
  }

  @Override
  public void onVerified(final boolean accepted) throws RepoException {
    if (!accepted) {
      throw new RepoException("Authentication using OAuth failed",
                                    "Check your Azure Hosting Provider configuration in the Preferences.");
    }
  }
}
