/*
 * Bitbucket credentials that use the fixed username "x-token-auth" and the session's token as the
 * password. A rejection does not throw. Instead, onVerified clears the access token on the account
 * settings object passed in, unlike the Azure variant.
 */
package norterex;

class TokenCredentials implements Credentials {

  final BitbucketCredentials       provider;
  final BitbucketSettings          account;
  final CredentialsFactory         factory;

  TokenCredentials(final CredentialsFactory factory, final BitbucketCredentials s, final BitbucketSettings account) {
    this.factory = factory;
    this.provider = s;
    this.account = account;
  }

  @Override
  public String getUsername() {
    return "x-token-auth";
  }

  @Override
  public String getPassword() {
    return provider.getToken();
  }

  @Override
  public void onVerified(final boolean accepted) {
    if (!accepted) {
      account.setAccessToken(null);
    }
  }
}
